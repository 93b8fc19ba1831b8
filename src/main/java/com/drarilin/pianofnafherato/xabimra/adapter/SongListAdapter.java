/*
 * Adapter for every song list in the player, such as the library, favourites, recent, most played,
 * queue, playlist and online results. Each row shows the cover, title and artist, bolds the song
 * now playing, and opens a row menu whose entries depend on the list type and on whether the song
 * is local. Most menu actions are handed to PlayerActivity. Row deletion goes through the
 * SongRemover side of this adapter, which edits the list the caller passed in.
 */
package com.drarilin.pianofnafherato.xabimra.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarilin.pianofnafherato.xabimra.PlayerActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.IndexListener;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.List;

/**
 * Rows of a song list. The type decides which row actions the more button offers; rows of local
 * songs also get the file actions, online rows get the download action.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> implements SongRemover {
    /**
     * Passed in the constructor; decides the current-song check and which row-menu entries are
     * visible.
     */
    public static final int TYPE_SONGS = 0, TYPE_FAVOURITES = 1, TYPE_RECENT = 2, TYPE_MOST_PLAYED = 3,
            TYPE_QUEUE = 4, TYPE_PLAYLIST = 5, TYPE_ONLINE = 6;

    private final PlayerActivity activity;
    /**
     * The caller's list is used as is; removeAt changes it in place.
     */
    private final List<TrackItem> songs;
    private final int type;
    private final IndexListener listener;
    /**
     * Stays 0 until setPlaylistId is called; read only by the remove-from-playlist action.
     */
    private long playlistId;

    public SongListAdapter(PlayerActivity activity, List<TrackItem> songs, int type, IndexListener listener) {
        this.activity = activity;
        this.songs = songs;
        this.type = type;
        this.listener = listener;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        TrackItem song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        boolean current = isCurrent(song, position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current)
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.list_current));
        else
            holder.title.setTextColor(holder.titleColors);
        String cover = song.getCover();
        if (TextUtils.isEmpty(cover)) {
            // Cancelling stops an earlier load for a recycled row from later replacing the default
            // cover.
            Picasso.with(activity).cancelRequest(holder.cover);
            holder.cover.setImageResource(R.drawable.list_cover);
        } else {
            Uri uri = song.isLocal() ? Uri.parse("file://" + cover) : Uri.parse(cover);
            Picasso.with(activity).load(uri).placeholder(R.drawable.list_cover).error(R.drawable.list_cover).into(holder.cover);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since removals shift rows without rebinding
                // their listeners.
                select(holder.getAdapterPosition());
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public void removeAt(int position) {
        songs.remove(position);
        // Only the removed row is animated. Rows after it keep old bound positions, which is why
        // the click handlers look up the position themselves.
        notifyItemRemoved(position);
    }

    private boolean isCurrent(TrackItem song, int position) {
        int index = Preferences.getCurrentIndex(activity);
        // In the queue the stored index is a queue position, e.g. index 3 marks only row 3, even
        // if the same song appears twice.
        if (type == TYPE_QUEUE)
            return position == index;
        List<TrackItem> queue = MediaBroadcaster.songs;
        // Other lists compare the path of the queue's current song with this row's path, so every
        // row of that song is shown as current. An out-of-range index marks nothing.
        return queue != null && index >= 0 && index < queue.size() && TextUtils.equals(queue.get(index).getPath(), song.getPath());
    }

    private void select(int position) {
        if (type == TYPE_QUEUE)
            Preferences.setCurrentIndex(activity, position);
        listener.onSelected(position);
    }

    private void showActions(View anchor, final int position) {
        // The song and position are taken when the menu opens, and the click handler below uses
        // those values.
        final TrackItem song = songs.get(position);
        boolean local = song.isLocal();
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.menu_song_row);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.row_add_queue).setVisible(type != TYPE_QUEUE);
        menu.findItem(R.id.row_remove_queue).setVisible(type == TYPE_QUEUE);
        menu.findItem(R.id.row_remove_favourite).setVisible(type == TYPE_FAVOURITES);
        menu.findItem(R.id.row_remove_recent).setVisible(type == TYPE_RECENT);
        menu.findItem(R.id.row_remove_playlist).setVisible(type == TYPE_PLAYLIST);
        menu.findItem(R.id.row_download).setVisible(!local);
        menu.findItem(R.id.row_ringtone).setVisible(local);
        menu.findItem(R.id.row_ringtone_maker).setVisible(local);
        // Delete is offered for local songs on every list except the queue. Add-to-playlist is
        // never hidden.
        menu.findItem(R.id.row_delete).setVisible(local && type != TYPE_QUEUE);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.row_add_queue:
                        activity.addSongToQueue(song);
                        break;
                    case R.id.row_remove_queue:
                        activity.removeFromQueue(song);
                        break;
                    case R.id.row_add_playlist:
                        activity.showAddToPlaylist(song);
                        break;
                    case R.id.row_remove_favourite:
                        activity.removeFavourite(song, position);
                        break;
                    case R.id.row_remove_recent:
                        activity.removeFromRecent(song);
                        break;
                    case R.id.row_remove_playlist:
                        activity.removeFromPlaylist(playlistId, song);
                        break;
                    case R.id.row_download:
                        try {
                            activity.downloadSong(song);
                        } catch (Exception e) {
                            ToastHelper.getInstance(activity).show(activity.getString(R.string.row_download_failed));
                        }
                        break;
                    case R.id.row_ringtone:
                        activity.setAsRingtone(song);
                        break;
                    case R.id.row_ringtone_maker:
                        MediaBroadcaster.openEditSound(activity, activity.playbackStarted, song);
                        break;
                    case R.id.row_delete:
                        // The adapter is passed as a SongRemover so the activity can remove the
                        // row after deleting the song.
                        activity.confirmDeleteSong(SongListAdapter.this, song, position);
                        break;
                    default:
                        // Unknown items return false so the menu's default handling can run.
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, artist;
        final ColorStateList titleColors;
        final View more;

        SongHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.row_cover);
            title = (TextView) view.findViewById(R.id.row_title);
            artist = (TextView) view.findViewById(R.id.row_artist);
            // The inflated default colors are saved once, so onBindViewHolder can restore them
            // after highlighting the row.
            titleColors = title.getTextColors();
            more = view.findViewById(R.id.row_more);
        }
    }
}
