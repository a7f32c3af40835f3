/*
 * Binds a Playlist to RecyclerView rows: each row shows the track's title (or its uri when the
 * title is empty), an optional description and a status line that joins the play state of the
 * current track with what the download cache holds of it. Taps and long presses go through the
 * ViewHolder, which reports the adapter position to the screen's listeners; on a long press this
 * adapter then appends its own menu items. setPlaylist swaps the playlist and redraws every row,
 * and a null playlist shows an empty list.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, with the play state of
 * the current track. A tap plays a row; a long press opens its menu, which the screen fills and
 * which also carries the row's playback and download items (groups 11 to 19).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist. A null value gives zero rows, so onBindViewHolder is never called
     * without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null when no playlist is set; otherwise whatever the playlist holds at the
        // position, typed as Object.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: with a null playlist getItemCount is 0, so RecyclerView
        // never asks to bind a row.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        String status = "";
        // Play state shows only on the row at the playlist's current index, and only when this
        // playlist is the one AudioService holds as current; Stopped or any other state leaves it
        // empty.
        if (playlist.isCurrentIndex(position) && playlist.isSamePlaylist(AudioService.currentPlaylist)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing || playlist.playerState == AudioService.PlaybackState.Preparing) {
                status = context.getString(R.string.audio_row_playing);
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                status = context.getString(R.string.audio_row_paused);
            }
        }
        String cacheState = getCacheState(item);
        if (cacheState.length() > 0) {
            // Joins both parts when both are present, e.g. a playing row whose file is cached
            // shows the playing string, " · ", then the downloaded string; either part alone is
            // shown as it is.
            status = status.length() > 0 ? status + " · " + cacheState : cacheState;
        }
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * What the download cache holds of a track, for its row.
     */
    private String getCacheState(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Untracked uris, or no cache map at all, give an empty string, so the row shows no cache
        // part.
        if (cacheMap == null || !cacheMap.isTracked(item.uri)) {
            return "";
        }
        // A cached copy takes precedence over any status the map still holds for the uri.
        if (cacheMap.isCached(item.uri)) {
            return context.getString(R.string.audio_row_downloaded);
        }
        // Queued and downloading share one label; any other status, NONE included, adds nothing.
        switch (cacheMap.getStatus(item.uri)) {
            case QUEUED:
            case DOWNLOADING:
                return context.getString(R.string.audio_row_downloading);
            case ERROR:
                return context.getString(R.string.audio_row_download_failed);
            default:
                return "";
        }
    }

    /**
     * Adds the row's own items after the screen's: downloading a remote file, cancelling its
     * download or deleting it; playing it, and, while it is the track being played, pausing,
     * stopping and restarting it.
     */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Download items apply only to remote files that are not live streams. With no cache map
        // the status counts as NONE, so both download items are offered.
        if (item.isRemote() && !item.trackType.isLiveStream()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
            CacheItem.CacheItemStatus cacheStatus = cacheMap != null ? cacheMap.getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                // The group id names the action for the screen's handler, and the item id carries
                // the row position.
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheStatus == CacheItem.CacheItemStatus.QUEUED || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // A row that is not the current track counts as Stopped and gets Play and Restart only. A
        // paused current row gets Resume, Stop and Restart; a playing one gets Pause, Stop and
        // Restart; a preparing one gets Play, Stop and Restart.
        boolean current = playlist.isCurrentIndex(position) && playlist.isSamePlaylist(AudioService.currentPlaylist);
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added first, so the row items follow them in the menu.
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
            addRowItems(menu, position);
        }
    }
}
