/*
 * Checks two file actions of MainActivity under Robolectric. The first puts a song into the shadow
 * media store and asks the activity to make it the ringtone. It waits for either result toast,
 * then checks that the default ringtone uri points back to that song's row with IS_RINGTONE set.
 * The second checks that downloadSong queues a DownloadManager request only when the song's
 * download status allows it, and otherwise shows the not-available toast.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.drarilin.pianofnafherato.xabimra.model.TrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A song as the device's media store holds it. */
    private static TrackItem deviceSong(Context context, String title) throws Exception {
        // Inserts an mp3 entry under the Music directory and writes 512 bytes through the content
        // resolver so a file exists. It then reads back the DATA path the media store assigned.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        out.write(new byte[512]);
        out.close();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        TrackItem song = new TrackItem();
        song.setTitle(title);
        song.setPath(cursor.getString(0));
        song.setLocal(true);
        cursor.close();
        return song;
    }

    @Test
    public void setsADeviceSongAsRingtone() throws Exception {
        MainActivity main = start();
        TrackItem song = deviceSong(main, "Bell");
        main.setAsRingtone(song);
        // Waits up to about 2 s in 10 ms steps, stopping early on either the success or the
        // failure toast, so a failure shows up as a mismatch rather than a timeout.
        for (int i = 0; i < 200 && !main.getString(R.string.success_set_ringtone).equals(ShadowToast.getTextOfLatestToast())
                && !main.getString(R.string.fail_set_ringtone).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(main.getString(R.string.success_set_ringtone), ShadowToast.getTextOfLatestToast());
        // The default ringtone uri must lead to the same media row: its DATA path equals the
        // song's path and IS_RINGTONE is 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = main.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(song.getPath(), cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void downloadsOnlyDownloadableOnlineSongs() throws Exception {
        MainActivity main = start();
        TrackItem song = new TrackItem();
        song.setTitle("Rain");
        song.setArtist("Ana");
        song.setPath("http://localhost:8765/stream/7.wav");
        // Status 1 is the downloadable case; status 0 below must not queue a request.
        song.setDownloadStatus(1);
        main.downloadSong(song);
        ShadowDownloadManager manager = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals(Uri.parse(song.getPath()), shadowOf(request).getUri());
        assertEquals(main.getString(R.string.app_name), shadowOf(request).getTitle());
        assertEquals("Ana", shadowOf(request).getDescription());
        // The request saves under Music/PianoMusic, named by the title with an .mp3 ending even
        // though the source is a .wav stream; the app name is the title and the artist is the
        // description.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "PianoMusic/Rain.mp3"),
                new File(shadowOf(request).getDestination().getPath()));

        song.setDownloadStatus(0);
        main.downloadSong(song);
        // The count stays at 1, and the not-available toast takes the place of a second request.
        assertEquals(1, manager.getRequestCount());
        assertEquals(main.getString(R.string.file_download_is_not_available), ShadowToast.getTextOfLatestToast());
    }
}
