/*
 * One SQLite file with three tables: songs, playlists and playlist_songs. Song records are looked
 * up by the path held in the unique thumb column and identified elsewhere by their integer
 * timestamp key. saveSong assigns that key and writes it back into the item, which
 * NotificationUpdater relies on before linking a song. querySql turns any result holding all song
 * columns into items, so both the list methods here and NotificationUpdater's join go through it.
 * nextValue supplies both new keys and the last-played stamp.
 */
package com.drarilin.pianofnafherato.xabimra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarilin.pianofnafherato.xabimra.model.TrackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database. Song records are keyed by path and carry an integer key
 * (the item's timestamp) that playlist links point at.
 */
public class PlaylistDatabase extends SQLiteOpenHelper {

    private static final String SONGS = "songs";
    /**
     * Shared by NotificationUpdater and the fragments; rebuilt only when a different application
     * context arrives.
     */
    private static PlaylistDatabase instance;
    private final Context context;

    private PlaylistDatabase(Context context) {
        super(context, "music.db", null, 1);
        this.context = context;
    }

    public static synchronized PlaylistDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PlaylistDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp is an INTEGER PRIMARY KEY and so the rowid. The UNIQUE thumb column holds the
        // item's path, which keeps one record per path and makes a second insert for a known path
        // fail.
        db.execSQL("CREATE TABLE songs (timestamp INTEGER PRIMARY KEY, thumb TEXT NOT NULL UNIQUE, title TEXT, artist TEXT, view_id TEXT, item_id TEXT, size INTEGER, duration INTEGER, downloadable INTEGER, likes_count INTEGER, download_count INTEGER, play_rank INTEGER, song_order INTEGER, downloaded INTEGER, type INTEGER, played INTEGER)");
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, thumb TEXT)");
        // The composite key lets a song appear once per playlist but in any number of playlists.
        db.execSQL("CREATE TABLE playlist_songs (playlist_id INTEGER NOT NULL, song INTEGER NOT NULL, PRIMARY KEY (playlist_id, song))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the record whose thumb column equals the path, or null; the UNIQUE constraint allows
     * at most one.
     */
    public TrackItem findSong(String path) {
        List<TrackItem> found = query("thumb = ?", new String[]{path}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Inserts or updates the record with the item's path and writes the record's key into the
     * item. A play (order 1 with a new record, a new order 1 or a raised rank) stamps the record's
     * last-played time.
     */
    public synchronized void saveSong(TrackItem song) {
        SQLiteDatabase db = getWritableDatabase();
        TrackItem old = findSong(song.getPath());
        ContentValues values = new ContentValues();
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("view_id", song.getCover());
        values.put("item_id", song.getItemId());
        values.put("size", song.getAlbumId());
        values.put("duration", song.getDuration());
        values.put("downloadable", song.isLocal() ? 1 : 0);
        values.put("likes_count", song.getDownloadStatus());
        values.put("download_count", song.getDownloadCount());
        values.put("play_rank", song.getRank());
        values.put("song_order", song.getOrder());
        values.put("downloaded", song.isFavourite() ? 1 : 0);
        values.put("type", song.getType());
        // Example: a stored record with order 1 and rank 3 gets a new played stamp when saved with
        // rank 4, but not when saved again with rank 3. A record stored with order 0 gets one as
        // soon as it is saved with order 1.
        if (song.getOrder() == 1 && (old == null || old.getOrder() != 1 || song.getRank() > old.getRank())) {
            values.put("played", nextValue(db, "played"));
        }
        // thumb and timestamp are set only on insert; the update below leaves both unchanged.
        if (old == null) {
            long key = nextValue(db, "timestamp");
            values.put("timestamp", key);
            values.put("thumb", song.getPath());
            db.insertOrThrow(SONGS, null, values);
            song.setTimestampValue(key);
        } else {
            // Updates by path, so the existing key is kept and copied into the item.
            db.update(SONGS, values, "thumb = ?", new String[]{song.getPath()});
            song.setTimestampValue(old.getTimestamp());
        }
    }

    public synchronized void removeSong(String path) {
        TrackItem old = findSong(path);
        if (old != null) {
            SQLiteDatabase db = getWritableDatabase();
            // Links are removed first so no playlist_songs row keeps pointing at a deleted key.
            db.delete("playlist_songs", "song = ?", new String[]{String.valueOf(old.getTimestamp())});
            db.delete(SONGS, "timestamp = ?", new String[]{String.valueOf(old.getTimestamp())});
        }
    }

    public List<TrackItem> getTracks() {
        // Records with order 1, newest played stamp first; a record never stamped has a NULL
        // played and sorts last under DESC.
        return query("song_order = 1", null, "played DESC");
    }

    public List<TrackItem> getFavourites() {
        return query("downloaded = 1", null, "title COLLATE NOCASE");
    }

    public List<TrackItem> getMostPlayed() {
        // Records with a positive rank, highest rank first, then the most recently played among
        // equal ranks.
        return query("play_rank > 0", null, "play_rank DESC, played DESC");
    }

    /**
     * Package-private for NotificationUpdater's join. Every column is looked up with
     * getColumnIndexOrThrow, so the SQL must return all song columns or IllegalArgumentException
     * is thrown.
     */
    List<TrackItem> querySql(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        List<TrackItem> songs = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                TrackItem song = new TrackItem();
                song.setTimestampValue(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                song.setPath(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
                song.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                song.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                song.setCover(cursor.getString(cursor.getColumnIndexOrThrow("view_id")));
                song.setItemId(cursor.getString(cursor.getColumnIndexOrThrow("item_id")));
                song.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow("size")));
                song.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                song.setLocal(cursor.getInt(cursor.getColumnIndexOrThrow("downloadable")) == 1);
                song.setDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("likes_count")));
                song.setDownloadCount(cursor.getInt(cursor.getColumnIndexOrThrow("download_count")));
                song.setRank(cursor.getInt(cursor.getColumnIndexOrThrow("play_rank")));
                song.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("song_order")));
                song.setFavourite(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1);
                song.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    private List<TrackItem> query(String where, String[] args, String orderBy) {
        // where and orderBy are pasted into the SQL; only args are bound as parameters.
        return querySql("SELECT * FROM songs WHERE " + where + (orderBy == null ? "" : " ORDER BY " + orderBy), args);
    }

    /**
     * Returns the larger of the current time in milliseconds and the column's maximum plus one, so
     * values never repeat and never go back. Example: a max of 1000 with a clock at 900 gives
     * 1001. An empty table gives a NULL max, read as 0, so the clock value is used.
     */
    private static long nextValue(SQLiteDatabase db, String column) {
        Cursor cursor = db.rawQuery("SELECT MAX(" + column + ") FROM songs", null);
        try {
            long max = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            return Math.max(System.currentTimeMillis(), max + 1);
        } finally {
            cursor.close();
        }
    }
}
