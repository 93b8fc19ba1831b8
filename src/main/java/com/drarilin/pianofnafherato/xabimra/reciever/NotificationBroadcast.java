/*
 * Filters media-button intents down to key-down events and maps each media key to one
 * MediaBroadcaster call, so the playback service hears play, pause, next, previous or a toggle;
 * all other keys are ignored.
 */
package com.drarilin.pianofnafherato.xabimra.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

/**
 * Receives the media-button events routed to the app and turns each key press into the playback
 * service's broadcast.
 */
public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the down half of a press is acted on; acting on the up event as well would
        // broadcast every command twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MediaBroadcaster.broadcastPlay(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                MediaBroadcaster.broadcastPause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Play/pause and the headset hook toggle: the stored playing flag is inverted, so
                // a playing song gets a pause state and a paused one gets a play state.
                MediaBroadcaster.broadcastPlayState(context, !Preferences.isPlaying(context));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                MediaBroadcaster.broadcastNext(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                MediaBroadcaster.broadcastPrevious(context);
                break;
        }
    }

    public Class<?> getReceiverClass() {
        return NotificationBroadcast.class;
    }
}
