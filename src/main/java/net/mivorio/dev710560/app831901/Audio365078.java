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

import net.mivorio.dev710560.app831901.Playlist.RepeatMode;
import net.mivorio.dev710560.app831901.Playlist.ShuffleMode;

/**
 * Registers itself as the click listener for its own player controls, and refreshAdapter passes it
 * to PlaylistAdapter as both the row click and the row context menu listener, so all user actions
 * arrive at this one object.
 */
public class Audio365078 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Taken from onToolbarSwatchReady whenever that callback reports a background color other than
     * -1, and painted onto the player control panel.
     */
    private int toolbarColor;

    /**
     * Set to true when a non-configuration instance is retained and set back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu, or null before the menu exists or when the menu drops
     * refresh; startRefreshAnimation checks it before acting.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved in the Bundle under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives recreation through the Bundle.
     */
    private boolean needRefreshAction;

    /**
     * True when the track type and file arrays describe a playlist that the playlist manager must
     * load or expand, which also turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are present;
     * refreshAdapter and onServiceConnected clear it after acting so it fires once.
     */
    private boolean playFirstPending;

    // "Track info" related stuff START
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null means a lookup is in progress, and it is
     * saved under GettingTrackInfo so a recreated screen can run the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup task; onDestroy and the progress dialog's cancel listener cancel it,
     * and the listeners set it to null once their result is handled.
     */
    TrackInfoTask pendingTask;
    /**
     * The uri of the last live stream whose Shoutcast lookup gave no usable info; isNewHtml
     * compares against it so that stream is not looked up again, and it survives recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of the track info dialog, made in onCreateDialog and read by
     * onPrepareDialog to fill its fields and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    // "Track info" related stuff END

    private Playlist playlist;
    /**
     * Set in onServiceConnected and set to null in onDestroy; it stays null until the first
     * connection, so every use in this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync pass is kept: a new cache LOADED broadcast cancels the previous task, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStatus cacheStatus;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts within this app process only; onStart registers all four receivers with it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; comparisons
     * with the no_track string decide whether state broadcasts may overwrite or clear the title,
     * and it is saved in the Bundle.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Stays -1 here; it is passed to SourceNames.getName to build the fallback share text when no
     * track text is available.
     */
    int sourceId = -1;
    /**
     * The set-as request waiting on a permission: pendingType is one of the request-code constants
     * below and pendingIndex the track index, and -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Starting tints for controls; applyToolbarColors replaces both from the toolbar theme or from
     * an override color during onCreate.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived, so onStart does
     * not bind a second time; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * These flags are fixed here: the ringtone, notification and alarm entries are neither added
     * to the track menu nor acted on in onContextItemSelected, while the share entry and the share
     * action button are.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker runnable on each tick to alternate the elapsed time between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; dialog
     * removal and showing go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * refreshAdapter or onServiceConnected first has both playlist and service plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter. Later calls reuse it so the RecyclerView keeps its
        // view state.
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        // Only a playlist with no current track takes the stored index, and only when that index
        // is valid; for example a stored 3 in a 10-track list becomes current, while a stored -1
        // or 12 is ignored.
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        // setPlaylist on the existing adapter keeps the RecyclerView's scroll and view state that
        // a new adapter would reset.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // listIndex is the first fully visible row written by savePrefs, 0 when nothing
                // was saved yet.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto-play and play-first requests need both the playlist and the bound service, so
        // before the service connects they wait for onServiceConnected instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistMatch = playlist.isSameAs(servicePlaylist);

                // The && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service that is playing, or paused
                // on this same playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistMatch) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not a track was started, so the next playlist broadcast,
                // which calls this method again, does not restart playback.
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistMatch = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistMatch) {
                    playTrack(0);
                }

                playFirstPending = false;
            }
        }
    }

    /**
     * Starts the playlist manager to read the saved JSON playlist file; the answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * maxAgeMillis travels as the MAX_AGE_MILLISECS extra (0 or 86400000, one day, in this class).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intentPlaylistAPI = new Intent("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.action.LOAD",
                null, this, Audio365078_PlaylistManager.class);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365078_playlist.json");
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intentPlaylistAPI);
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not through the
     * intent, so it has to be set before startService; a PLAYLIST_SAVED broadcast follows, which
     * the receiver takes without acting.
     */
    private void savePlaylist() {
        Intent intentPlaylistAPI = new Intent("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.action.SAVE",
                null, this, Audio365078_PlaylistManager.class);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365078_playlist.json");
        Audio365078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentPlaylistAPI);
    }

    // Carries the service's current track and player state over to a newly received playlist
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service there is nothing to merge with, and the new playlist is only shown by
        // the caller.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds a list equal to the activity's current one, the
                // index step is skipped and only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service plays some other playlist, so the method returns without copying
                    // state or handing the new list to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the playing item is searched in the
                    // new list, first as the same item and then by uri, e.g. a track at index 4 in
                    // the old list and index 2 in the new one ends up as index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from no current item or no match, leaves the new playlist's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets savePrefs and the rows show the list
                // as playing, paused or stopped like the service.
                newPlaylist.playerState = audioService.getState();
            }

            // The service now plays from the new list object, and startPosition 0 makes later
            // starts begin at the track start.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown one
     * and is merged with the service, a failed load falls back to expansion, and an expansion
     * error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the field is replaced, because it compares the service's list
                // with the old playlist: true when the service has no list or is on this screen's
                // list.
                boolean canResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read from preferences before the swap so the received list takes the
                // modes the user picked, not the ones stored in the saved file.
                Playlist.RepeatMode priorFolderRepeat = getRepeatMode();
                Playlist.ShuffleMode priorFolderShuffle = getShuffleMode();

                // The manager hands over its result through the same static slot that savePlaylist
                // and expandPlaylist fill; null means nothing to apply.
                Playlist receivedPlaylist = Audio365078_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = priorFolderRepeat;
                    playlist.shuffleMode = priorFolderShuffle;

                    mergePlaylist(playlist);

                    // Redraws the rows, restores the saved scroll position and runs any pending
                    // auto-play for the new list.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Also gives the service the new list when mergePlaylist returned early, which
                    // happens when the service list is not the same as the new one.
                    if (canResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service makes the elapsed time blink, matching what the Paused
                    // state broadcast does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays by the manager.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the controls are
                // not refreshed.
                boolean canResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode priorFolderRepeat = getRepeatMode();
                Playlist.ShuffleMode priorFolderShuffle = getShuffleMode();

                Playlist receivedPlaylist = Audio365078_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = priorFolderRepeat;
                    playlist.shuffleMode = priorFolderShuffle;

                    mergePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (canResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the animation started by expandPlaylist even when no playlist came with the
                // broadcast.
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    // Only a failed expansion needs handling, because only expansion runs the
                    // refresh animation.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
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
        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is set in onCreate, which always runs before onStart registers this
            // receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling the earlier pass keeps two background passes from writing cache records
            // at the same time; its loop checks isCancelled on each item.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity has to be set before execute, since doInBackground reads all its state
            // through this field.
            cacheSyncTask.activity = Audio365078.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Mirrors the service's playback into the player panel and the rows, but only for this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped, so a service playing another
            // screen's list does not change this panel.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String serviceStateName = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // A missing STATE extra passes null to valueOf, which throws, as does a name that
                // is no PlaybackState constant.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(serviceStateName);

                switch (serviceState) {
                    // A new track is loading: show its title and the pause button, keep the time
                    // steady and start the bar and time at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker so the elapsed time
                        // flashes.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped rewinds the bar and shows the play button; startBlink stops any
                        // flashing and leaves the time visible.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();

                        // Clears the title only when it shows something other than the no_track
                        // text, so no_track stays on screen.
                        if (statusText != null && !statusText.equals(Audio365078.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playing state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the bar's maximum, which updateControls
                    // sets from getDuration.
                    int position = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and the title shows something else, keeping the panel empty after a
                // stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState serviceState = audioService.getState();

                    if (serviceState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio365078.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                // The service's error message takes the title's place; an ERROR broadcast without
                // a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private void resetSeekBar() {
        // onStop sets seekBar to null, so the view is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSameAs, not object identity, so a list rebuilt from the same source
        // still counts as the one the service is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The three storage codes double as the set-as type kept in pendingType and as the request
     * code for the permission request, so onRequestPermissionsResult knows which sound to set.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) writing system settings needs no runtime grant, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)  {
                    setAsWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a set-as request: with storage permission granted the sound is set at once,
     * otherwise permission is requested with the type as request code and
     * onRequestPermissionsResult finishes the work using pendingIndex.
     */
    private void setAsWithPermission(int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation
            // and the request is made only on the positive button; any other button or a cancel
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio365078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any type other than the three storage codes sets nothing, but still clears the
            // pending request below.
            switch (type) {
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * First step of a set-as request on devices where system settings are not yet writable: after
     * a prompt the positive button opens the system screen for this package, and onActivityResult
     * continues with the storage permission step.
     */
    private void setAsWithSettingsPermission(int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));

                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Builds and shows a prompt with the message; the single click listener tells buttons apart by
     * its which argument, so a negative or any other button clears the pending request, and the
     * cancel listener covers a back-button dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(onPositive)
                .b(onPositive)
                .setOnCancelListener(onCancel)
                .a()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Runs the checks in order, external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone for the ringtone type, then asks SetRingtoneService to do the work; each
     * failed check shows a long toast instead.
     */
    private void setRingtone(int index, int type) {
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isSDPresent) {
            if (playlist != null) {
                AudioItem ai = null;

                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }

                if (ai != null) {
                    if (!ai.type.isLiveStream()) {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type needs a phone.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist's folder and the RingtoneManager type travel
                            // as extras; the service answers with RINGTONE_SET or ERROR
                            // broadcasts.
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSetAsLabel(int type) {
        int idRes;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idRes = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                idRes = R.string.alarm_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(idRes);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int trackId) {
        // Negative ids, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (trackId < 0) {
            return;
        }

        playTrack(trackId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);

                    if (ai != null) {
                        ai.type.isLiveStream();
                        // The progress dialog is shown first; onPrepareDialog reads trackInfoItem
                        // and starts the matching lookup.
                        trackInfoItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            case 11: // play from audio cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);

                    if (ai != null && ai.isDownloadable()) {
                        AudioSource as = ai.type;

                        if (!as.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents apart, since PendingIntents that differ only in
                            // extras and share a request code would be treated as the same one.
                            int requestId = IdGenerator.next();
                            boolean error = true;
                            String title = ai.title;
                            Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365078_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);
                            }

                            // The cache service receives both the play intent and a PendingIntent
                            // that reloads this screen's playlist file, so it can fire them after
                            // the download ends.
                            Intent loadIntent = Audio365078_PlaylistManager.createLoadIntent(this, "Audio365078_playlist.json");
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is sent as a DOWNLOAD intent that starts
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true, autoPlayIntent);
                                    error = false;
                                } else {
                                    Intent serviceIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", ai.uri);
                                    serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                    error = false;
                                }
                            }

                            // The error toast appears only when getService returned no
                            // PendingIntent.
                            if (error) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }

                break;
            case 12: // download to audio cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);

                    if (ai != null && ai.isDownloadable()) {
                        AudioSource as = ai.type;

                        if (!as.isLiveStream()) {
                            // Queues a plain download without autoplay, directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(ai.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", ai.uri);
                                serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }

                break;
            case 13: // cancel cache download
                // Cancelling needs the bound service; with no binding the tap does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(id);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }

                break;
            case 14: // play playlist
            case 15: // play
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case 16: // resume
                // Acts only when the service is on this playlist and the tapped row is its current
                // track; autoResume is switched off before the pause action is sent.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    Intent playIntent;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    Intent playIntent;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                break;
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean update = false;

                    // For the track the service is on, playback also seeks to 0; for any other
                    // track only the stored cache progress is reset, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        update = true;
                    }

                    // Rows show saved progress, so they are redrawn only when something was reset.
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19: // delete from audio cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);

                    if (ai != null) {
                        // Deletes through the bound service, or with a DELETE intent that starts
                        // it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(ai.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", ai.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            case 4: // share
                if (showShareMenu) {
                    Intent shareIntent = null;
                    String nowListeningText;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            // buildNowPlayingText always wraps its result in the listening_to
                            // text; the source name fallback below covers an empty result.
                            nowListeningText = buildNowPlayingText(audioItem);

                            if (nowListeningText.length() == 0) {
                                nowListeningText = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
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

                break;
            case 2: // notification sound
                if (showNotificationMenu) {
                    // With settings writable the request goes straight to the storage permission
                    // step, otherwise through the write-settings prompt first; the ringtone and
                    // alarm cases below work the same way.
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    } else {
                        setAsWithSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                }

                break;
            case 3: // alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    } else {
                        setAsWithSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    }
                }

                break;
            case 1: // ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    } else {
                        setAsWithSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when a check inside made it do
        // nothing.
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // counts as no phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns a preferences file under a fixed name, where shuffle and repeat modes are kept; list
     * position, current track and player state go to the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = null;

        String id = "net.mivorio.dev710560.app831901.AudioActivity";
        result = getSharedPreferences(id, MODE_PRIVATE);

        return result;
    }

    /**
     * The stored name decides the mode and valueOf throws for an unknown name; the fallback chain
     * of playlist, service, then SEQUENTIAL is reached only when no preferences object is
     * returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(shuffle);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Works like getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeat);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row (-1 when none is fully visible, stored as 0), the
     * playlist's player state and current track; commit writes at once so refreshAdapter can read
     * them back.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    // Without a playlist only the list position is saved, leaving the previous
                    // track and state in place.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play action, so playing from
                    // the panel moves it off any other list; the current index is sent as it is,
                    // -1 included.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // The service is on this list, so it moves to the other track and playback
                    // follows.
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        // The service is not on this list, so only the highlighted row moves and
                        // nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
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

    private void showToast(String message) {
        // Empty or null messages show nothing; the same Toast is reused and its text replaced.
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
     * OFF uses the plain icon in the dimmer secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color; a missing view leaves it unchanged.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is shown; SEQUENTIAL and any other
     * value set the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365078_activity_title);

        boolean trackInfoWhenPaused = false;

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it instead of taking
            // the stub's inflated id.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was running, which onCreate treats like a showing dialog
            // when picking the playlist's max age.
            trackInfoWhenPaused = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play setup
        Intent intent = getIntent();
        if (intent != null) {
            // Read once here; the auto-play runs when both playlist and service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is already loading or expanding, a second request is not started; its
        // result arrives later by broadcast.
        if (!Audio365078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365078_track_types, R.array.Audio365078_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh action
                needRefreshAction = true;
                // A max age of 0 is used when track-info state was restored, otherwise 86400000 ms
                // (one day).
                long expirationMillis = showingTrackInfo || trackInfoWhenPaused ? 0 : 86400000;
                loadPlaylist(expirationMillis);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the stored modes and this class name as its id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365078/playlist_831901_710560_365078";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio365078_track_files,
                        R.array.Audio365078_track_titles,
                        R.array.Audio365078_track_descriptions,
                        R.array.Audio365078_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                this.playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // On a first start while the manager is busy the flags are recomputed from the arrays;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365078_track_types, R.array.Audio365078_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh animation follows a running expansion; if the menu is not there yet,
            // refreshProgress keeps the request.
            if (Audio365078_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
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
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio365078_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intentPlaylistAPI = new Intent("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio365078_PlaylistManager.class);
        // This seed playlist carries only title, policy, modes and id, with no tracks added here;
        // the manager fills in the tracks from the array resource ids passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365078/playlist_831901_710560_365078";

        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before startService, since the manager takes the seed from this static slot.
        Audio365078_PlaylistManager.setCurrentPlaylist(expander.build());
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365078_track_files);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365078_track_titles);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365078_track_descriptions);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365078_track_types);
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365078_playlist.json");
        intentPlaylistAPI.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentPlaylistAPI);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio365078.parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // List position and current track are saved before the rebuild so refreshAdapter can
            // restore them once PLAYLIST_EXPANDED arrives.
            savePrefs();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes from the menu need a playlist; without one the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }

            result = true;
        } else if (id == R.id.share) {
            String nowListeningText = "";

            // A prepared service gives the text: "listening to" with its now-playing title unless
            // that is empty or no_track, followed by the uri for remote items.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();

                if (title != null) {
                    if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowListeningText = getString(R.string.listening_to, title);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (nowListeningText.length() > 0) {
                            nowListeningText += " ";
                        }

                        nowListeningText += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowListeningText = buildNowPlayingText(audioItem);
            }

            if (nowListeningText.length() == 0) {
                nowListeningText = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);

            startActivity(shareIntent);

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * When the menu item is not there yet, the request is kept in refreshProgress and
     * onCreateOptionsMenu runs it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start is not replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }

        refreshProgress = false;
    }

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem ai = playlist.getItem(id);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (showRingtoneMenu && hasPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs on a worker thread to bring each tracked row's cache record in line with the files on
     * disk, the caching preferences and the player, and redraws the rows on the main thread if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio365078 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean intent_autocache = CachePrefs.isCacheEnabled();
                boolean intent_autoqueue = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // songOnPlayer is the empty item when the service is on another list, so no
                    // row counts as the one playing.
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem songOnPlayer = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel from onStop or a newer
                    // LOADED broadcast stops the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            CacheItem cacheItem;
                            String uri = item.uri;
                            boolean isSongOnPlayer = item.isSameAs(songOnPlayer);

                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag survives only while caching is enabled and the
                                // file exists; e.g. a record marked cached whose file was deleted
                                // loses the flag and makes the pass report a change.
                                if (cacheItem.cached) {
                                    boolean success = intent_autocache && activity.isCached(cacheItem.fileName);

                                    if (!success) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success = intent_autocache && activity.isCached(cacheItem.fileName);

                                    if (success) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // queued with the service again.
                                if (intent_autoqueue && itemState == CacheItem.CacheState.QUEUED) {
                                    AudioSource source = item.type;
                                    if (item.isDownloadable() && !source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!match || !isSongOnPlayer) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current row gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state the row is left alone.
                            if (match && isSongOnPlayer) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; rows that need no update
                    // continue without setting changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean success = intent_autocache && activity.isCached(cacheItem.fileName);

                                    if (success) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success = intent_autocache && activity.isCached(cacheItem.fileName);

                                    if (success) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never redraws, even if it changed records before stopping.
            if (isCancelled()) {
                return;
            }

            Boolean syncResult = (Boolean) result;

            // Only a pass that changed something redraws the rows.
            if (syncResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                shuffleItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;
                    default:
                        break;
                }

                repeatItem = repeatMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it so
     * getRepeatMode returns it; a null message, as from the menu, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's list; the service's list is shuffled as well
     * unless hasSameOrder says it already has the activity list's order, which keeps a list the
     * two share from being shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Update the activity's own playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist held by the service
        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }


        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Formats "title (artist, album, year)" leaving out empty parts, e.g. an empty artist, album
     * "Live" and year "1999" give "Song (Live, 1999)"; remote items add a space and their uri, an
     * item without a title uses its uri alone, and the result is always wrapped in the
     * listening_to text.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String result = "";

        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                String title = ai.title;
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                StringBuilder metadataBuilder = new StringBuilder();

                if (showArtist || showAlbum || showYear) {
                    metadataBuilder.append(title);
                    metadataBuilder.append(" (");
                    if (showArtist) {
                        metadataBuilder.append(artist);

                        if (showAlbum) {
                            metadataBuilder.append(", ");
                            metadataBuilder.append(album);
                        }
                        if (showYear) {
                            metadataBuilder.append(", ");
                            metadataBuilder.append(year);
                        }
                    } else {
                        if (showAlbum) {
                            metadataBuilder.append(album);

                            if (showYear) {
                                metadataBuilder.append(", ");
                                metadataBuilder.append(year);
                            }
                        } else {
                            if (showYear) {
                                metadataBuilder.append(year);
                            }
                        }
                    }
                    metadataBuilder.append(")");
                } else {
                    metadataBuilder.append(title);
                }

                result = metadataBuilder.toString();

                if (ai.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += ai.uri;
                }
            } else {
                if (ai.uri != null && ai.uri.length() > 0) {
                    result = ai.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title)
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A cancel stops the lookup and removes the dialog, so the next showDialog
                    // builds it fresh and onPrepareDialog starts a new lookup.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(Audio365078.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return result;
            default:
                return super.onCreateDialog(id);
        }
    }

    // "Track info" related stuff START
    private void showTrackInfo(final AudioItem ai, final TrackInfo2 ti) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio365078.DIALOG_GETTING_TRACK_INFO);

                    buildTrackInfo(ai, ti);
                    // A new info dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio365078.DIALOG_TRACK_INFO);
                    isNewHtml(ai.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from the item and, for a stream with stats, from the Shoutcast
     * info: the title gets the current song after a blank line, e.g. "Station", blank line,
     * "Song", and a five-line block shows status, listeners, peak, maximum and bitrate.
     */
    private void buildTrackInfo(AudioItem ai, TrackInfo2 ti) {
        String separator = System.getProperty("line.separator");
        String shoutcastInfo ="";

        if (ti != null && ti != TrackInfo2.empty()) {
            String shoutcast = ti.getSongTitle();

            if (shoutcast.length () > 0) {
                trackInfoTitle = ai.title + separator + separator + ti.getSongTitle();
            } else {
                trackInfoTitle = ai.title;
            }

            StringBuilder shoutcastBuilder = new StringBuilder();
            // A status other than 0 reads as online.
            shoutcastBuilder.append(getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners)).append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, ti.peakListeners)).append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, ti.maxListeners)).append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, ti.bitrate));

            shoutcastInfo = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = ai.title;
        }

        trackInfoShoutcast = shoutcastInfo;

        // Streams carry no tags, so artist, album and year are cleared and onPrepareDialog hides
        // their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * True for a non-null uri that is not the last stream whose lookup came back empty, which is
     * how onPrepareDialog decides whether to query Shoutcast again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a url or file path to its cache location and reports whether that file exists; it is
     * false when the cache service is not bound or the path is empty, and CacheSyncTask calls it
     * from its worker thread.
     */
    private boolean isCached(String urlOrFilePath) {
        boolean result = false;

        if (audioCacheService != null) {
            if (urlOrFilePath != null && urlOrFilePath.length() > 0) {
                String localPath = audioCacheService.getCachePath(urlOrFilePath);
                File checkFile = new File(localPath);
                result = checkFile.exists();
            }
        }

        return result;
    }
    // "Track info" related stuff END

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title text.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artsitText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artsitText != null) {
                                artsitText.setText(trackInfoArtist);
                                artsitText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artsitText != null) {
                                artsitText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // text's height is known and the offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem ai = trackInfoItem;

                if (ai != null) {
                    AudioSource as = ai.type;

                    // Live streams are looked up through Shoutcast, unless the uri is the last one
                    // that gave nothing, in which case the dialog opens with no stream stats.
                    if (as.isLiveStream()) {
                        boolean newHtml = isNewHtml(ai.uri);

                        if (newHtml) {
                            trackInfoItem = ai;
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 ti) {
                                    // A missing or empty result records the uri so the next
                                    // request for that stream skips the lookup.
                                    if (ti == null || ti == TrackInfo2.empty()) {
                                        lastBadHtml = ai.uri;
                                    }

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingTask = null;

                                    showTrackInfo(ai, ti);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
                            pendingTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = ai;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                // A file lookup gives the file's tags, which fill the dialog.
                                pendingTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // An empty tag title falls back to the item's title; the Shoutcast
                                // field is cleared and the description comes from the playlist
                                // item.
                                trackInfoTitle = title.length() > 0 ? title : ai.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = ai.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            pendingTask = task;

                            try {
                                String playPath = ai.uri;
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set and the playlist is loaded.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    playPath = audioFolder + "/" + playPath;
                                }

                                // openFd throws IOException for a missing asset; the catch then
                                // drops the pending state and removes the progress dialog through
                                // handler.
                                task.execute(getAssets().openFd(playPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are read from their uri.
                            UrlInfoTask task = new UrlInfoTask(infoListener);
                            pendingTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // through handler instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops any flashing and leaves the elapsed time steadily visible; it does nothing until
     * timeCurrentView has been looked up.
     */
    private void startBlink() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();

                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the elapsed time between visible and invisible; it is started when the
     * player pauses and stopped by startBlink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 takes the primary color from the toolbar theme, any other value uses that color; the
     * secondary color is then derived from the theme with the primary as base, and both are
     * applied to the panel's buttons, labels and indicators.
     */
    private void applyToolbarColors(int overrideColor) {
        if (overrideColor == -1) {
            int toolbarAttrId = R.attr.toolbar_theme;
            int toolbarResId = ThemeUtils.getAttrResourceId(this, toolbarAttrId);

            if (toolbarResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarResId);
                primaryIconColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            primaryIconColor = overrideColor;
        }


        // Without a toolbar theme attribute the secondary color equals the primary.
        secondaryIconColor = primaryIconColor;

        int toolbarAttrId = R.attr.toolbar_theme;
        int toolbarResId = ThemeUtils.getAttrResourceId(this, toolbarAttrId);

        if (toolbarResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarResId);
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryIconColor);
        }

        // Apply to player UI controls
        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackName = (TextView)findViewById(R.id.track_title);

        if (trackName != null) {
            trackName.setTextColor(primaryIconColor);
        }

        TextView currentTimePlayed = (TextView)findViewById(R.id.time_current);

        if (currentTimePlayed != null) {
            currentTimePlayed.setTextColor(primaryIconColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimePlayed = (TextView)findViewById(R.id.time_total);

        if (totalTimePlayed != null) {
            totalTimePlayed.setTextColor(primaryIconColor);
        }
    }

    /**
     * The pause button is shown only when asked for and the service is on this playlist; exactly
     * one of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout playerPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (playerPanel != null) {
                playerPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first connection has not arrived.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop sets the
        // fields back to null, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Run here as well as on connect, so before the service connects the panel shows no track.
        updateControls();
    }

    /**
     * On connect the service reference is stored and the panel refreshed; then either the activity
     * adopts the service's non-empty matching list, so both work on one object, or it hands its
     * own list to a service that has none or a different one, and finally runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            audioService = (AudioService) ((ServiceBinder)serviceObject).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A service paused on this list makes the elapsed time blink, as the Paused broadcast
            // does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object keeps current index, order and state in
                        // step with playback instead of keeping two copies.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isShuffleOrRepeatDummy());

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The service has no playlist yet, so hand it the activity's playlist
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // Same condition as in refreshAdapter: start when stopped, or when paused on a
                    // list that is not this one.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);

                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean isShuffleOrRepeatDummy() {
        return false;
    }

    /**
     * On connect both cache file names are handed to the service and this screen's cache file is
     * preloaded; the service's LOADED broadcast is what starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            ServiceBinder sbinder = (ServiceBinder) serviceObject;
            audioCacheService = (AudioCacheService) sbinder.serviceRef.get();
            cacheBound = true;
            // Both cache filenames are set on connect.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preload("Audio365078_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Looks up the bar again and, when the service is on this playlist, enables it, fills
     * duration, position and times from a prepared service, schedules progressUpdater while
     * playing and installs the seek listener; otherwise it resets the panel to no track.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean match = audioService != null && isPlayingCurrentPlaylist();

            if (match) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no text, or the
                    // no_track text, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio365078.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    String formattedTime = "";
                    // A position or duration of -1 from the service shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        formattedTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }

                    setCurrentTime(formattedTime);

                    int timeRemaining = audioService.getDuration();
                    formattedTime = "";
                    if (timeRemaining != -1) {
                        formattedTime = TimeFormatter.format(timeRemaining);
                    } else {
                        formattedTime = "0:00";
                    }

                    setTotalTime(formattedTime);

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater moves the bar once a second from here on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(formattedTime);
        }
    }

    /**
     * Moves the bar and elapsed time to the service's position and posts itself again after 1000
     * ms while playing; the chain ends once the service stops playing or onStop sets seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    String formattedTime = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        formattedTime = "0:00";
                    }

                    setCurrentTime(formattedTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // Kept even when the view is not found, so the text is still saved and compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track current, then hands the playlist to the service and sends play for that
     * index; an index the adapter returns no item for, or a missing service, does nothing beyond
     * the new current index.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackSelected = playlistAdapter != null ? playlistAdapter.getItem(id) : null;

        if (trackSelected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", id);
                startService(playIntent);

                // Clear any cached UI
                trackTitleView = null;

                // When the connection was lost the play intent is also used to bind again;
                // otherwise the panel is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio365078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
}
