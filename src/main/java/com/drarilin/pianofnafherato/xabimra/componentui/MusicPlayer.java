/*
 * Header view of the player panel. It shows the mini player (cover, title, artist, play button) in
 * MODE_CONTROL, and an info bar with a queue toggle and a close button in MODE_INFOR. Its two
 * buttons change their own look first and then report the new state through BooleanListener
 * callbacks, while setPlay and setNowPlaying let outside code set that look without a callback.
 * The song shown comes from setSong, or from refresh(), which reads the current index from
 * Preferences and the shared queue in MediaBroadcaster.
 */
package com.drarilin.pianofnafherato.xabimra.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.BooleanListener;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

import java.io.File;

/**
 * Header of the player panel: the mini player while collapsed (MODE_CONTROL), a title bar with the
 * queue-list toggle and a close button while expanded (MODE_INFOR).
 */
public class MusicPlayer extends FrameLayout {
    /**
     * Exactly one of the two layouts is visible at a time; see setState.
     */
    public enum Mode {MODE_CONTROL, MODE_INFOR}

    private final View controlView;
    private final View inforView;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView artistView;
    private final TextView inforTitleView;
    private final ImageButton playButton;
    private final ImageButton queueButton;
    /**
     * Mirrors the play button icon, and is flipped on click before playListener is told.
     */
    private boolean playing;
    private boolean nowPlaying;
    /**
     * The cover last sent to coverView; "" stands for the default image.
     */
    private String shownCover;
    private BooleanListener playListener;
    private BooleanListener queueListener;

    public MusicPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.music_player, this, true);
        // A background from the XML attributes is kept; the default color is used only when none
        // is set.
        if (getBackground() == null) {
            setBackgroundResource(R.color.player_header_bg);
        }
        controlView = findViewById(R.id.playerControl);
        inforView = findViewById(R.id.playerInfor);
        coverView = (ImageView) findViewById(R.id.playerCover);
        titleView = (TextView) findViewById(R.id.playerTitle);
        artistView = (TextView) findViewById(R.id.playerArtist);
        inforTitleView = (TextView) findViewById(R.id.playerInforTitle);
        playButton = (ImageButton) findViewById(R.id.playerPlay);
        queueButton = (ImageButton) findViewById(R.id.playerQueue);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is shown first, then reported, so the listener receives the value
                // now on screen.
                setPlay(!playing);
                if (playListener != null) {
                    playListener.onToggled(playing);
                }
            }
        });
        queueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNowPlaying(!nowPlaying);
                if (queueListener != null) {
                    queueListener.onToggled(nowPlaying);
                }
            }
        });
        // The queue list starts as hidden, shown by the dimmed queue button.
        setNowPlaying(false);
    }

    public void setSong(TrackItem song) {
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        inforTitleView.setText(song.getTitle());
        // A null cover is treated the same as an empty one.
        String cover = song.getCover() == null ? "" : song.getCover();
        // The texts are always updated, but the image is reloaded only when the cover changes, so
        // it does not flicker on repeated calls for the same song.
        if (cover.equals(shownCover)) {
            return;
        }
        shownCover = cover;
        if (cover.equals("")) {
            Picasso.with(getContext()).cancelRequest(coverView);
            coverView.setImageResource(R.drawable.ic_default_song);
            return;
        }
        // Local covers are loaded as files and online ones from their address.
        RequestCreator request = song.isLocal()
                ? Picasso.with(getContext()).load(new File(cover))
                : Picasso.with(getContext()).load(cover);
        request.placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).into(coverView);
    }

    public void refresh() {
        int index = Preferences.getCurrentIndex(getContext());
        // Does nothing when the queue is missing or the stored index is out of range, so the last
        // song shown stays.
        if (MediaBroadcaster.songs != null && index >= 0 && index < MediaBroadcaster.songs.size()) {
            setSong(MediaBroadcaster.songs.get(index));
        }
    }

    public void setPlay(boolean play) {
        playing = play;
        playButton.setImageResource(play ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        playButton.setContentDescription(getContext().getString(play ? R.string.player_pause : R.string.player_play));
    }

    public void setActive(boolean active) {
        titleView.setSelected(active);
    }

    public void setNowPlaying(boolean shown) {
        nowPlaying = shown;
        // Shown at full opacity when the queue list is open and at half opacity when it is closed.
        queueButton.setAlpha(shown ? 1f : 0.5f);
    }

    public void setState(Mode mode) {
        controlView.setVisibility(mode == Mode.MODE_CONTROL ? VISIBLE : GONE);
        inforView.setVisibility(mode == Mode.MODE_INFOR ? VISIBLE : GONE);
    }

    public void setPlayListener(BooleanListener listener) {
        playListener = listener;
    }

    public void setQueueListener(BooleanListener listener) {
        queueListener = listener;
    }

    public void setPanelOnclickListener(OnClickListener listener) {
        // The info area and the title in the expanded bar share the same listener.
        findViewById(R.id.playerInfo).setOnClickListener(listener);
        inforTitleView.setOnClickListener(listener);
    }

    public void setOnClickListenerClose(OnClickListener listener) {
        findViewById(R.id.playerClose).setOnClickListener(listener);
    }
}
