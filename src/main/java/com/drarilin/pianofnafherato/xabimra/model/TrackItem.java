package com.drarilin.pianofnafherato.xabimra.model;

public class TrackItem {
	/**
	 * selected is public and also has accessors; both reach the same field.
	 */
	public boolean selected;
	private String itemId, title, artist, path, url, label;
	private boolean playing = false;
	private String cover = "";
	private long duration, timestamp, albumId;
	/**
	 * Only typeCode has an explicit 0, but all the ints default to 0 anyway.
	 */
	private int playbackCount, order, rank, downloadStatus, downloadCount, typeCode = 0;
	/**
	 * The initialiser covers favourite only; local is false by default.
	 */
	private boolean local, favourite = false;
	
	/**
	 * Returns the title, so this yields null until a title is set.
	 */
	@Override
	public String toString(){
		return title;
	}

	public TrackItem(){	
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getArtist() {
		return artist;
	}


	public void setArtist(String artist) {
		this.artist = artist;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public int getPlaybackCount() {
		return playbackCount;
	}


	public void setPlaybackCountValue(int playbackCount) {
		this.playbackCount = playbackCount;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestampValue(long timestamp) {
		this.timestamp = timestamp;
	}


	public boolean isFavourite() {
		return favourite;
	}


	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}


	public String getCover() {
		return cover;
	}


	public void setCover(String cover) {
		this.cover = cover;
	}


	public boolean isLocal() {
		return local;
	}


	public void setLocal(boolean local) {
		this.local = local;
	}


	public long getDuration() {
		return duration;
	}


	public void setDuration(long duration) {
		this.duration = duration;
	}


	public int getDownloadStatus() {
		return downloadStatus;
	}


	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}


	public int getRank() {
		return rank;
	}


	public void setRank(int rank) {
		this.rank = rank;
	}


	public String getItemId() {
		return itemId;
	}


	public void setItemId(String itemId) {
		this.itemId = itemId;
	}


	public int getDownloadCount() {
		return downloadCount;
	}


	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}


	public int getOrder() {
		return order;
	}


	public void setOrder(int order) {
		this.order = order;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public boolean isSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public long getAlbumId() {
		return albumId;
	}


	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}


	public String getLabel() {
		return label;
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public boolean isPlaying() {
		return playing;
	}


	public void setPlaying(boolean playing) {
		this.playing = playing;
	}


	/**
	 * The type accessors read and write typeCode.
	 */
	public int getType() {
		return typeCode;
	}


	public void setType(int typeCode) {
		this.typeCode = typeCode;
	}
	

}
