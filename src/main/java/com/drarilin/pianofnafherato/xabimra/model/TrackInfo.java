package com.drarilin.pianofnafherato.xabimra.model;

/**
 * Mutable track record whose fields are reached only through accessors.
 */
public class TrackInfo {

	int playbackCount, favoritingsCount, isDownload;
	long timestamp;
	/**
	 * Only artist gets the empty-string default; title and thumb start null.
	 */
	String title, thumb, artist = "";
	
	public TrackInfo(){}

	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public int getPlaybackCount() {
		return playbackCount;
	}

	public void setPlaybackCount(int playbackCount) {
		this.playbackCount = playbackCount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getFavoritingsCount() {
		return favoritingsCount;
	}

	public void setFavoritingsCount(int favoritingsCount) {
		this.favoritingsCount = favoritingsCount;
	}

	/**
	 * isDownload is an int flag, not a boolean.
	 */
	public int getIsDownload() {
		return isDownload;
	}

	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

}
