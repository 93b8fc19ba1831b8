/*
 * Playlist storage on top of PlaylistDatabase's tables: playlists holds titles and thumbs, and
 * playlist_songs links a playlist id to a song record's timestamp key. Every method goes through
 * PlaylistDatabase's shared writable database, so both classes work on one connection. Song
 * records are created by PlaylistDatabase.saveSong, never here. addSong must run before getSongs
 * can return a track, and deletePlaylist clears links before the playlist row so no link outlives
 * its playlist.
 */
package com.drarilin.pianofnafherato.xabimra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists and their links to song records, in PlaylistDatabase's database.
 */
public class NotificationUpdater {

    private static NotificationUpdater instance;
    private final Context context;

    private NotificationUpdater(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance tied to the application context, so activity contexts all map to the same
     * one; a call with a different application context replaces it.
     */
    public static synchronized NotificationUpdater getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new NotificationUpdater(app);
        }
        return instance;
    }

    private PlaylistDatabase songs() {
        return PlaylistDatabase.getInstance(context);
    }

    /**
     * Writable even for reads, since queries and updates share the same handle.
     */
    private SQLiteDatabase db() {
        return songs().getWritableDatabase();
    }

    /**
     * The number of playlists that hold the song record with this key (0 = none).
     */
    public int getPlaylistCount(long timestamp) {
        // Counts link rows for the key across all playlists: a song in two playlists gives 2, and
        // one in none gives 0.
        return (int) DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM playlist_songs WHERE song = ?", new String[]{String.valueOf(timestamp)});
    }

    /**
     * Removes the song with this key from the playlist.
     */
    public void removeSong(long playlistId, long timestamp) {
        db().delete("playlist_songs", "playlist_id = ? AND song = ?", new String[]{String.valueOf(playlistId), String.valueOf(timestamp)});
    }

    /**
     * Reuses the list query with a WHERE on the id; returns null when no row matches.
     */
    public PlaylistInfo getPlaylist(long id) {
        List<PlaylistInfo> found = queryPlaylists("WHERE p.id = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * All playlists by title; playbackCount holds the number of songs in each.
     */
    public List<PlaylistInfo> getPlaylists() {
        // Ties on title are broken by id, so playlists with the same name keep their creation
        // order.
        return queryPlaylists("ORDER BY p.title COLLATE NOCASE, p.id", null);
    }

    public long createPlaylist(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // An empty thumb, not null, is what addSong's "thumb = ''" update matches, so a new
        // playlist can take its first song's cover.
        values.put("thumb", "");
        // Returns the new row id, which is the playlist id; throws SQLException when the insert
        // fails.
        return db().insertOrThrow("playlists", null, values);
    }

    public void renamePlaylist(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        db().update("playlists", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deletePlaylist(long id) {
        SQLiteDatabase db = db();
        // Links go first so that no playlist_songs row is left pointing at a deleted id.
        db.delete("playlist_songs", "playlist_id = ?", new String[]{String.valueOf(id)});
        db.delete("playlists", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Links the song to the playlist, saving its record first when it has none. The first song
     * with a cover gives an empty playlist its thumb. Returns false when it was already there.
     */
    public synchronized boolean addSong(long playlistId, TrackItem song) {
        // The path finds the record; its key, new or existing, is written into the passed item so
        // the link below uses it.
        TrackItem record = songs().findSong(song.getPath());
        if (record == null) {
            songs().saveSong(song);
        } else {
            song.setTimestampValue(record.getTimestamp());
        }
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("song", song.getTimestamp());
        // The (playlist_id, song) primary key makes a repeat add a conflict; CONFLICT_IGNORE turns
        // it into -1, so a duplicate returns false without touching the thumb.
        if (db().insertWithOnConflict("playlist_songs", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
            return false;
        }
        if (song.getCover() != null && song.getCover().length() > 0) {
            ContentValues thumb = new ContentValues();
            thumb.put("thumb", song.getCover());
            // Matches only while thumb is still empty, so later songs never replace the first
            // cover.
            db().update("playlists", thumb, "id = ? AND thumb = ''", new String[]{String.valueOf(playlistId)});
        }
        return true;
    }

    /**
     * The playlist's songs in the order they were added.
     */
    public List<TrackItem> getSongs(long playlistId) {
        // The link table's rowid follows insertion, so songs come back in the order they were
        // added; s.* is needed because querySql reads every song column by name.
        return songs().querySql("SELECT s.* FROM playlist_songs l JOIN songs s ON s.timestamp = l.song WHERE l.playlist_id = ? ORDER BY l.rowid", new String[]{String.valueOf(playlistId)});
    }

    private List<PlaylistInfo> queryPlaylists(String tail, String[] args) {
        // tail is appended as is (a WHERE or ORDER BY clause) and only args are bound; the
        // subquery counts links per playlist, giving 0 for an empty one.
        Cursor cursor = db().rawQuery("SELECT p.id, p.title, p.thumb, (SELECT COUNT(*) FROM playlist_songs l WHERE l.playlist_id = p.id) FROM playlists p " + tail, args);
        List<PlaylistInfo> playlists = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                PlaylistInfo playlist = new PlaylistInfo();
                // The id is stored as text; callers turn it back with Long.parseLong.
                playlist.playlistId = String.valueOf(cursor.getLong(0));
                playlist.title = cursor.getString(1);
                playlist.thumb = cursor.getString(2);
                playlist.playbackCount = cursor.getInt(3);
                playlists.add(playlist);
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }
}
