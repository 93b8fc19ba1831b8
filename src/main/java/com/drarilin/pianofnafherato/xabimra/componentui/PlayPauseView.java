/*
 * Play/pause image button that keeps a flag matching its icon: the pause sign while playing, the
 * play sign otherwise. It starts in the paused look. isPlaying reports only what the button shows,
 * so the owner must call play() and pause() to keep it in line with real playback.
 */
package com.drarilin.pianofnafherato.xabimra.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.drarilin.pianofnafherato.xabimra.R;

/**
 * The big play/pause button: shows the pause sign while playing and the play sign otherwise.
 */
public class PlayPauseView extends ImageButton {
    private boolean playing;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pause();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        show(true);
    }

    public void pause() {
        show(false);
    }

    private void show(boolean play) {
        playing = play;
        setImageResource(play ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        setContentDescription(getContext().getString(play ? R.string.player_pause : R.string.player_play));
    }
}
