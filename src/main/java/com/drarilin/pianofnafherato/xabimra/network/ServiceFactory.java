package com.drarilin.pianofnafherato.xabimra.network;

import com.squareup.okhttp.OkHttpClient;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Each service is built once and cached in a static field.
 */
public class ServiceFactory {

	private static RemoteServices remoteServices;
	private final static String endpointUrl = AppConfig.baseUrl;
	
	private static CommentRemoteServices commentServices;
	
	/**
	 * Only the first call's longTimeouts sets the timeouts; later calls return the cache and
	 * ignore it.
	 */
	public static RemoteServices getRemoteServices(boolean longTimeouts) {
		      
		if (remoteServices != null)
		   return remoteServices;
		   
		OkHttpClient client = new OkHttpClient();
		
		if(longTimeouts){
			client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
		}else{
			client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(10000, TimeUnit.MILLISECONDS);			
		}
		 
		remoteServices = new RestAdapter.Builder()
		    .setClient(new OkClient(client))
		    .setLogLevel(RestAdapter.LogLevel.NONE)
		    .setEndpoint(endpointUrl)
		    .build().create(RemoteServices.class);
		 
		return remoteServices;
	}
	
	/**
	 * Cached separately from remoteServices and aimed at commentUrl; longTimeouts counts only on
	 * the first call.
	 */
	public static CommentRemoteServices getCommentServices(boolean longTimeouts) {
	      
		if (commentServices != null) return commentServices;
		   
		OkHttpClient client = new OkHttpClient();
		
		if(longTimeouts){
			client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
		}else{
			client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(10000, TimeUnit.MILLISECONDS);			
		}
		 
		commentServices = new RestAdapter.Builder()
		    .setClient(new OkClient(client))
		    .setLogLevel(RestAdapter.LogLevel.NONE)
		    .setEndpoint(AppConfig.commentUrl)
		    .build().create(CommentRemoteServices.class);
		 
		return commentServices;
	}	
	
}
