/*
 * Binds a Playlist to RecyclerView rows. The adapter keeps the Playlist object it is given and
 * reads count, titles and the current index from it at bind time, so a change to the list or its
 * current index shows only after the rows are rebound. setPlaylist swaps the list and redraws
 * every row. Taps and long presses are passed on with the row's adapter position.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each row shows the track's title and description and marks the current
 * track. A tap goes to the {@link ItemClickListener}, a long press builds the row's context menu
 * through the {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; then getItemCount reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since nothing compares the old list with the new one.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Playlist.getItem already returns null for an index outside 0..size-1, such as -1.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item == null ? null : item.title;
        String description = item == null ? null : item.description;

        // A null or empty title falls back to the track_has_no_title string.
        holder.title.setText(title == null || title.length() == 0 ? context.getString(R.string.track_has_no_title) : title);
        if (description == null || description.length() == 0) {
            // GONE, so a row without a description takes no height.
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // INVISIBLE, not GONE, keeps the titles of all rows aligned.
        boolean current = playlist != null && playlist.isCurrent(position);
        // A current index of -1 marks no row.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            // Registering this listener makes a long press on the row open a context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener gets that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
