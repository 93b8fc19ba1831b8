package com.drarilin.pianofnafherato.xabimra.network;

import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.UrlDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exception is printed and swallowed, so callers get an empty or partial list instead of a
 * throw.
 */
public final class ResponseParser {
	
	public static List<TrackItem> parseTracks(String responseText) throws JSONException {
		List<TrackItem> trackItems = new ArrayList<TrackItem>();
		try{
			// the payload arrives encoded and is decoded before parsing
			responseText = UrlDecoder.decode(RandomHelper.unwrap(responseText));
			JSONObject response = new JSONObject(responseText);

			String trackUrlPattern = response.optString("view_now");
			JSONArray items = response.optJSONArray("list_items");
			
			// When list_items is absent, items is null and the catch below turns that into an
			// empty result.
			if(items.length() > 0){
				for (int i = 0; i < items.length(); i++){
					TrackItem trackInfo = new TrackItem();
					
					trackInfo.setTitle(items.getJSONObject(i).optString("title"));
					String artist = items.getJSONObject(i).optString("artist");
					if(artist == null || artist.equals("")) artist = "Various Artists";
					trackInfo.setArtist(artist);
					// The item's thumb value goes into the cover, and the built URL goes into the path.
					trackInfo.setCover(items.getJSONObject(i).optString("thumb"));
					trackInfo.setRank(items.getJSONObject(i).optInt("playback_count"));
					trackInfo.setDownloadCount(items.getJSONObject(i).optInt("favoritings_count"));
					// view_now is a template: "a/{VIEWID}" with view_id 42 gives "a/42"; a missing
					// view_now gives "".
					trackInfo.setPath(trackUrlPattern.replace("{VIEWID}", items.getJSONObject(i).optString("view_id")));					
					trackInfo.setItemId(items.getJSONObject(i).optString("item_id"));
					// is_download lands in downloadStatus, playback_count in rank, favoritings_count
					// in downloadCount.
					trackInfo.setDownloadStatus(items.getJSONObject(i).optInt("is_download"));
					trackInfo.setSelected(true);
				    // If a later entry is not an object, getJSONObject throws and the items
				    // already added are kept.
				    trackItems.add(trackInfo);
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return trackItems;
	}
	
	/**
	 * Same field mapping as parseTracks, but the object is already decoded and a missing
	 * list_items gives an empty list.
	 */
	public static List<TrackItem> parseTracksFromJson(JSONObject response) throws JSONException {
		List<TrackItem> trackItems = new ArrayList<TrackItem>();
		try{

			String trackUrlPattern = response.optString("view_now");
			JSONArray items = response.optJSONArray("list_items");
			
			if(items != null && items.length() > 0){
				for (int i = 0; i < items.length(); i++){
					TrackItem trackInfo = new TrackItem();
					
					trackInfo.setTitle(items.getJSONObject(i).optString("title"));
					String artist = items.getJSONObject(i).optString("artist");
					if(artist == null || artist.equals("")) artist = "Various Artists";
					trackInfo.setArtist(artist);
					trackInfo.setCover(items.getJSONObject(i).optString("thumb"));
					trackInfo.setRank(items.getJSONObject(i).optInt("playback_count"));
					trackInfo.setDownloadCount(items.getJSONObject(i).optInt("favoritings_count"));
					trackInfo.setPath(trackUrlPattern.replace("{VIEWID}", items.getJSONObject(i).optString("view_id")));
					trackInfo.setItemId(items.getJSONObject(i).optString("item_id"));
					trackInfo.setDownloadStatus(items.getJSONObject(i).optInt("is_download"));
					trackInfo.setSelected(true);
				    trackItems.add(trackInfo);
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return trackItems;
	}
	
	/**
	 * Playlists always get "Various Artists"; get_data supplies the url.
	 */
	public static List<PlaylistInfo> parsePlaylists(String responseText) throws JSONException{
		List<PlaylistInfo> playlistInfo = new ArrayList<PlaylistInfo>();
		try{
			responseText = UrlDecoder.decode(RandomHelper.unwrap(responseText));
			JSONObject response = new JSONObject(responseText);
			JSONArray items = response.optJSONArray("list_items");
			if(items.length() > 0){
				for (int i = 0; i < items.length(); i++){
					PlaylistInfo playlist = new PlaylistInfo();
					playlist.url = items.getJSONObject(i).optString("get_data");
					playlist.artist = "Various Artists";
					playlist.title = items.getJSONObject(i).optString("name");
					playlist.thumb = items.getJSONObject(i).optString("thumb");
					playlist.isDownload = items.getJSONObject(i).optInt("is_download");
					playlist.playlistId = items.getJSONObject(i).optString("play_list_id");
					playlist.playbackCount = items.getJSONObject(i).optInt("playback_count");
				    playlistInfo.add(playlist);
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return playlistInfo;
	}
	
	/**
	 * Parses the text as-is without unwrap or decode, reading "collection" instead of
	 * "list_items".
	 */
	public static List<TrackItem> parseCollection(String responseText) throws JSONException{
		List<TrackItem> trackItems = new ArrayList<TrackItem>();
		try{

			JSONObject response = new JSONObject(responseText);
			JSONArray items = response.optJSONArray("collection");
			
			if(items.length() > 0){
				for (int i = 0; i < items.length(); i++){
					JSONObject object = items.getJSONObject(i);
					if(object != null){
						TrackItem trackInfo = new TrackItem();
						
						trackInfo.setTitle(object.optString("title"));
						String artist = object.optString("artist");
						if(artist == null || artist.equals("")) artist = "Various Artists";
						trackInfo.setArtist(artist);
						String urlPattern = AppConfig.trackUrlTemplate;
						String url = object.optString("id");
						// An empty id or a null template gives an empty path; otherwise id 7
						// replaces {TRACK_ID} with 7.
						if(urlPattern != null && !url.equals("")) url = urlPattern.replace("{TRACK_ID}", url);
						else url = "";
						trackInfo.setPath(url);
						// The cover takes a fixed value from AppConfig, not from the item.
						trackInfo.setCover(AppConfig.defaultCover);
						trackInfo.setRank(object.optInt("playback_count"));
						trackInfo.setDownloadCount(object.optInt("likes_count"));
						trackInfo.setItemId(object.optString("item_id"));
						// The downloadable boolean is stored as 1 or 0 in downloadStatus.
						trackInfo.setDownloadStatus(object.optBoolean("downloadable") ? 1 : 0);
						trackInfo.setSelected(true);
					    trackItems.add(trackInfo);
					}
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return trackItems;
	}

}
