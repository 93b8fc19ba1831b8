/*
 * Static helpers that link the player UI, the playback service and the notification. Each
 * broadcast method sends one implicit intent with a fixed action, sometimes with an extra, for
 * receivers elsewhere. Static fields hold shared playback state: the song list, the last lyric,
 * position, duration and buffered percent. showNotification builds the service's foreground
 * notification from songs and the current index in Preferences, with buttons that fire the same
 * actions. The submit methods report counts for remote tracks through Retrofit callbacks that
 * ignore the outcome.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.drarilin.pianofnafherato.xabimra.EditSoundActivity;
import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.network.ServiceFactory;
import com.drarilin.pianofnafherato.xabimra.service.DeviceSupport;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import smartapps.ads.utils.DeviceInfo;

public class MediaBroadcaster {
    /**
     * Broadcast playing state to start playing in notification bar
     * @param context  the activity
     */
    public static void broadcastPlay(Context context){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PLAY");
        // No target package is set, so any receiver registered for this action gets it.
        context.sendBroadcast(intent);

    }
    /**
     * Broadcast pausing state to pause playing in notification bar
     * @param context  the activity
     */
    public static void broadcastPause(Context context){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PAUSE");
        context.sendBroadcast(intent);
    }
    /**
     * Broadcast a request to play the next track
     * @param context  the activity
     */
    public static void broadcastNext(Context context){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_NEXT");
        context.sendBroadcast(intent);
    }
    /**
     * Broadcast a request to play the previous track
     * @param context  the activity
     */
    public static void broadcastPrevious(Context context){

        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PREVIOUS");

        context.sendBroadcast(intent);
    }
    /**
     * Broadcast request closing application in notification bar
     * @param context  the activity
     */
    public static void broadcastDelete(Context context){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_DELETE");
        context.sendBroadcast(intent);
    }
    /**
     * Broadcast seeking position of a track of audio progress bar when navigating from application
     * @param context  the activity
     * @param time  seek time
     */
    public static void broadcastSeek(Context context, int time){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_SEEKBAR");
        // The position travels in the AUDIO_SEEK_POS extra unchanged. Its unit is whatever the
        // caller and receiver agree on.
        intent.putExtra("AUDIO_SEEK_POS", time);
        context.sendBroadcast(intent);
    }
    /**
     * Broadcast play or pause
     * @param context  the activity
     * @param isPlay  true to play, false to pause
     */
    public static void broadcastPlayState(Context context, boolean isPlay){
        // Sends exactly one of the NOTIFY_PLAY or NOTIFY_PAUSE actions.
        if(isPlay) broadcastPlay(context);
        else broadcastPause(context);
    }
    /**
     * Broadcast buffering state
     * @param context  the activity
     * @param offset  buffering value
     */
    public static void broadcastBuffering(Context context, int offset){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_BUFFER");
        // The value goes in the "buffering" extra as given.
        intent.putExtra("buffering", offset);
        context.sendBroadcast(intent);
    }
    /**
     * Broadcast a generic action
     * @param context  the activity
     */
    public static void broadcastAction(Context context){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_ACTION");
        context.sendBroadcast(intent);
    }

    /**
     * showNotification indexes into this list, so it must be set and hold the stored current index
     * before a notification is shown.
     */
    public static List<TrackItem> songs;
    /**
     * Broadcast song lyric to update the UI
     * @param context  the activity
     * @param isNewLyric whether the lyric is new
     * @param songLyric the lyric string to broadcast, saved when not null
     */
    public static void broadcastLyric(Context context, boolean isNewLyric, String songLyric){
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.UPDATE_UI");
        Bundle bundle = new Bundle();
        // With a null lyric the stored lyric is kept and the intent has no LYRIC key, only
        // NEW_LYRIC.
        if(songLyric!=null) {
            lyric = songLyric;
            bundle.putString("LYRIC", songLyric);
        }

        bundle.putBoolean("NEW_LYRIC", isNewLyric);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
    /**
     * Submit playback count of a track to server
     * @param context  the activity
     * @param trackItem the track item to submit playback action
     */
    public static void submitPlaybackCount(Context context, TrackItem trackItem){
        // Null and local tracks are skipped, so only remote items are reported.
        if(trackItem == null || trackItem.isLocal()) return;
        // The callbacks are empty, so success and failure are both ignored and nothing is retried.
        ServiceFactory.getRemoteServices(false).getSubmitCount(
                "",
                AppConfig.fu2,
                "push_count_action_item",
                "playback_count",
                context.getPackageName(),
                trackItem.getItemId(),
                DeviceInfo.getDeviceId(context),
                DeviceInfo.getDeviceName(context),
                new Callback<Object>(){
                    @Override
                    public void success(Object o, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );

    }
    /**
     * Submit favoritings count of a track to server
     * @param context  the activity
     * @param trackItem the track item to submit favoritings action
     */
    public static void submitFavoritingsCount(Context context, TrackItem trackItem){
        if (trackItem == null || trackItem.isLocal()) return;
        // Same request as the playback count, differing only in the counter name.
        ServiceFactory.getRemoteServices(false).getSubmitCount(
                "",
                AppConfig.fu2,
                "push_count_action_item",
                "favoritings_count",
                context.getPackageName(),
                trackItem.getItemId(),
                DeviceInfo.getDeviceId(context),
                DeviceInfo.getDeviceName(context),
                new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );

    }
    /**
     * Holds the last non-null lyric passed to broadcastLyric.
     */
    public static String lyric = "";
    /**
     * None of the methods here write this field, or trackDuration and bufferedPercent.
     */
    public static int playbackPosition = 0;
    /**
     * Do nothing here
     * @param context  the activity
     * @param statusText status text
     */
    public static void onStatusText(Context context, String statusText){

    }
    public static int trackDuration = 0;
    public static int bufferedPercent = 0;
    /**
     * Show playing track in notification bar
     * @param context  the service
     * @param bitmap  album art, or null for the default image
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showNotification(final Context context, final Bitmap bitmap){
        // The index is not range-checked, so it must lie within songs.
        int currentIndex = Preferences.getCurrentIndex(context);


        String title = songs.get(currentIndex).getTitle();
        String album = songs.get(currentIndex).getArtist();

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEW", false);
        intent.putExtras(bundle);

        // The request code is a random value from 0 to 99. With FLAG_UPDATE_CURRENT, a
        // PendingIntent already using that code gets the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                (int) (Math.random() * 100),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews views = new RemoteViews(
                context.getApplicationContext().getPackageName(),
                R.layout.custom_notification);
        RemoteViews bigViews = new RemoteViews(
                context.getApplicationContext().getPackageName(),
                R.layout.big_notification);
        // The builder supplies only the icon, title and tap action. The custom layouts replace its
        // content view below.
        Notification status = new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .build();
        // Both layouts get the same five click intents.
        bindNotificationButtons(context, views);
        bindNotificationButtons(context, bigViews);
        status.contentView = views;
        // bigContentView is set only when DeviceSupport allows it. Every later big-view step
        // checks the same condition, because otherwise that view is null.
        if (DeviceSupport.supportsBigNotification())
            status.bigContentView = bigViews;

        // The playing flag stored in Preferences decides which of the two buttons shows. While
        // playing, the pause button is visible.
        if (Preferences.isPlaying(context)) {
            status.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
            status.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
        } else {
            status.contentView.setViewVisibility(R.id.btnPause, View.GONE);
            status.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
        }
        if (DeviceSupport.supportsBigNotification()) {
            if (Preferences.isPlaying(context)) {
                status.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                status.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
            } else {
                status.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                status.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            }
        }
        try {
            // A null bitmap falls back to the default album drawable in both layouts.
            if(bitmap!=null){
                status.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, bitmap);
                if (DeviceSupport.supportsBigNotification())
                    status.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt, bitmap);
            } else {
                status.contentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);
                if (DeviceSupport.supportsBigNotification())
                    status.bigContentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        status.contentView.setTextViewText(R.id.textSongName, title);
        status.contentView.setTextViewText(R.id.textAlbumName, album);
        if (DeviceSupport.supportsBigNotification()) {
            status.bigContentView.setTextViewText(R.id.textSongName, title);
            status.bigContentView.setTextViewText(R.id.textAlbumName, album);
        }

        // The context must be the MediaPlayService, since it is cast for startForeground with id
        // 9911. A later call with the same id replaces this notification.
        status.flags |= Notification.FLAG_AUTO_CANCEL;

        ((MediaPlayService) context).startForeground(9911, status);




    }
    /**
     * Each button gets a broadcast PendingIntent with request code 0. Because the five actions
     * differ, their intents do not match and each button keeps its own PendingIntent.
     */
    public static void bindNotificationButtons(Context context, RemoteViews remoteViews){
        Intent deleteIntent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_DELETE");
        Intent previousIntent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PREVIOUS");
        Intent nextIntent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_NEXT");
        Intent playIntent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PLAY");
        Intent pauseIntent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PAUSE");

        remoteViews.setOnClickPendingIntent(R.id.btnPrevious, PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, previousIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnDelete, PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));



        remoteViews.setOnClickPendingIntent(R.id.btnPlay, PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.btnPause, PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));


    }
    /**
     * Pauses playback, then opens EditSoundActivity with ACTION_EDIT on the track's path parsed as
     * a Uri, and puts isPauseSound in the was_get_content_intent extra. Any exception, such as a
     * null track, is swallowed, and the pause has already been sent by then.
     */
    public static void openEditSound(Context context, boolean isPauseSound, TrackItem trackItem){
        try {
            broadcastPause(context);
            Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(trackItem.getPath()));
            editIntent.putExtra("FILETITLE", trackItem.getTitle());
            editIntent.putExtra("was_get_content_intent", isPauseSound);
            editIntent.setClass(context, EditSoundActivity.class);
            context.startActivity(editIntent);
        } catch (Exception ignored){
        }
    }
}
