/*
 * Shows one slider per band of an Equalizer attached to audio session 0, and an on/off switch for
 * it. The effect sits in a static field, so reopening the screen reuses the same instance and its
 * current levels. If the platform refuses to create it, the screen closes. Slider positions map
 * onto the band level range by shifting by the minimum level, and the switch enables or disables
 * all sliders together.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

/**
 * Equalizer on the global output mix (session 0), so it shapes what the playback service plays.
 * The effect is kept for the life of the process, after this screen closes.
 */
public class EqualizerActivity extends ToolbarActivity {
    /**
     * Created at most once per process; every later visit to the screen reads and changes this
     * same instance.
     */
    private static Equalizer equalizer;

    private ViewGroup bandsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer, R.string.equalizer);
        try {
            if (equalizer == null) {
                equalizer = new Equalizer(0, 0);
            }
        } catch (RuntimeException e) {
            ToastHelper.getInstance(this).show(getString(R.string.equalizer_not_available));
            finish();
            return;
        }
        bandsLayout = (ViewGroup) findViewById(R.id.myLayoutBands);
        CompoundButton enabledSwitch = (CompoundButton) findViewById(R.id.mySwitchEqualizer);
        enabledSwitch.setChecked(equalizer.getEnabled());
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                equalizer.setEnabled(isChecked);
                setBandsEnabled(isChecked);
            }
        });
        addBands();
        // The sliders start in the effect's current enabled state, not always enabled.
        setBandsEnabled(equalizer.getEnabled());
    }

    private void addBands() {
        // The level range is in millibels, e.g. -1500..1500.
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        LayoutInflater inflater = getLayoutInflater();
        for (short b = 0; b < equalizer.getNumberOfBands(); b++) {
            final short band = b;
            View row = inflater.inflate(R.layout.item_equalizer_band, bandsLayout, false);
            ((TextView) row.findViewById(R.id.myTextViewBand)).setText(formatFrequency(equalizer.getCenterFreq(band)));
            SeekBar seekBar = (SeekBar) row.findViewById(R.id.mySeekBarBand);
            // SeekBar progress starts at 0, so the range is shifted: with -1500..1500 the max is
            // 3000, and a level of 0 sits at progress 1500.
            seekBar.setMax(maxLevel - minLevel);
            // The progress is set before the listener is attached, so setting the start value does
            // not write a level back to the effect.
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Turns the progress back into a level, e.g. progress 2000 with a minimum of
                    // -1500 gives 500 millibels.
                    equalizer.setBandLevel(band, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandsLayout.addView(row);
        }
    }

    private void setBandsEnabled(boolean enabled) {
        for (int i = 0; i < bandsLayout.getChildCount(); i++) {
            // Assumes every child of bandsLayout is a band row made by addBands.
            bandsLayout.getChildAt(i).findViewById(R.id.mySeekBarBand).setEnabled(enabled);
        }
    }

    private static String formatFrequency(int milliHertz) {
        // Center frequencies come in milliHertz. Integer division drops the fraction, e.g. 60000
        // gives "60 Hz" and 3600000 gives 3600 Hz, shown as "3.6 kHz".
        int hertz = milliHertz / 1000;
        if (hertz < 1000) {
            return hertz + " Hz";
        }
        return String.format(java.util.Locale.US, "%.1f kHz", hertz / 1000f);
    }

}
