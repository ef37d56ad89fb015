/*
 * Each row shows a track's title and description from the current playlist; the current track is
 * shown bold on a tinted background. A description gets a formatted time when the shared cache
 * holds a stored position for the track. Clicks and context-menu requests are passed to the two
 * listeners with the row's adapter position.
 */
package com.music.gurisongs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title and description, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenuItems(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the whole track list may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is non-null here, because rows exist only when getItemCount found a playlist.
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The cache may be absent, in which case no stored position is shown.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.SHARED_CACHE);
        // A stored position of 0 counts as none, so only a positive value gets a time appended.
        int stored = cache != null && cache.hasItem(item.uri) ? cache.getItem(item.uri).position : 0;
        holder.description.setText(stored > 0
                ? item.description + " (" + TimeFormatter.format(stored) + ")" : item.description);
        // The current row gets a tinted background and the others get a transparent one, so reused
        // row views do not keep an old highlight.
        holder.itemView.setBackgroundColor(current ? 0x333F51B5 : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // so the listener must accept -1.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The position has the same -1 case as for clicks.
            menuListener.onCreateContextMenuItems(menu, getAdapterPosition());
        }
    }
}
