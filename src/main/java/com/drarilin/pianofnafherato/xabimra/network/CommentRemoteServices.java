package com.drarilin.pianofnafherato.xabimra.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The path is sent unescaped, so it may contain slashes.
 */
public interface CommentRemoteServices {

	/**
	 * Form POST whose response comes back as an untyped Object.
	 */
	@FormUrlEncoded
	@POST("/{path}")
	void comment(
			@Path(value = "path", encode = false) String path, 
			@Field("subject") String subject, 
			@Field("email") String email, 
			@Field("type") String type, 
			@Field("content") String content, 
			@Field("package_name") String packageName, 
			Callback<Object> callback);

}
