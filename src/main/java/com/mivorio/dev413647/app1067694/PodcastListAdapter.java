package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list of a podcast screen: one row per playlist item, with its title and the
 * status of its cache entry. The playlist's current item is shown activated. A tap on a row and
 * a row's context menu go to the listeners with the row's position.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        RowHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null while the cache service is not bound; the rows then show no status.
     */
    private CacheStore cacheStore;

    public PodcastListAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener,
                              final Playlist playlist, final CacheStore cacheStore, final int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheStore(final CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    /**
     * The playlist's item at position; null without a playlist or for an invalid position.
     */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.statusView.setText(cacheStore != null ? cacheStore.getItem(item.uri).toDisplayString(context) : "");
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
