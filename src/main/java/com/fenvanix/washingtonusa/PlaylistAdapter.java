/*
 * Feeds a RecyclerView from a Playlist, asking it for the size and the item at each position, so a
 * null playlist shows an empty list. Holders inflate the given row layout, and binding fills the
 * title and description and sets the activated state. Each holder listens to its own row and
 * passes the adapter position to whichever optional listener is set. setPlaylist swaps the data
 * and redraws every row.
 */
package com.fenvanix.washingtonusa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a station's row layout: the title, the description when there is
 * one, and the current track's row activated. A tap reports the row to the ItemClickListener, a long
 * press lets the ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // No diff is made, so every visible row is rebound, including its activated state.
        notifyDataSetChanged();
    }

    /** The track at position, or null without a playlist or for an invalid position. */
    public AudioItem getItem(int position)
    {
        // An invalid position, such as NO_POSITION (-1), gives null, so callers must handle a
        // missing item.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(description);
        // GONE rather than INVISIBLE frees the description's space when it is null or empty.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind, true or false, because recycled rows keep the last value. Binding
        // only happens when getItemCount is above 0, which needs a non-null playlist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // The position is read when the event fires, so it can be NO_POSITION (-1) while the
            // row is being removed; onItemClick in the activity ignores negatives.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (itemClickListener != null)
                itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
