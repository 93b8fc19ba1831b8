package com.drarilin.pianofnafherato.xabimra.model;

public class PlaylistInfo {
	/**
	 * Only thumb is initialised to an empty string; the other four strings start null.
	 */
	public String url, title, playlistId, artist, thumb = "";
	public long timestamp, duration;
	public int playbackCount;
	public int isDownload = 0;
	
	public PlaylistInfo (){}
}
