/*
 * Runs an audio playlist screen with a track list, play, pause, seek, previous, next, shuffle and
 * repeat controls, and per-track context actions for track info, sharing, download caching and
 * setting a track as ringtone, notification or alarm sound. onStart binds the playback service and
 * the cache service and registers four local broadcast receivers, and onStop undoes all of it, so
 * the service fields and receivers are live only between those two calls. The playlist is either
 * built at once from resource arrays or loaded and expanded by a separate playlist manager
 * service, whose broadcasts replace the playlist field and pass it on to the playback service.
 * Playback state comes back as broadcasts that drive the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes persist in a named preferences file, while list
 * scroll position and the current track persist in the activity's own preferences on pause.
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

import net.mivorio.dev710560.app831901.Playlist.AdvanceReason;
import net.mivorio.dev710560.app831901.Playlist.ExpandPolicy;
import net.mivorio.dev710560.app831901.Playlist.RepeatMode;
import net.mivorio.dev710560.app831901.Playlist.ShuffleMode;

public class Audio365086 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Ids for the managed dialog API: showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on these two values to build and fill the matching dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request codes for the storage permission step. checkPermissionThenSetRingtone and
     * onRequestPermissionsResult map each one to a RingtoneManager type: 1 to ringtone, 2 to
     * notification, 3 to alarm. They reuse values of the dialog ids, but the two sets are read by
     * different callbacks and never compared.
     */
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request waiting in permissionRequestCode and permissionTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Text for the track info dialog, filled by setTrackInfo or by a file tag lookup and read by
     * onPrepareDialog. Each field is written to and restored from the saved instance state, so a
     * recreated activity can rebuild the dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState
     * while the dialog shows, reset to 0 for each new lookup, and applied by a posted scrollTo
     * after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Passed to SourceNames.getName to build share text when the track gives none; it keeps its
     * starting value of -1 here.
     */
    int fallbackSourceId = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. The first of
     * onServiceConnected or refreshPlaylistView that sees both a playlist and the service consumes
     * it by setting it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * A ringtone request waiting on a permission step: the RingtoneManager kind as one of the
     * PERMISSION_ codes and the track index. Both return to -1 when the request finishes, is
     * declined or is cancelled, and onActivityResult resumes only when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private static boolean firstRun = true;
    /**
     * Track whose info is being looked up. It is set before the progress dialog is shown, read by
     * onPrepareDialog to pick and start the lookup task, and saved as a parcelable so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup gave no info, checked by isNewBadHtml. It is
     * written from a lookup listener; volatile makes that write visible to reads on other threads.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether the
     * playlist is loaded, saved and re-synced through the manager and, with needRefreshAction,
     * whether the refresh entry stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView with both a playlist and a
     * service starts track 0 and clears it; onCreate sets it false.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configChangeRetained;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, null until onCreateOptionsMenu finds it. refreshSpinning records a
     * spinner request made while the entry is missing, so onCreateOptionsMenu can start the
     * spinner once it has the entry; both flags below are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcast;

    /**
     * Playlist shown by the list. It may be a different object from the service's playlist, so
     * isSameAs decides whether this screen's list is the one the service plays.
     */
    private Playlist playlist;
    private CacheStatus cacheStatusListener;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * One toast, created on first use by showToast, whose text is replaced for each new message.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * Colour filters for the control icons and text. applyToolbarTheme replaces both from the
     * toolbar theme or the toolbar swatch; shuffle and repeat icons take inactiveTint for off and
     * activeTint for on.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * True while the track info dialog is meant to be visible; saved across recreation, and the
     * dialog's button and cancel listeners set it false.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach
     * its text and scroll views.
     */
    private View trackInfoView;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested stops onStart from binding a
     * second time while a bind is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the context menu entries and their handlers for the ringtone, notification sound, alarm
     * sound and share actions; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The current cache sync pass. A new cache LOADED broadcast cancels the previous pass before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that checks each playlist track's cache record against the cache files on
     * disk and the playback service's state, then returns whether any record changed so the list
     * is redrawn only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio365086 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true once any record is written; the result is boxed as a Boolean on every
            // return path.
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check and the pass
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass. A track counts as cached only when stream caching is on and
                // its cache file exists, checked through isTrackCached.
                boolean streamCaching = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the playback service bound, the pass also writes the live playing,
                // streaming or paused state of the service's current track; the else branch below
                // does the file checks only.
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so currentMatches stays false for every track of this list.
                    boolean listsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = listsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        // Checked per track, so cancel(true) from a newer pass or onStop ends the
                        // loop early and returns what changed so far.
                        if (isCancelled())
                            return Boolean.valueOf(changed);

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        boolean currentMatches = item.isSameAs(currentItem);

                        // Tracks without a cache record are skipped by the cache checks but can
                        // still get a playing state below.
                        if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A record flagged as cached keeps the flag only if caching is on and
                            // its file exists. Example: caching on but the file was deleted, so
                            // isTrackCached is false, the flag is cleared and changed becomes
                            // true.
                            if (cacheItem.cached) {
                                boolean cachePrefsCorrect = streamCaching && activity.isTrackCached(cacheItem.fileName);
                                if (!cachePrefsCorrect) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // A record in DOWNLOADED state without the flag gets the flag when
                                // its file is there, otherwise its state drops back to NONE;
                                // either way the record changed.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedIsCorrect = streamCaching && activity.isTrackCached(cacheItem.fileName);
                                    if (downloadedIsCorrect)
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed |= true;
                                }
                            }

                            // A QUEUED record is sent to the download queue only when auto
                            // download is on and the track is downloadable and not a live stream.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!listsMatch || !currentMatches) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed |= true;
                                }
                            }
                        }

                        // The service's current track of this list gets STREAMING or PLAYING while
                        // it plays and PAUSED while paused; in any other service state its record
                        // is left as it is.
                        if (listsMatch && currentMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                changed |= true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed |= true;
                            }
                        }
                    }
                } else {
                    // No playback service: the same disk checks as above, without the queue and
                    // playing-state steps.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled())
                            return Boolean.valueOf(changed);

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;

                        if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean cachePrefsCorrect = streamCaching && activity.isTrackCached(cacheItem.fileName);
                                if (!cachePrefsCorrect) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedIsCorrect = streamCaching && activity.isTrackCached(cacheItem.fileName);
                                    if (downloadedIsCorrect)
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground; the whole list is redrawn only when the
            // pass changed a record and was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Turns playback service broadcasts into UI updates. Every broadcast is ignored unless the
     * service's playlist is this screen's playlist, so playback of another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with PlaybackState.valueOf, so it has to be the exact
                // name of one of that enum's constants.
                String stateStr = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        // A new track is starting: title from the service, pause button shown,
                        // blinking stopped, seek bar and current time back to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position again and, while playing,
                        // schedules the one-second progress updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time label;
                        // Playing, Preparing and Stopped stop it again.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    case Stopped:
                        // The seek bar field may have been cleared by onStop, so it is looked up
                        // again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no-track text, so the
                        // no-track text set by refreshPlaybackUi survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so rows show the new playback state; trackList
                // is set in onCreate before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no-track string. While the service is stopped
                // and the title shows something other than no-track, the title is cleared instead,
                // matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                // A service error message takes the title spot; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A loaded cache map redraws the rows from its records, then a fresh sync pass checks them
     * against the files on disk and the service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
            // A previous pass still running is cancelled first; it stops at its next per-track
            // check.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be in place before execute, because doInBackground reads
            // it.
            cacheSyncTask.activity = Audio365086.this;
            cacheSyncTask.execute();
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion from the resource arrays, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            Playlist newPlaylist;

            if ("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or plays the current one, and only then is the new list given to the
                // service below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences first, so the user's shuffle and repeat choice
                // overrides whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio365086_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager; the expanded branch
                    // skips this step because its expand request already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null) blinker.start();
                }
            } else if ("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the track arrays are expanded instead; the
                // result comes back as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio365086_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name for valueOf; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner started for the
                    // expansion.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives a new playlist object to the playback service while keeping the track the service is
     * on. The service's index is reused when it still holds the service's current item; otherwise
     * the item is found in the new list, first by item and then by uri. Example: service on index
     * 4, and its item now sits at 6 in newPlaylist, so indexOf gives 6 and that becomes current.
     * When the service's list is a different list altogether, the method returns without touching
     * the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int id = currentPlaylist.getCurrentIndex();
                    if (id == -1 || !AudioItem.areSame(currentPlaylist.getItem(id), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            id = newPlaylist.indexOf(currentItem);
                            if (id == -1)
                                id = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            id = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(id))
                        newPlaylist.setCurrentIndex(id);
                }
                // The player state is copied so rows drawn from the new object show the service's
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // With no playlist in the service, the new one is handed over directly, skipping the
            // index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private AudioService audioService;
    /**
     * On connect, the service either receives this screen's playlist or lends its own when it
     * already plays the same list, then any pending auto-play request runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist step, so the UI shows the service's state from before any
            // new playlist is handed over.
            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null) blinker.start();

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist,
                // starting from position 0 with auto resume turned off.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays the same list, its object replaces the local
                    // one so both share the current index and state, and the adapter is pointed at
                    // it.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // The requested track starts only when the service is stopped, or paused on
                    // another playlist; if it plays or is paused on this list, playback is left
                    // alone. The request is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connects the cache service, then gives it its working file name and has it preload this
     * screen's cache file; the receiver registered in onStart handles the service's LOADED
     * broadcast.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preload("Audio365086_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered for the ringtone service's result broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Preferences win: when they are available, the stored PLAYLIST_MODE name, SEQUENTIAL by
     * default, is parsed by valueOf, which throws on a name that is not a ShuffleMode constant.
     * The playlist's mode, then the service's, then SEQUENTIAL are used only when preferences are
     * null.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ?
                ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                mode = audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with the REPEAT_MODE key and OFF as default.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = prefs != null ?
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
                mode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A named file holding the shuffle and repeat modes, apart from the activity's getPreferences
     * file that keeps list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when the service's playlist is the same list as this screen's; it decides whether
     * controls act on the service or only on the local list.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }


    /**
     * Shows exactly one of the two buttons: pause when the flag is true and this playlist is in
     * the service, play otherwise. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean updatePausePlay) {
        boolean isPlaying = updatePausePlay && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. Without a service, or
     * when another list plays, everything resets to zero and no-track. When the service is
     * prepared, the bar's max is the duration, a -1 position or duration shows 0:00, and while
     * playing the progress updater is posted one second later. The seek listener is attached again
     * on each call.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when none is shown or it shows
                // no-track, so an error message set by the receiver stays visible.
                if (trackTitleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();

                if (totalTime != -1)
                    setTotalTimeText(TimeFormatter.format(totalTime));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set from code by the updater or the
                    // receiver has fromUser false. When another list plays, the time label follows
                    // the drag but the service is not asked to seek.
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the service's playing state rather than a fixed value, so a
            // prepared but paused track shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds share text for a track: the title, then album, artist and the shoutcast value in
     * parentheses joined by commas, then the uri for remote items, all wrapped in the listening_to
     * string. Example: title Song, artist Band, no album or shoutcast value gives Song (Band). A
     * track with no title falls back to its uri, and a null item gives listening_to with empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // shoutcast holds the item's year field and goes last inside the parentheses.
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;
                        if (hasShoutcast)
                            title += ", " + shoutcast;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast)
                            title += ", " + shoutcast;
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Before the menu exists refreshMenuItem is null, so the request is stored in refreshSpinning
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Clears refreshSpinning in both cases, so a stop before the menu exists also cancels a stored
     * request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Each run of the blinker swaps the current-time label between visible and invisible;
     * blinkVisible holds the visibility the next run applies.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;


    private final Handler uiHandler = new Handler();
    /**
     * Re-posts itself every second while the service plays, moving the seek bar and time label. It
     * stops re-posting when playback stops, when seekBar is null after onStop, or when the service
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Forces the label visible after stopping, so a stop during the hidden phase does not leave
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text views are looked up on first use and kept; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText keeps the last title for the receivers' checks and for onSaveInstanceState, even
     * when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private int lastRotation = -1;

    /**
     * Sets up controls and list, restores saved dialog and status state, then obtains the
     * playlist. When the manager is idle, expandable track arrays are loaded through it and plain
     * arrays are built into a playlist at once. When the manager is busy, only the refresh state
     * is set and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365086_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // trackList is used without null checks in many later methods, so the layout has to
        // provide the recycler view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending lookup marks the info flow as active even when the dialog was not
            // yet showing, which also sets the load max age below to 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        if (!Audio365086_PlaylistManager.isLoading(this)) {
            // Whether the playlist needs the manager is decided from the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365086_track_types, R.array.Audio365086_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is being shown or restored, otherwise
                // 24*60*60*1000, one day in milliseconds, passed through as MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Plain arrays become a playlist at once, using the stored modes and the class
                // name as playlist id, and are shown without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365086/playlist_831901_710560_365086";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio365086_track_files,
                        R.array.Audio365086_track_titles, R.array.Audio365086_track_descriptions,
                        R.array.Audio365086_track_types);
                resourceExpander.expandPolicy = ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Manager still working: on a fresh start the expandable flags are computed here;
            // after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365086_track_types, R.array.Audio365086_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio365086_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume controls are music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no toolbar colour is known yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is captured only while the info dialog
     * shows, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playlist to the adapter, creating the adapter the first time, restores the scroll
     * position saved by savePlaylistState, and runs a pending auto-play or play-first request once
     * a service is there.
     */
    private void refreshPlaylistView() {
        if (trackList == null)
            return;

        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio365086));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row saved on pause or refresh, 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Same start rule as onServiceConnected; the request is consumed even when the service
            // is left playing.
            if (autoPlayTrack >= 0) {
                boolean currentMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentMatchesPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean currentMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentMatchesPlaylist))
                    playTrack(0);
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, no older than maxAge milliseconds; the
     * receiver handles PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.action.LOAD", null, this,
                Audio365086_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365086_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a playlist with title, policy, current modes and id but no tracks, then
     * sends the resource array ids to expand and save. The receiver stops the spinner on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365086_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365086/playlist_831901_710560_365086";
        expander.expandPolicy = ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio365086_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365086_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365086_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365086_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365086_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365086_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index into
     * the activity's preferences. findFirstCompletelyVisibleItemPosition gives -1 when no row is
     * fully visible, which is stored as 0; commit writes at once.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the intent is sent, and
     * only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.action.SAVE", null, this,
                Audio365086_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365086_playlist.json");
        Audio365086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded by its flag or
     * null field, so a second onStart without onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value used by every play intent in this class.
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound)
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // Refresh the playback UI
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and current track are stored here, so refreshPlaylistView can return to
        // them after recreation or a rebuild.
        savePlaylistState();
        configChangeRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the sync pass, unbinds both services, unregisters the receivers and drops the seek bar and
     * title views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio365086_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service when backgrounded
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The dropped views also stop progressUpdater from re-posting, since it needs seekBar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks on, and a repeat mode other than ALL_TRACKS or ONE_TRACK checks off.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();

            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Labels this screen for analytics as the Audio type with the activity title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365086_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls' colour alone; a textColor of -1 makes
     * applyToolbarTheme fall back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * The active tint is the given text colour, or for -1 the toolbar theme's primary text colour.
     * The inactive tint is the theme's secondary text colour derived from it, or equal to the
     * active tint when the theme attribute is missing. Shuffle and repeat start inactive until
     * their update methods run.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeTint = textColor;
            }
        } else {
            activeTint = textColor;
        }

        inactiveTint = activeTint;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its icon when shown, and removed from the
        // menu otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh entry; a spinner request stored before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                found = true;
                break;

            case R.id.share:
                // Share text source, in order: the service's now playing text plus the uri of a
                // remote item while prepared, else the list's current track, else the fallback
                // source name.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    // if we are playing then stream title can be used
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, SourceNames.getName(this, fallbackSourceId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                found = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    found = true;
                }
                break;

            case R.id.refresh:
                // Scroll position and current track are saved first, so the expanded list can
                // return to them.
                savePlaylistState();
                startPlaylistExpand();

                buildEventName();
                getActivityTitleForAnalytics();

                found = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is no playlist or no
                // current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                found = true;
                break;

            default:
                break;
        }

        if (found)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives this playlist to the service and starts its current index, 0 without a playlist.
     * Previous and next go through the service while this list plays; otherwise they only move the
     * local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, then stores it. The service's list
     * is shuffled only when its order differs from the freshly shuffled local one, or there is no
     * local list, so one shared object is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
                currentPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable with the inactive tint; SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the local list through its field, and
     * preferences keep it for later sessions.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat drawable, with only ALL_TRACKS tinted active.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView == null)
            return;

        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled before the activity goes, so its listener finds no pending
     * item.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Coming back from the background re-syncs an expandable playlist with the manager's last
     * status: EXPANDED starts a fresh expansion, SAVED reloads with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio365086_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, as for a row without a valid adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index, then needs the adapter to have a row at the position. The
     * service gets this playlist and a play intent for the index; when it is not bound yet, the
     * same intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem entry = adapter != null ? adapter.getItem(position) : null;

        if (entry == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes the next title update look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, which
     * onContextItemSelected reads back. Track info needs an existing item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Group id picks the action and item id is the track index; an item id of -1 and unknown
     * groups go to the superclass. Groups 1 to 3 check write-settings first, 4 shares, 6 starts
     * the info lookup, 11 to 13 and 19 drive the cache service, and 14 to 18 drive playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int trackNum;

            switch (item.getGroupId()) {
                case 1:
                    trackNum = id;
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // Write-settings already granted: go on to the storage permission
                            // step; otherwise the settings screen is asked for first and
                            // onActivityResult resumes.
                            checkPermissionThenSetRingtone(PERMISSION_SET_RINGTONE, trackNum);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackNum);
                        }
                    }
                    break;

                case 2:
                    trackNum = id;
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(PERMISSION_SET_NOTIFICATION_SOUND, trackNum);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackNum);
                        }
                    }
                    break;

                case 3:
                    trackNum = id;
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(PERMISSION_SET_ALARM_SOUND, trackNum);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, trackNum);
                        }
                    }
                    break;

                case 4:
                    trackNum = id;
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);

                            if (audioItem != null) {
                                String description = buildNowPlayingText(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, SourceNames.getName(this, fallbackSourceId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    trackNum = id;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The lookup itself starts in onPrepareDialog, which showDialog calls
                            // before the progress dialog appears.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    trackNum = id;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // downloadable local track: download it and start playback when done

                            int key = IdGenerator.next();
                            // key and a second IdGenerator value are the request codes of the two
                            // pending intents, so each pending intent stays distinct from others
                            // made here.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix, an optional title and a pending intent that
                            // loads the saved playlist file; it is handed to the cache service
                            // with the download request.
                            Intent startAfterIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                            startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackNum);
                            startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);

                            startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365086_PlaylistManager.getActionPrefix());

                            if (title == null || title.length() == 0)
                                title = "";
                            if (title.length() > 0)
                                startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio365086_PlaylistManager.createLoadIntent(this, "Audio365086_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            startAfterIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent startIntent = PendingIntent.getService(this, key, startAfterIntent, 0);

                            if (startIntent != null) {
                                // With the cache service bound the download goes through its
                                // method; otherwise the same request is sent as a DOWNLOAD intent
                                // with AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, startIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    trackNum = id;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // downloadable local track: queue it for download

                            if (cacheService != null) {
                                // Queued without autoplay; an unbound cache service gets a
                                // DOWNLOAD intent with AUTOPLAY false instead.
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    trackNum = id;
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    trackNum = id;
                    playTrack(trackNum);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    trackNum = id;
                    // Pause, and stop below, act only when this list is in the service and the
                    // track is its current one.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    trackNum = id;

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    trackNum = id;

                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the service's current track playback also seeks to 0; for other
                        // tracks only the stored progress is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(trackNum), 0);

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackNum), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    trackNum = id;
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds and shows a confirmation dialog; the callers' listeners switch on the button id and
     * clear the pending request on anything but the positive button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).a().show();
    }

    /**
     * Stores the pending request, then on confirmation opens the system write-settings page for
     * this package; onActivityResult resumes with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNum) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * With storage write permission granted, sets the sound at once and clears the pending
     * request. Otherwise asks for it, with a rationale dialog first when the platform says one
     * should be shown; the request code doubles as the sound kind in onRequestPermissionsResult.
     */
    private void checkPermissionThenSetRingtone(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio365086.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // requestCode identifies the request in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type; an unknown code does nothing.
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Uses the track index stored when the request started. Denied or empty results set nothing,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the settings page resumes the request only when writing is now allowed
        // and both pending values are set.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkPermissionThenSetRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and
     * telephony for ringtones, with a toast for each failure; then the service gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // ringtones cannot be set on devices without telephony
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        serviceIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", type);

        startService(serviceIntent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for any uri other than the last stream whose lookup gave nothing, so that stream is not
     * queried again at once; a null uri is not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's cache path exists.
     */
    private boolean isTrackCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Localised name for the three RingtoneManager types used here; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * With stream info, the title gets the current song after a blank line and the shoutcast text
     * lists status, listeners, peak, max and bitrate one per line; without info only the item
     * title is used. Artist, album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title Radio and song Tune give Radio, a blank line, then Tune; an
            // empty song title leaves Radio alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state, then posts the dialog change to the main-thread handler, so it runs
     * on the main thread whatever thread the listener was called on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialogs are created once by the managed dialog API and filled in onPrepareDialog;
     * removeDialog drops one so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title)
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .a();

                return dialog;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item, so a later prepare does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Info dialog: each optional section, with its heading and divider, shows only when its text
     * is non-empty, and the scroll offset is applied after the text is set. Progress dialog: the
     * lookup starts here, on each prepare, choosing stream status, asset tags or url tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out and the
                                // content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when it is not the last stream that gave
                        // nothing; that stream gets the dialog with empty info right away.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 shoutcastInfo) {
                                    // A stream whose status page told nothing is recorded, so it is not
                                    // asked again at every lookup.
                                    if (shoutcastInfo == null || shoutcastInfo == TrackInfo2.empty())
                                        lastBadHtml = item.uri;
                                    // An empty or missing result still opens the dialog, showing
                                    // only the item title and description.
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                // A file lookup gives the file's tags, which fill the dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                // An empty tag title falls back to the playlist title; the tag
                                // values fill the artist, album and year sections directly.
                                trackInfoTitle = title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when one is set. Example: folder tracks and uri a.mp3
                        // open tracks/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A failed open drops the lookup and removes the progress dialog
                                // on the main thread, with no info dialog.
                                e.printStackTrace();

                                // could not open the asset file descriptor
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                            }
                        } else {
                            // Other tracks are looked up by their uri.
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }
}
