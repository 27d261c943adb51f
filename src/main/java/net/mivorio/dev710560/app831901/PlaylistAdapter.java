package net.mivorio.dev710560.app831901;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one row per track from the screen's row layout, the current
 * track marked. A tap goes to the screen's click listener; a long press opens the track's context
 * menu, filled by the screen and then given the play, pause, stop and rewind actions that fit the
 * track's play state (group ids 14, 16, 17 and 18, item id the track index), and for a web file
 * the cache actions that fit its cache state (11 download then play, 12 download, 13 cancel,
 * 19 delete). Each row shows its track's state in the audio cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /** Row colour of the current track while it plays, and while it does not. */
    private static final int PLAYING_COLOR = 0x6633b5e5;
    /**
     * ARGB colours; the top byte is the alpha.
     */
    private static final int CURRENT_COLOR = 0x22888888;

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    private final String[] cacheLabels;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        // Indexed by CacheState ordinal, so the array needs one label per state, in declaration
        // order.
        this.cacheLabels = context.getResources().getStringArray(R.array.cache_state_labels);
    }

    /** The track at `index`, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may have changed, so every row is bound again.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** The track's record in the audio cache the screens work with. */
    private static CacheItem cacheItem(String uri) {
        // When no cache of that name is available, rows show the label of an empty record.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * The saved label follows the kept-file mark alone: a DOWNLOADED record whose mark the cache
     * sync took away (its file is gone) shows no label.
     */
    private String cacheLabel(String uri) {
        CacheItem cached = cacheItem(uri);
        // DOWNLOADED is folded into NONE so that only the cached mark picks the saved label.
        // DOWNLOADED with cached false shows NONE's label; any state with cached true shows
        // DOWNLOADED's label.
        CacheItem.CacheState state = cached.state == CacheItem.CacheState.DOWNLOADED ? CacheItem.CacheState.NONE : cached.state;
        return cacheLabels[cached.cached ? CacheItem.CacheState.DOWNLOADED.ordinal() : state.ordinal()];
    }

    /** While a row is shown, its cache label follows the cache's STATUS_CHANGE broadcasts. */
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The tag holds the uri that the row shows now, so a recycled row answers only for
                // its current track.
                String uri = (String) holder.cacheState.getTag();
                // Broadcasts for other files are ignored; the label is read again from the cache,
                // not from the broadcast.
                if (uri != null && uri.equals(intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILE"))) {
                    holder.cacheState.setText(cacheLabel(uri));
                }
            }
        };
        // Registering on attach and unregistering on detach keeps rows that are off screen from
        // receiving and leaves no receiver registered after the row goes.
        holder.itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.STATUS_CHANGE");
                // A filter must list every category the intent carries, so broadcasts sent with
                // CATEGORY_DEFAULT match only with this line.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(receiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(receiver);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // Rows are bound only while a playlist is set, since getItemCount() is 0 without one.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final boolean current = playlist.isCurrentIndex(position);
        // Only the current row can be playing or paused, as the playlist's player state says at
        // bind time.
        final boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
        final boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;
        // Set before the label so that the receiver matches this row's new track.
        holder.cacheState.setTag(item.uri);
        holder.cacheState.setText(cacheLabel(item.uri));
        holder.itemView.setActivated(current);
        // 0 clears a colour that a recycled row may still carry.
        holder.itemView.setBackgroundColor(playing ? PLAYING_COLOR : current ? CURRENT_COLOR : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The screen's own items come first, and the play and cache items follow them;
                // each item id is the track index.
                menuListener.onCreateTrackMenu(menu, position);
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Read when the menu opens, not at bind time, so it reflects downloads that
                // started or ended since the row was bound.
                CacheItem cacheItem = cacheItem(item.uri);
                // A kept file offers only delete, a queued or running download offers cancel, and
                // otherwise the two download actions appear; tracks that are not downloadable get
                // no cache actions.
                if (item.isDownloadable() && cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (item.isDownloadable() && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        });
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        TrackHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.title);
            description = (TextView)row.findViewById(R.id.description);
            cacheState = (TextView)row.findViewById(R.id.cache_state);
        }
    }
}
