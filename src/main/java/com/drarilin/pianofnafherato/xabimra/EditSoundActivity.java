/*
 * Loads the song named by the launching intent's data on a background task, then lets the user
 * type a start and end time in seconds, play that clip, and save it as a WAV ringtone. LoadTask
 * decodes the file and reports progress to the bar, and onLoaded gets the result on the main
 * thread. Play and save stay disabled until a non-empty SoundFile arrives, because selection(),
 * togglePlay() and save() all read soundFile. Both buttons validate the typed range through
 * selection() first. Saving goes through MediaStore on Android Q and later, and through a file in
 * the public Ringtones folder before that.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.callback.ProgressListener;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;
import com.drarilin.pianofnafherato.xabimra.soundfile.SoundFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Cuts a clip (start and end in seconds) out of a song and saves it as a WAV ringtone.
 */
public class EditSoundActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Set only by onLoaded, and only to a file with at least one sample; null until then.
     */
    private SoundFile soundFile;
    /**
     * A new player is built for every play press and released before saving or replacing it.
     */
    private AudioPlayer player;
    private LoadTask loadTask;
    private String title;
    private ProgressBar progressBar;
    private TextView lengthView;
    private EditText startInput, endInput;
    private ImageButton playButton;
    private View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sound, R.string.ringtone_maker);

        // Without intent data the path is empty, so loading fails and onLoaded closes the screen.
        String path = getIntent().getData() == null ? "" : getIntent().getData().toString();
        title = getIntent().getStringExtra("FILETITLE");
        // A missing or blank FILETITLE extra falls back to the last path segment, e.g.
        // "/music/a.mp3" gives "a.mp3".
        if (title == null || title.trim().isEmpty()) {
            title = new File(path).getName();
        }
        ((TextView) findViewById(R.id.myTextViewSong)).setText(title);
        lengthView = (TextView) findViewById(R.id.myTextViewLength);
        progressBar = (ProgressBar) findViewById(R.id.myProgressLoading);
        startInput = (EditText) findViewById(R.id.myEditTextStart);
        endInput = (EditText) findViewById(R.id.myEditTextEnd);
        playButton = (ImageButton) findViewById(R.id.myButtonPlay);
        saveButton = findViewById(R.id.myButtonSave);
        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Kept disabled until onLoaded, since both actions need the decoded soundFile.
        playButton.setEnabled(false);
        saveButton.setEnabled(false);

        loadTask = new LoadTask(path);
        loadTask.execute();
    }

    private void onLoaded(SoundFile loaded) {
        // A failed decode (LoadTask returns null) and an empty file take the same path: a toast,
        // then the screen closes.
        if (loaded == null || loaded.getNumSamples() == 0) {
            ToastHelper.getInstance(this).show(getString(R.string.ringtone_load_failed));
            finish();
            return;
        }
        soundFile = loaded;
        progressBar.setVisibility(View.GONE);
        // Integer division truncates, so 185.9 s of audio is shown as 185 s.
        int seconds = soundFile.getDurationMs() / 1000;
        lengthView.setText(getString(R.string.ringtone_length, RandomHelper.formatTime(seconds)));
        startInput.setText("0");
        // The end field starts at the full length, so the first play or save covers the whole
        // song.
        endInput.setText(formatSeconds(soundFile.getDurationMs() / 1000f));
        playButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    private static String formatSeconds(float seconds) {
        // Locale.US forces a dot as the decimal separator, so the text can be read back by
        // Float.parseFloat in selection(); 185.4 becomes "185.40".
        return String.format(Locale.US, "%.2f", seconds);
    }

    /** The chosen clip as {startFrame, endFrame}, or null when the fields do not give one. */
    private int[] selection() {
        try {
            float start = Float.parseFloat(startInput.getText().toString().trim());
            float end = Float.parseFloat(endInput.getText().toString().trim());
            // Seconds are turned into frames at the file's rate, e.g. 1.5 s at 44100 Hz rounds to
            // frame 66150.
            int startFrame = Math.round(start * soundFile.getSampleRate());
            int endFrame = Math.round(end * soundFile.getSampleRate());
            // A clip must hold 0 <= start < end <= getNumSamples(). Reversed, equal or
            // out-of-range values fall through to the toast.
            if (startFrame >= 0 && startFrame < endFrame && endFrame <= soundFile.getNumSamples()) {
                return new int[]{startFrame, endFrame};
            }
        } catch (NumberFormatException ignored) {
        }
        ToastHelper.getInstance(this).show(getString(R.string.ringtone_invalid_range));
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    private void togglePlay() {
        // A press while playing only pauses. The next press builds a new player from the clip
        // start, so playback restarts and does not resume.
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        int[] clip = selection();
        if (clip == null) {
            return;
        }
        // Drops any earlier paused player before building the new one.
        releasePlayer();
        // The player gets the decoded samples and the end frame clip[1].
        player = new AudioPlayer(soundFile.getSamples(), soundFile.getSampleRate(), soundFile.getChannels(), clip[1]);
        player.setListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPlaybackFinished() {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
        // The start frame is turned into milliseconds, e.g. 66150 * 1000 / 44100 = 1500 ms. The
        // multiply is done in long so large frame counts do not overflow int.
        player.seekTo((int) (clip[0] * 1000L / soundFile.getSampleRate()));
        player.play();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void save() {
        int[] clip = selection();
        if (clip == null) {
            return;
        }
        // Playback stops before writing, and the play icon is reset.
        releasePlayer();
        // Characters other than word characters, hyphens and spaces become underscores, e.g.
        // "Song: A/B" becomes "Song_ A_B", so the title can be used as a file name.
        String name = title.replaceAll("[^\\w\\- ]", "_").trim();
        try {
            saveClip(name, clip[0], clip[1] - clip[0]);
            ToastHelper.getInstance(this).show(getString(R.string.ringtone_saved, name));
        } catch (Exception e) {
            ToastHelper.getInstance(this).show(getString(R.string.ringtone_save_failed));
        }
    }

    /** Writes the clip into the public Ringtones folder and adds its MediaStore row. */
    private void saveClip(String name, int startFrame, int frames) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        // The duration in milliseconds comes from the frame count, e.g. 88200 frames at 44100 Hz
        // gives 2000 ms.
        values.put(MediaStore.Audio.Media.DURATION, frames * 1000L / soundFile.getSampleRate());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".wav");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
            // IS_PENDING 1 hides the new row from other apps while the WAV is written. It is set
            // back to 0 only after the stream closes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                soundFile.writeWAV(out, startFrame, frames);
            } finally {
                // Closing in finally releases the stream even when writeWAV throws, but then the
                // row is left pending.
                out.close();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            return;
        }
        // Before Q the file is written directly into the public Ringtones directory. The row is
        // inserted afterwards, with DATA pointing at that path.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        File file = new File(dir, name + ".wav");
        soundFile.writeWAVFile(file, startFrame, frames);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myButtonPlay:
                togglePlay();
                break;
            case R.id.myButtonSave:
                save();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // cancel(false) lets a running decode finish; AsyncTask then skips onPostExecute, so
        // onLoaded never touches this destroyed screen.
        loadTask.cancel(false);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * A non-static inner class, so its callbacks reach the activity's progress bar and onLoaded
     * directly.
     */
    class LoadTask extends AsyncTask<Void, Integer, SoundFile> {
        private final String path;

        LoadTask(String path) {
            this.path = path;
        }

        @Override
        protected SoundFile doInBackground(Void... params) {
            try {
                // Decoding progress percentages are passed through publishProgress, so the bar is
                // updated on the main thread.
                return SoundFile.create(path, new ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        publishProgress(percent);
                    }
                });
            } catch (Exception e) {
                // Every decode error becomes null, which onLoaded treats as a load failure.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(SoundFile result) {
            onLoaded(result);
        }
    }
}
