/*
 * Image button that cycles through three repeat modes on each click, 0 → 1 → 2 → 0. It updates its
 * icon, dimming and description, then reports the new mode to the listener through
 * ProgressListener.onProgress. setMode changes the look without calling the listener, so restoring
 * a saved mode does not echo back.
 */
package com.drarilin.pianofnafherato.xabimra.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.ProgressListener;

/**
 * Repeat mode button: 0 off (dimmed), 1 repeat all, 2 repeat one. A click moves to the next mode
 * and reports it.
 */
public class RepeatButton extends ImageButton {
    /**
     * Indexed by mode, so valid modes are 0 to 2 only.
     */
    private static final int[] DESCRIPTIONS = {R.string.repeat_off, R.string.repeat_all, R.string.repeat_one};
    private int mode;
    private ProgressListener listener;

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is advanced and shown before the listener reads it, e.g. mode 2 wraps
                // to 0.
                setMode((mode + 1) % 3);
                if (listener != null) {
                    listener.onProgress(mode);
                }
            }
        });
    }

    public void setMode(int newMode) {
        mode = newMode;
        setImageResource(mode == 2 ? R.drawable.ic_player_repeat_one : R.drawable.ic_player_repeat);
        // Mode 0 draws the repeat icon at alpha 90 of 255, so the off state looks dimmed.
        setImageAlpha(mode == 0 ? 90 : 255);
        setContentDescription(getContext().getString(DESCRIPTIONS[mode]));
    }

    public void setOnRepeatButtonClickListener(ProgressListener listener) {
        this.listener = listener;
    }
}
