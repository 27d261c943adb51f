/*
 * Runs a playlist screen that lists audio tracks, binds to a playback service and a cache service,
 * and keeps the player controls, seek bar and list rows in step with the local broadcasts those
 * services send. In onCreate the playlist is either requested from a playlist manager service,
 * when it is expandable, or built at once from resource arrays. Manager results arrive through
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the playback service and
 * refreshes the adapter. onStart binds both services and registers four local receivers; onStop
 * undoes each of these and may save the playlist. The UI helpers share the fields audioService,
 * cacheService, playlist and several lazily found views, any of which can be null when a helper
 * runs. The ringtone, notification and alarm menu actions pass through a write-settings step and a
 * storage-permission step, and the pending choice survives between them in permissionRequestCode
 * and pendingTrackIndex.
 */
package net.mivorio.dev710560.app831901;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio365076 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered and
     * nulled in onStop, so each visible period gets a fresh registration.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playback-service broadcasts into UI changes for the seek bar, time labels, title,
     * play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless a service is bound and its playlist has the same
            // structure as this screen's, so playback started from another playlist does not move
            // this screen's controls.
            if (isPlayingThisPlaylist() == false) return;

            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name, and nothing here catches it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // seekBar is nulled in onStop, so a broadcast that arrives before
                        // updatePlaybackUi runs again must look the view up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // the placeholder shown by updatePlaybackUi for an idle screen stays
                        // visible.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // While the service prepares a track, the pause button is shown early and the
                    // position is reset to 0:00, so the controls react before any audio plays.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        final boolean playing = true;
                        updatePlayPauseButtons(playing);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updatePlaybackUi reads the duration and position again and, while the
                    // service reports playing, starts the one-second progressUpdater chain.
                    case Playing:
                    {
                        final boolean playing = true;
                        updatePlaybackUi();
                        updatePlayPauseButtons(playing);
                        stopBlinking();
                        break;
                    }
                    // The blinker keeps flipping the current-time label while paused, until
                    // stopBlinking runs on the next Stopped, Preparing or Playing broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, whichever state arrived; recyclerView is
                // set in onCreate, so it is not null here.
                final RecyclerView.Adapter adpater = recyclerView.getAdapter();
                if (adpater != null) {
                    adpater.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek-bar progress and for the time label, so it
                    // must be in the same units as the duration that updatePlaybackUi sets as the
                    // seek-bar maximum.
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                String displayText = nowPlayingText;
                // A missing or empty now-playing text shows the no-track string instead of an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    // The text is blanked only when a bound service reports Stopped and the screen
                    // shows something other than the no-track text; in every other case the
                    // broadcast text is shown.
                    if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && statusText.equals(getString(R.string.no_track)) == false)) {
                        // ignore the obsolete display text while stopped
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            } else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the load, expand and save requests this screen
     * sends through loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasBlinking is worked out before the playlist field is replaced, so it compares
                // the service's playlist with the old playlist; it is true when the service has no
                // playlist or one with the same structure.
                final boolean wasBlinking = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved shuffle and repeat modes overwrite the modes the loaded playlist
                // carried, so the user's last choice in the preferences wins over the stored file.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist newPlaylist = Audio365076_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new playlist first, through updateServicePlaylist,
                    // which keeps its current track when the structure matches; only then are the
                    // rows rebuilt.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist, now carrying the saved modes, is written back through
                    // the manager under the same file name.
                    savePlaylist();

                    // wasBlinking can only be true with a non-null audioService, so the
                    // dereference is guarded; the service is handed the playlist again and
                    // restarts from position 0.
                    if (wasBlinking == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi does not start the blinker, so a paused service playing
                    // this playlist needs it started here.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, it is built again from the resource
                // arrays; that reply arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that savePlaylist and updatePlaybackUi are
                // not called; the expand request itself sets SAVE_AFTER_EXPANDING.
                final boolean wasBlinking = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist newPlaylist = Audio365076_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (wasBlinking == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is stopped even when the manager has no current playlist, so
                // a failed or empty expansion does not leave it spinning.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner that expandPlaylist
                    // started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A loaded cache map redraws the rows from its records, then a fresh sync pass checks them
     * against the files on disk and the service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Rows are rebound at once from the loaded records, before the background pass has
            // checked them.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // cancel(true) may interrupt the running pass; its loop also checks isCancelled before
            // each track, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // a superseded pass does not redraw the list.
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services only through this reference.
            cacheRefreshTask.activity = Audio365076.this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Runs off the UI thread and brings each tracked track's cache record in line with the files
     * on disk and with the playback service's current track, returning a Boolean that says whether
     * any record changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio365076 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache preferences are read once at the start, so a change made during a
                // pass takes effect on the next pass.
                final boolean storageAvailable = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, currentItem is
                    // AudioItem.empty(), so no track of this playlist counts as current.
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next track once the task is cancelled; records already
                    // changed keep their new values.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is missing, for example after the file was
                                // deleted outside the app.
                                if (cacheItem.cached) {
                                    if ((storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, a QUEUED track is handed to the download
                                // queue, unless it is not downloadable or is a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then taken from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves the record as it was.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the file checks run; playback states
                    // such as PLAYING are left as they are.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached file that is still present needs no change, so the
                                    // loop moves on without setting changed.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed, because each unchanged
                                // case leaves the loop through continue.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // changed stays false when there is no playlist or no cache service.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn only when this pass changed something and was not cancelled, and
            // only once the activity has its RecyclerView.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to SourceNames.getName for the fallback share text, used when no description of the
     * track could be built.
     */
    int shareSourceId = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer; -1
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Index of the track waiting to become a sound; it is set together with permissionRequestCode
     * and cleared together with it.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in cacheServiceConnection.onServiceConnected and never cleared on disconnect, so code
     * that uses it checks the cacheServiceBound flag or null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one cache refresh pass is referenced; a new broadcast cancels the previous pass, and
     * onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * One Toast is created and reused by showToast, so quick successive messages replace each
     * other instead of queueing.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Both colors keep this starting value until applyToolbarTheme, first called at the end of
     * onCreate, replaces them.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * The track-info dialog's content view; it is inflated each time onCreateDialog builds dialog
     * 2 and is read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by showTrackInfo or by the metadata listener, read by
     * onPrepareDialog, and carried across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose metadata is being fetched; non-null means a fetch is pending, which is why
     * onCreate skips the playlist reload when a saved state carries one.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose status lookup gave nothing; isNewHtml uses it so that
     * stream is not queried again, and volatile makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time while the first connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The ringtone, notification and alarm menu flags start false and the share flag starts true;
     * onCreateTrackMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible; the blinker decides
     * when runs happen, and a missing label makes a run do nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;

            if (blinkVisible == true) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is wanted before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item has been created.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action; it is true only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be shown; both dialog close paths clear it, and
     * onCreate skips the playlist reload when it was saved as true.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private int displayRotation = -1;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStatus pendingTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is used once by
     * whichever of onServiceConnected or refreshPlaylistAdapter first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service is taken from the binder's reference and checked for null below, before
            // any use that depends on it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed right after binding, because before this point
            // isPlayingThisPlaylist was false and the controls showed the idle state.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // The playlists are reconciled only when both exist; a playlist that arrives later is
            // handed to the service by the manager receiver instead.
            if (playlist != null && audioService != null) {
                // try to get the service's playlist
                final Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // the service has a playlist
                    if (playlist.isSameAs(newPlaylist)) {
                        // service has a copy of the current playlist
                        playlist = newPlaylist;
                        // After this assignment the screen and the service refer to one Playlist
                        // object, so index and mode changes made through either are seen by both.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // service didn't have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // An auto-play request starts playback only when the service is stopped, or is
                    // paused on a different playlist, so playback of this same playlist is not
                    // restarted; the request is consumed in every case.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, which may differ from the modes
            // of the service's playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The service gets the name of a shared cache file first and then preloads this
            // screen's own cache file; AudioCacheServiceReceiver listens for the cache LOADED
            // broadcast.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preload("Audio365076_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // pendingTask is dropped together with the connection, so nothing queued for the old
            // service is kept.
            pendingTask = null;
        }
    };

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the string "material".
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * maxAge is in milliseconds and is passed to the manager with the playlist file name; onCreate
     * passes 0 when restoring a screen that showed or was fetching track info, and 1000*60*60*24 =
     * 86,400,000 ms otherwise.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.LOAD", null, this,
                Audio365076_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365076_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Callers' click listeners switch on the button id and treat anything other than
     * BUTTON_POSITIVE as a refusal; the cancel listener covers a dismissal by back press or
     * outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(okListener).b(okListener).setOnCancelListener(cancelListener)
            .a().show();
    }

    /**
     * Only fills the trackInfo fields that onPrepareDialog reads for dialog 2; artist, album and
     * year are blanked, and stream statistics go into the shoutcast field.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        String info = "";
        String title;
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as no
        // information; a song title is added below the item title with a blank line between, for
        // example "Station" and "Song" give "Station", an empty line, then "Song".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                title = item.title;
            }
            // A non-zero status selects the online text, zero the offline text; each statistic
            // then follows on its own line in the order current and unique listeners, peak,
            // maximum, bitrate.
            info = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            title =  item.title;
        }

        trackInfoTitle = title;
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once and then, on the UI thread, closes progress dialog 3, fills
     * the fields and shows dialog 2 with its scroll position reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(3);
                showTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the tint color, SHUFFLE keeps the current icon in
     * the accent color, and any other mode gets the plain icon in the tint color and returns
     * early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            // inform service of mode
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one; when both names refer to one object, as after onServiceConnected adopts it,
                // the local shuffle above has already reordered it and a second shuffle is
                // skipped.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // away; the options-menu handlers pass a null message and get no toast.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and the default case keep the tint color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;

        int color = tintColor;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told the mode directly, because its playlist may be a different object from
     * the screen's; the mode is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // inform service of mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and while the service's
     * playlist matches this screen's, play in every other case; both views are looked up lazily
     * and kept.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text "title (album, artist, year)", leaving out empty parts, and for a
     * remote item adds a space and the URI; for example title "Intro", album "Live", empty artist
     * and year "1999" give "Intro (Live, 1999)".
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String details = itemTitle;
                final String album = item.album;
                final String albumArtist = item.artist;
                final String track = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                final boolean hasTrack = (track != null && track.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays "Intro".
                if (hasAlbum == true || hasAlbumArtist == true || hasTrack == true) {
                    details += " (";
                    if (hasAlbum == true) {
                        details += album;
                        if (hasAlbumArtist == true) {
                            details += ", " + albumArtist;
                            if (hasTrack == true) {
                                details += ", " + track;
                            }
                        } else {
                            if (hasTrack == true) {
                                details += ", " + track;
                            }
                        }
                    } else {
                        if (hasAlbumArtist == true) {
                            details += albumArtist;
                            if (hasTrack == true) {
                                details += ", " + track;
                            }
                        } else {
                            if (hasTrack == true) {
                                details += track;
                            }
                        }
                    }
                    details += ")";
                }

                if (item.isRemote() == true) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
                description = details;
            } else {
                // Without a title the URI alone is used; a null item or an item with neither title
                // nor URI gives an empty description that is still wrapped in the listening_to
                // string.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * soundType 1, 2 or 3 picks ringtone, notification or alarm, and the same number is the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private void setAsSoundWithPermission(final int soundType, final int selectedItem) {
        permissionRequestCode = soundType;
        pendingTrackIndex = selectedItem;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
            switch (soundType) {
                case 1:
                    setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With the permission already granted the sound is set at once, so the pending pair is
            // cleared here.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale should be shown, the permission is requested only
            // after the user confirms the dialog; a refusal or cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds the soundType stored
                                        // above, so the result arrives under case 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio365076.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, }, soundType);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not a live stream; the actual work is handed to
     * SetRingtoneService with the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URI that differs from the last stream recorded as having no status page;
     * a null URI gives false.
     */
    private boolean isNewHtml(final String urlString) {
        return (urlString != null && urlString.equals(lastBadHtml) == false);
    }

    /**
     * Resolves the stored file name through the cache service's path and checks that the file
     * exists; false when the service is not bound or the name is null or empty. The background
     * pass calls it for each tracked record.
     */
    private boolean isCachedFileAvailable(final String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant checked through
     * Settings.System.canWrite; earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending choice and, on confirmation, opens the system screen for this package's
     * write-settings grant with request code 50; onActivityResult picks up from there.
     */
    private void requestWriteSettingsAccess(final int soundType, final int selectedItem) {
        permissionRequestCode = soundType;
        pendingTrackIndex = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // counts as absent.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service, keeping the service's current track selected when the
     * structure matches; with no service or a null playlist nothing happens.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's playlist with the new one; when they are equal no index search is
                // needed and only the player state is copied.
                if (oldPlaylist.isEqualTo(playlist) == false) {
                    if (oldPlaylist.isSameAs(newPlaylist) == false) {
                        // A service playlist with a different structure is left in place and
                        // newPlaylist is not handed over, so playback from another playlist is not
                        // disturbed.
                        return;
                    }
                    // same structure: keep the service's current track selected
                    int curTrack = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it points at the service's current item;
                    // otherwise the item is searched in the new playlist by reference and then by
                    // URI, for example old index 3 with the current item now at index 5 sets index
                    // 5.
                    if (curTrack == -1 || AudioItem.areSame(oldPlaylist.getItem(curTrack), audioService.getCurrentItem()) == false) {
                        final AudioItem curAudioItem = audioService.getCurrentItem();
                        if (curAudioItem != null) {
                            // search new playlist for current: try by reference
                            curTrack = newPlaylist.indexOf(curAudioItem);
                            if (curTrack == -1) {
                                // try by URI
                                curTrack = newPlaylist.indexOfUri(curAudioItem.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(curTrack) == true) {
                        // restore current position
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }
                // The service's playback state is copied to the playlist, so savePlaylistPosition
                // later stores the state the service really had.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, had an equal one or had one of the same
            // structure.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * swatchColor -1 means no swatch: the accent then comes from the toolbar theme's primary text
     * color, or keeps its value when the theme attribute is missing; the tint is then the theme's
     * secondary text color for that accent.
     */
    private void applyToolbarTheme(final int swatchColor) {
        if (swatchColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;

        final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Play, pause, previous and next, the title and both time labels take the accent color;
        // the shuffle and repeat indicators take the tint color until their update methods recolor
        // them.
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        final ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicatorImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * The label is looked up once and kept; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(final String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because onSaveInstanceState stores it
     * and updatePlaybackUi compares it with the no-track text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The current index changes on the local playlist first; the service is handed the playlist
     * and a play intent only when the adapter has an item at that index and a service is bound.
     */
    private void playTrack(final int selectedItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(selectedItem) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", selectedItem);
            startService(intent);
            // trackTitleView is dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // A play intent started before binding is also used to bind, so updatePlaybackUi runs
            // later in onServiceConnected instead of here.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resourceId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id is the action code that onContextItemSelected switches on (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), and its item id is the track position.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before the options menu exists the request is only recorded in progressWhenReady, and
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared in every case, so a later menu creation does not start the
     * spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Registers a playlist built from saved modes and this class's name as id with the manager
     * before starting it, because the intent carries only the resource array ids and the file
     * name.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio365076_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365076/playlist_831901_710560_365076";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        // The manager reads its current playlist when the expand reply arrives, so this must be
        // set before startService.
        Audio365076_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365076_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365076_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365076_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365076_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365076_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        // The adapter is created once, with this activity as the click and menu listener and a
        // per-screen row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365076));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The first fully visible row saved by savePlaylistPosition is scrolled back into
            // view, row 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same auto-play rule as in onServiceConnected; whichever runs first with both a
            // playlist and a service consumes the request.
            if (autoPlayTrack >= 0) {
                final boolean wasBlinking = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && wasBlinking == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending == true) {
                final boolean wasBlinking = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && wasBlinking == false)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position, player
     * state and current track live in the activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL and must name a ShuffleMode constant, or valueOf
     * throws; the fallbacks to the playlist, the service and SEQUENTIAL apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final String savedShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getSavedShuffleMode, with OFF as the default and the REPEAT_MODE key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final String savedRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager == null) return;
        // A list with no fully visible row gives -1, which is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Player state and current track are stored only when a playlist exists;
                    // refreshPlaylistAdapter reads currentTrack back for playlists with no current
                    // index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False when no service is bound or no playlist exists yet.
     */
    private boolean isPlayingThisPlaylist() {
        // checks if playing this playlist or one with the same structure
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.SAVE", null, this,
                Audio365076_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365076_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager through
        // its static setter before the service starts.
        Audio365076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time label has been looked up; otherwise it stops the blinker
     * and leaves the label visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker == null) return;
        if (currentTimeView == null) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it; a layout without a
     * seek bar makes the whole update a no-op.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are read only from a prepared service; before that
                // the bar stays enabled at 0.
                if (audioService.isPrepared()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when nothing, or only the no-track
                    // placeholder, is shown, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        // Starts the one-second progressUpdater chain; it reposts itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this playlist is the one playing, though the time label follows the drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService == null) return;

                            if (isPlayingThisPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; it ends when playback stops, and
     * it returns early once onStop has nulled seekBar or onDestroy has nulled the service.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() == true) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365076_activity_title);

        // With NO_ID the inflated controls keep the id from their own layout, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is set here and not cleared, so later code that reads it before a null
        // check relies on onCreate having run.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // reloadList becomes false when the saved state shows track info or a pending fetch; the
        // load below then asks with maxAge 0 instead of one day.
        boolean reloadList = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            reloadList = showingTrackInfo == false;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                reloadList = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is -1 when the extra is missing, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built here at once; when it is busy, its reply will reach PlaylistManagerReceiver, so
        // only the flags are restored.
        if (Audio365076_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365076_track_types, R.array.Audio365076_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one day.
                final long maxAge = (showingTrackInfo || reloadList == false) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365076/playlist_831901_710560_365076";
                final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio365076_track_files,
                        R.array.Audio365076_track_titles, R.array.Audio365076_track_descriptions,
                        R.array.Audio365076_track_types);
                loadedExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loadedExpander.shuffleMode = getSavedShuffleMode();
                loadedExpander.repeatMode = getSavedRepeatMode();
                loadedExpander.id = getClass().getName();
                // A playlist built here needs no manager round trip, so the adapter is filled
                // directly.
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags come from the resource arrays; after recreation the saved
            // values read above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio365076_track_types,
                        R.array.Audio365076_track_files);
            }

            if (Audio365076_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int swatchColor) {

        // -1 marks a missing color; the controls background changes only when a primary color was
        // found, while the swatch is passed on even when it is -1.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchColor);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;

        final int id = view.getId();
        // The service gets the screen's playlist and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, previous and next go to the service; otherwise only the
            // local current index moves and the rows are rebound.
            if (isPlayingThisPlaylist() == true) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist() == true) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode rather than the playlist's mode, so it matches the
            // indicator drawn from the same preferences.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF.
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position and the group id the action code; an id of -1 is not a
        // track entry and goes to the superclass.
        final int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        boolean refresh = false;
        final int requestCode = item.getGroupId();
        switch (requestCode) {
            default:
                return super.onContextItemSelected(item);
            // Download then play: the play intent carries the index, playlist id, manager prefix,
            // title and a pending intent that reloads the playlist, and it is wrapped in a pending
            // intent for the cache service to fire after the download.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isDownloadable() == true) {
                        if (audioItem.type.isLiveStream() == false) {
                            // Each pending intent gets its own request code from IdGenerator.next,
                            // because PendingIntent returns an existing object for an equal intent
                            // with the same request code.
                            final int download_pending_intent_request_code = IdGenerator.next();

                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365076_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio365076_PlaylistManager.createLoadIntent(this, "Audio365076_playlist.json");
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, download_pending_intent_request_code, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            break;
                        }
                    }
                }
                return true;
            // Queue a download without playing, for downloadable tracks that are not live streams.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isDownloadable() == true) {
                        if (audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            // Cancel a download; needs both a playlist and a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(selectedItem);
                break;
            // Settings write access is checked first, then the storage permission inside
            // setAsSoundWithPermission; cases 2 and 3 follow the same chain for notification and
            // alarm sounds.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, selectedItem);
                    } else {
                        requestWriteSettingsAccess(1, selectedItem);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, selectedItem);
                    } else {
                        requestWriteSettingsAccess(2, selectedItem);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, selectedItem);
                    } else {
                        requestWriteSettingsAccess(3, selectedItem);
                    }
                }
                return true;
            // describeItem wraps its text in listening_to; the fallback names the share source
            // instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String share = describeItem(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, SourceNames.getName(this, shareSourceId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Pause only when this playlist is playing and the chosen track is its current one;
            // other tracks are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean wasBlinking = playlist.isSameAs(audioService.getPlaylist());
                    if (wasBlinking == true && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean wasBlinking = playlist.isSameAs(audioService.getPlaylist());
                    if (wasBlinking == true && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Restart: a current track is sought to 0 and its saved cache progress reset, while
            // any other track only has its cache progress reset when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    final boolean wasBlinking = playlist.isSameAs(audioService.getPlaylist());
                    if (wasBlinking == true && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Delete the cached file, directly through a bound cache service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Track info: showDialog(3) shows the progress dialog, and onPrepareDialog for id 3
            // starts the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when enabled, and removed from the menu
        // otherwise.
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping the reference lets a
        // spinner requested earlier start now.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The radio items are checked from the saved modes each time the menu opens.
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleModeMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int resourceId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatModeMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items report unhandled and go on to the superclass; repeat items count as
        // handled only when a playlist exists.
        boolean itemHandled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter scrolls
                // back to it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String share = "";
                // With a prepared service the share text is the now-playing text plus a remote
                // URI; otherwise it describes the screen's current track, and an empty result
                // falls back to the source name.
                if (audioService != null && audioService.isPrepared() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                            share = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote() == true) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        share = describeItem(currentItem);
                    }
                }

                String message = share;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, SourceNames.getName(this, shareSourceId));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                itemHandled = false;
                break;
        }

        // The superclass sees the item only when this method did not handle it.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows the track info view; both its button and a cancel clear
            // showingTrackInfo, so a later recreation does not show it again.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title).a(trackInfoView);

                return builder.a(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).a();
            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels a running fetch
            // and removes the dialog.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream stats, description) is shown with its
        // heading and rule only when its text is non-empty, and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistRule = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumRule = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearRule = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTV = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for a new dialog and the saved offset after recreation.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the metadata fetch for trackInfoItem; a null item only
            // removes the progress dialog.
            final AudioItem requestedItem = trackInfoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // A live stream already known to lack a status page skips the network query
                    // and shows its info with no statistics at once.
                    if (isNewHtml(requestedItem.uri)) {
                        trackInfoItem = requestedItem;
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                // A stream with no status page is recorded, so it is not asked again.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) lastBadHtml = requestedItem.uri;
                                showTrackInfoDialog(requestedItem, trackInfo);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {requestedItem.uri});
                        return;
                    }
                    showTrackInfoDialog(requestedItem, TrackInfo2.empty());
                    return;
                }
                // Non-stream tracks are read through a TrackInfoTask whose listener fills the
                // fields on the UI thread and swaps the progress dialog for dialog 2.
                trackInfoItem = requestedItem;
                final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {

                    // The tags come as title, artist, album, year.
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (uiHandler == null) return;

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                                // An empty tag title falls back to the playlist item's title,
                                // while empty artist, album or year just hide their sections.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : requestedItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = requestedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = requestedItem.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder, when non-empty, prefixes the asset name, for
                        // example folder "audio" and file "a.mp3" give "audio/a.mp3".
                        final String name = (folder != null && "".equals(folder) == false) ? folder + "/" + fileName : fileName;
                        final AssetFileDescriptor assetFd = getAssets().openFd(name);
                        assetTask.execute(new AssetFileDescriptor[] {assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(requestedItem, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] {requestedItem.uri});
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without starting playback; BIND_AUTO_CREATE creates the service
        // when it is not running.
        if (serviceBound == false && serviceBinding == false) {
            // start the audio service again without playing
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (cacheServiceBound == false) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Run at the end so the controls reflect a service that is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists, and not while the manager is saving
        // or expanding.
        if (playlistExpandable) {
            final boolean handlingSaveOrExpand = Audio365076_PlaylistManager.isSavingOrExpanding(this);
            if (!handlingSaveOrExpand) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the cache service is unbound, since it reads that
        // service through the activity.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are dropped so the next lookups fetch them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the pending item dropped, so no dialog is
        // shown for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an EXPANDED status triggers a new expansion, and a SAVED status
        // reloads with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio365076_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved every time the screen pauses, so a
        // rebuilt playlist can restore them.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request codes are the sound types used when asking; a grant sets the pending track, and
     * the pending pair is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code used when opening the write-settings screen; with access now granted the
        // pending choice goes on to the storage-permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys mirror those read in onCreate; the dialog's scroll offset is captured from its
        // view only while the dialog is shown.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
