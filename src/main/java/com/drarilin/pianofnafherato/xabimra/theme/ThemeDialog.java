/*
 * Builds a grid of ten colour circles when the dialog is created; tapping a circle closes the
 * dialog and passes that circle's index to the registered listener. The circle whose index equals
 * the stored theme index is marked selected and overlaid with a selection image, and
 * updateSelection can redo this after the stored theme changes.
 */
package com.drarilin.pianofnafherato.xabimra.theme;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

public class ThemeDialog extends Dialog {
    /**
     * Order matters: a circle's position in this array is the theme index passed to the listener
     * and compared with the stored one.
     */
    private static final int[] CIRCLES = {
            R.drawable.bg_circle_theme1, R.drawable.bg_circle_theme2, R.drawable.bg_circle_theme3,
            R.drawable.bg_circle_theme4, R.drawable.bg_circle_theme5, R.drawable.bg_circle_theme6,
            R.drawable.bg_circle_theme7, R.drawable.bg_circle_theme8, R.drawable.bg_circle_theme9,
            R.drawable.bg_circle_theme10
    };

    public interface ThemeSelectionListener {
        void onThemeSelected(int themeIndex);
    }

    private final ImageView[] circles = new ImageView[CIRCLES.length];
    private ThemeSelectionListener listener;

    public ThemeDialog(Context context) {
        super(context);
    }

    public void setThemeSelectionListener(ThemeSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_theme);
        GridLayout grid = (GridLayout) findViewById(R.id.myGridTheme);
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.theme_circle_size);
        for (int i = 0; i < CIRCLES.length; i++) {
            // Copied to a final local so that each click listener keeps its own index rather than
            // the loop variable.
            final int index = i;
            ImageView circle = new ImageView(getContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            // A quarter of the circle size on every side, so neighbouring circles sit half a
            // circle apart.
            params.setMargins(size / 4, size / 4, size / 4, size / 4);
            circle.setLayoutParams(params);
            circle.setBackgroundResource(CIRCLES[i]);
            circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onThemeSelected(index);
                    }
                }
            });
            circles[i] = circle;
            grid.addView(circle);
        }
        updateSelection();
    }

    public void updateSelection() {
        int current = Preferences.getThemeIndex(getContext());
        for (int i = 0; i < circles.length; i++) {
            // The circles exist only after onCreate; if this is called earlier, the loop changes
            // nothing.
            if (circles[i] != null) {
                circles[i].setSelected(i == current);
                // Resource 0 clears the image from every circle that is not the current theme.
                circles[i].setImageResource(i == current ? R.drawable.bg_theme_selected : 0);
            }
        }
    }
}
