package com.drarilin.pianofnafherato.xabimra.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Every call is a form POST to a caller-supplied path with encode=false, so slashes stay
 * unescaped.
 */
public interface RemoteServices {
	
	/**
	 * Paged listing where page and limit pick the slice.
	 */
	@FormUrlEncoded
	@POST("/{path}")
	void getData(
			@Path(value = "path", encode = false) String path, 
			@Field("anchoi") String anchoi, 
			@Field("type") String type, 
			@Field("short") String shortCode, 
			@Field("page") int pageNum, 
			@Field("limit") int top, 
			@Field("sodeogi") String ua, 
			@Field("mac") String mac, 
			@Field("dvid") String id, 
			Callback<Object> callback);
	
	/**
	 * Like getData but keyed by play_list_id.
	 */
	@FormUrlEncoded
	@POST("/{path}")
	void getSongs(
			@Path(value = "path", encode = false) String path, 
			@Field("anchoi") String anchoi, 
			@Field("type") String type, 
			@Field("play_list_id") String playListId, 
			@Field("page") int pageNum, 
			@Field("limit") int top, 
			@Field("sodeogi") String ua, 
			@Field("mac") String mac, 
			@Field("dvid") String id, 
			Callback<Object> callback);
	
	@FormUrlEncoded
	@POST("/{path}")
	void getSubmitCount(
			@Path(value = "path", encode = false) String path, 
			@Field("anchoi") String anchoi, 
			@Field("type") String type, 
			@Field("action_type") String actionType, 
			@Field("sodeogi") String ua, 
			@Field("item_id") String itemId, 
			@Field("mac") String mac, 
			@Field("dvid") String id, 
			Callback<Object> callback);
	
	/**
	 * Unlike getSubmitCount, sends no mac, dvid or action_type.
	 */
	@FormUrlEncoded
	@POST("/{path}")
	void getSubmitCountPlaylist(
			@Path(value = "path", encode = false) String path, 
			@Field("anchoi") String anchoi,
			@Field("type") String type, 
			@Field("sodeogi") String ua, 
			@Field("play_list_id") String playListId, 
			Callback<Object> callback);
}
