/*
 * Binds RecyclerView rows to the tracks of the current Playlist. Each row shows the title, an
 * optional description, a current-track highlight and a download-cache word. Taps and long presses
 * go to the two listeners with the holder's adapter position at the moment of the event.
 * setPlaylist swaps the whole list and redraws every row.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks as rows: a tap plays, a long press opens the track's menu. */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full redraw, since the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract. The
        // listeners are set once here and look up the position on each event, so recycled rows
        // report the row they currently show.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can return NO_POSITION (-1) while a change is pending, and
                // that value is passed on as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Non-null here because RecyclerView binds only positions below getItemCount.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item.title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.description_text);
        description.setText(item.description);
        // An empty or null description hides its view, so the row collapses to the title.
        description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // The current track's row is marked.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        int state = cacheStateText(item);
        TextView cacheState = (TextView) holder.itemView.findViewById(R.id.cache_state_text);
        // A zero id is not a string resource, so the text is left alone and the view is hidden
        // instead.
        if (state != 0) {
            cacheState.setText(state);
        }
        cacheState.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    /** The word for the track's state in the shared download cache, 0 when there is none to show. */
    private static int cacheStateText(AudioItem item) {
        // Looks up the cache registered under "audio_cache.dat". A missing cache, a null uri or a
        // URL the cache does not know shows nothing.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (null == cache || null == item.uri || !cache.hasItem(item.uri)) {
            return 0;
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        // A DOWNLOADING item shows the downloading word. A PLAYING or PAUSED item falls to default
        // and shows the downloaded word only when saved.
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case CANCELLED:
                return R.string.cache_state_cancelled;
            case ERROR:
                return R.string.cache_state_error;
            default:
                // Only a kept file counts: the screens' cache sync marks a DOWNLOADED item kept once
                // it has found its file.
                return cacheItem.saved ? R.string.cache_state_downloaded : 0;
        }
    }
}
