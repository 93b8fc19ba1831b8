/*
 * Robolectric tests for the ringtone maker screen. song() writes a 4-second mono WAV into the
 * public music folder and registers its samples with the shadow media extractor. open() sends the
 * edit intent through MediaBroadcaster and pumps the main looper until the screen is ready or
 * gives up, and clip() types the bounds. The tests save a clip and read back the file that the
 * MediaStore lists as a ringtone, reach the editor from a song row, and check both rejection
 * paths. song() must run before open() for the same path, or the extractor has no track to hand
 * out.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.fragment.SongsFragment;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneMakerTest {
    /**
     * Sample rate in Hz, used both to build the song and to check the saved header's rate and data
     * size.
     */
    private static final int RATE = 8000;

    /** A 4-second mono WAV song on the device; the shadow extractor hands out its PCM data. */
    private static File song(String name) throws Exception {
        // Four seconds of 16-bit mono samples: 8000 * 4 samples * 2 bytes = 64000 bytes,
        // little-endian as WAV PCM is.
        ByteBuffer pcm = ByteBuffer.allocate(RATE * 4 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Each sample is i / 8, so the value rises by one every 8 samples; the sample at 1 s (i =
        // 8000) is 1000, which the save test reads back.
        for (int i = 0; i < RATE * 4; i++)
            pcm.putShort((short) (i / 8));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File file = new File(dir, name + ".wav");
        FileOutputStream out = new FileOutputStream(file);
        // The 44 header bytes are left zero; the activity's decoding sees only what the shadow
        // extractor registered below hands out for this path.
        out.write(new byte[44]);
        out.write(pcm.array());
        out.close();
        // Registers a raw-audio track (8000 Hz, 1 channel) keyed by the absolute path, so an
        // extractor opened on that path yields these exact samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, 1), pcm.array());
        return file;
    }

    private static EditSoundActivity open(File file, String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackItem item = new TrackItem();
        item.setTitle(title);
        item.setPath(file.getAbsolutePath());
        MediaBroadcaster.openEditSound(app, false, item);
        // The intent is only recorded by the shadow application, so it is taken and fed to an
        // activity controller by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        EditSoundActivity activity = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();
        // Up to 500 rounds of 10 ms (about 5 s): the sleep gives background loading real time,
        // idle() runs what it posts back; the loop ends once Save is enabled (loaded) or the
        // activity is finishing (load failed).
        for (int i = 0; i < 500 && !activity.findViewById(R.id.myButtonSave).isEnabled() && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void clip(EditSoundActivity activity, String start, String end) {
        ((EditText) activity.findViewById(R.id.myEditTextStart)).setText(start);
        ((EditText) activity.findViewById(R.id.myEditTextEnd)).setText(end);
    }

    @Test
    public void cutsTheChosenSecondsIntoTheRingtonesFolder() throws Exception {
        EditSoundActivity activity = open(song("Night Tune"), "Night Tune");
        assertEquals("Night Tune", ((TextView) activity.findViewById(R.id.myTextViewSong)).getText().toString());
        // "0:04" is the song's 4 seconds formatted as minutes and seconds.
        assertEquals(activity.getString(R.string.ringtone_length, "0:04"),
                ((TextView) activity.findViewById(R.id.myTextViewLength)).getText().toString());

        ImageButton play = activity.findViewById(R.id.myButtonPlay);
        // A clip from 1 s to 3 s; play flips the button to the pause icon and a second tap flips
        // it back.
        clip(activity, "1", "3");
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.myButtonSave).performClick();
        assertEquals(activity.getString(R.string.ringtone_saved, "Night Tune"), ShadowToast.getTextOfLatestToast());
        List<File> saved = ringtones(activity);
        assertEquals(1, saved.size());
        File ringtone = saved.get(0);
        assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
        // Two seconds of clip: 2 * 8000 samples * 2 bytes = 32000 data bytes, plus the 44-byte
        // header = 32044.
        assertEquals(44 + 2 * RATE * 2, ringtone.length());
        RandomAccessFile wav = new RandomAccessFile(ringtone, "r");
        // 46 bytes covers the header plus the first 16-bit sample.
        byte[] header = new byte[46];
        wav.readFully(header);
        wav.close();
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // Offsets follow the standard WAV header: 22 is the channel count, 24 the sample rate, 40
        // the data chunk size.
        assertEquals(1, h.getShort(22));
        assertEquals(RATE, h.getInt(24));
        assertEquals(2 * RATE * 2, h.getInt(40));
        // The first saved sample equals 8000 / 8 = 1000, the value written at index 8000, proving
        // the cut starts at 1 s.
        assertEquals("first sample is the one at 1 s", RATE / 8, h.getShort(44));
    }

    @Test
    public void aSongRowOpensTheMakerBeforeAnySongHasPlayed() throws Exception {
        MainActivity main = SongListsTest.startWithSongs();
        // The playback service is created and started before any song plays, the state the test
        // name describes.
        Robolectric.buildService(MediaPlayService.class).create().startCommand(0, 1);
        // Menu position 3 is My songs; row 0's more menu picks the ringtone maker action.
        SongListsTest.rowActions(SongListsTest.<SongsFragment>open(main, 3), 0, "Ringtone maker");
        assertEquals(EditSoundActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Files of the MediaStore rows marked as ringtones. */
    private static List<File> ringtones(Activity activity) {
        List<File> files = new ArrayList<>();
        // Only rows with IS_RINGTONE = 1 are read, so a failed save leaves the list empty.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.Audio.Media.IS_RINGTONE + "=1", null, null);
        while (cursor.moveToNext())
            files.add(new File(cursor.getString(0)));
        cursor.close();
        return files;
    }

    @Test
    public void rejectsAClipOutsideTheSongAndAnUnreadableFile() throws Exception {
        EditSoundActivity activity = open(song("Short"), "Short");
        // An end of 5 s lies past the 4-second song.
        clip(activity, "1", "5");
        activity.findViewById(R.id.myButtonSave).performClick();
        assertEquals(activity.getString(R.string.ringtone_invalid_range), ShadowToast.getTextOfLatestToast());
        assertTrue(ringtones(activity).isEmpty());

        // This file is never created and has no extractor track, so loading fails and open()
        // returns as soon as the activity starts finishing.
        File missing = new File(Environment.getExternalStorageDirectory(), "missing.mp3");
        EditSoundActivity failed = open(missing, "Missing");
        assertTrue(failed.isFinishing());
        assertEquals(failed.getString(R.string.ringtone_load_failed), ShadowToast.getTextOfLatestToast());
    }
}
