/*
 * Drives a screen that lists one playlist of audio tracks, plays them through a bound AudioService
 * and shows the cache and download state kept by a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks Audio365068_PlaylistManager to load or expand
 * it, and the manager's broadcasts, caught by PlaylistManagerReceiver, install the result and
 * reconcile it with whatever the player already holds. onStart binds both services and registers
 * four local receivers, and onStop undoes the bindings and registrations. Row taps, context-menu
 * choices and control buttons mostly become service intents. The pending sound request and the
 * track-info fields carry state across permission prompts, the system settings screen, background
 * lookups and recreation.
 */
package net.mivorio.dev710560.app831901;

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
import android.text.format.DateUtils;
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

/**
 * This activity is handed to PlaylistAdapter in refreshList, so row taps arrive in onTrackClick
 * and row context menus are built in onCreateTrackMenu; the control buttons wired in onCreate
 * report to onClick.
 */
public class Audio365068 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Lower-cases the fixed word and adds a suffix, so the result is always "audio_event"; the
     * play and menu handlers call it next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365068_activity_title);
    }
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG is the spinner shown while a lookup runs, TRACK_INFO_DIALOG shows
     * the result and GET_ERROR_TRACK_INFO_DIALOG reports a failed lookup. Some share values with
     * the menu group ids below, which does not matter because dialog ids and menu groups are
     * separate number spaces.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The three sound targets serve twice: as context-menu group ids and as permission request
     * codes, so onRequestPermissionsResult can tell from the code alone which RingtoneManager type
     * to set. A superclass permission request using the same code would be handled here instead of
     * reaching the superclass.
     */
    private static final int RINGTONE_USE_SOUND = 1;
    private static final int NOTIFICATION_USE_SOUND = 2;
    private static final int ALARM_USE_SOUND = 3;
    /**
     * Group id for the share entry; onContextItemSelected turns it into a plain-text ACTION_SEND
     * built from describeTrack.
     */
    private static final int SHARE_MENU = 4;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int INTENT_REQUEST_SET_SOUND = 50;
    /**
     * Group ids read back in onContextItemSelected. In every menu entry the group id is the action
     * and the item id is the row index.
     */
    private static final int PLAY_CACHED_MENU = 11;
    private static final int ENQUEUE_DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int TRACK_INFO_MENU = 6;
    private static final int PLAY_MENU = 14;
    private static final int PLAY_NOW_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int PLAY_FROM_START_MENU = 18;
    private static final int DELETE_CACHED_MENU = 19;
    private static final int GET_ERROR_TRACK_INFO_DIALOG = 4;
    /**
     * Passed to SourceNames.getName when share text would otherwise be empty; this class never
     * reassigns it, so the lookup always uses -1.
     */
    int sourceId = -1;
    /**
     * A sound request in flight: the target constant and the row index, both -1 when none. They
     * survive the rationale dialog, the permission prompt and the write-settings screen. The paths
     * that finish or abandon a request reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast, after which only its text is replaced, so successive
     * messages go through one Toast object.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced by applyToolbarTheme, which
     * onCreate calls last and onToolbarSwatchReady calls again. The active colour tints the
     * transport controls and the times; the inactive colour tints the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or unbind.
     * bindRequested stops onStart from issuing a second bindService while one is outstanding;
     * onStop clears both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These gates decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. With the values set here only the info and share entries appear; the ringtone
     * entry would additionally need a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action pinned in the options menu; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInOptions = true;
    /**
     * Blink phase: the blinker runnable shows the elapsed time when this is true, hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run there; it is used to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding. The connection callback is where the activity and the service settle on one
     * playlist object, and where a requested auto-play finally runs, since until then playTrack
     * has no service to send to.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // audioService can be null here; every use below checks for it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A track of this playlist left paused blinks the elapsed time, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists. If the service already holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance, so both sides share the
            // current index and state, and the adapter is repointed at it. If the service holds
            // nothing or an empty list, it is handed ours. A different non-empty playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play fires only when the service is stopped, or paused on a different
                // playlist; a paused track of this same playlist is left for the user to resume.
                // Example: launched with AutoPlayTrack 2 while a track of this list is paused,
                // nothing plays, yet both auto-play requests are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the saved preferences rather than the service, since
            // getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last reference, so code guarded
            // only by audioService != null can still reach it until onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Cache binding; the connected service is stored for direct calls from the menu handlers, the
     * sync pass and isCached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preload("Audio365068_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheStatus is dropped together with the binding.
            cacheStatus = null;
        }
    };
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
     * registers only the null ones, and onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync pass is tracked; a new LOADED broadcast cancels the previous one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by applyTrackInfo for streams or by the file-lookup
     * callback, read by onPrepareDialog and round-tripped through the saved-instance bundle so the
     * dialog survives recreation. trackInfoScrollY is the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up, set just before the spinner shows and cleared when a
     * lookup ends. It is saved across recreation, where a non-null value makes onCreate load the
     * playlist with a max age of 0 instead of one day.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup, cancelled by the spinner's cancel and by onDestroy, and cleared whenever a
     * lookup finishes.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose lookup came back empty; isNewHtml compares against it so that
     * stream skips the network lookup next time. It is volatile, so a write from a lookup callback
     * is seen by later reads on any thread.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track arrays describe a playlist the manager must expand; only then do the
     * refresh action, the load and expand cycles in onRestart and the save in onStop apply.
     */
    private boolean playlistExpandable;
    /**
     * Request to start index 0 once a playlist and a service are both present; it is consumed like
     * autoPlayTrack.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the system asks for a non-configuration instance, which happens across
     * configuration changes, and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Refresh menu item, held only while needRefreshAction keeps it in the menu. refreshAnimating
     * records a start request made before the menu existed; onCreateOptionsMenu replays it, and it
     * is saved as StartProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Decides whether the options menu keeps the refresh action; onCreate sets it only from the
     * playlist's expandability.
     */
    private boolean needRefreshAction;
    /**
     * True while TRACK_INFO_DIALOG should show content; the dialog's button and its cancel reset
     * it, and onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatus cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when no view exists yet. It is compared with the
     * no_track string to decide whether a real title is already shown, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Toggles the elapsed-time view on each tick to signal paused playback; blinker.start runs it,
     * and startBlink stops it and leaves the time visible. Ticks while the view is missing change
     * nothing, not even the phase.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing. The loop
     * ends by itself on pause or stop, when onStop sets seekBar to null, or when the service
     * reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            String timeText;
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means none is available; the time text then falls back to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text as the listening_to string around a description. With the title "Song":
     * artist "A", album "B" and year "1999" give "Song (A, B, 1999)"; album "B" and year "1999"
     * give "Song (B, 1999)"; year alone gives "Song (1999)". A remote item then gets a space and
     * its uri appended. With no title the bare uri is used, and with neither, the placeholder is
     * filled with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String titleWithDetails = title + " (";
                if (hasArtist) {
                    titleWithDetails = titleWithDetails + item.artist;
                    if (hasAlbum) {
                        titleWithDetails = titleWithDetails + ", " + item.album;
                    }
                    if (hasYear) {
                        titleWithDetails = new StringBuilder().append(titleWithDetails).append(", ").append(item.year).toString();
                    }
                } else if (hasAlbum) {
                    titleWithDetails = titleWithDetails + item.album;
                    if (hasYear) {
                        titleWithDetails = new StringBuilder().append(titleWithDetails).append(", ").append(item.year).toString();
                    }
                } else if (hasYear) {
                    titleWithDetails = new StringBuilder().append(titleWithDetails).append(item.year).toString();
                }
                title = titleWithDetails + ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
            text = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound. soundType is one of
     * RINGTONE_USE_SOUND, NOTIFICATION_USE_SOUND or ALARM_USE_SOUND and doubles as the permission
     * request code, which is how onRequestPermissionsResult knows which sound type to set;
     * trackIndex is the playlist index.
     */
    private void requestSetSound(int soundType, int trackIndex) {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        // Storage permission gate. If the permission is missing and the system wants a rationale,
        // a confirm dialog asks first and the request goes out only on BUTTON_POSITIVE; otherwise
        // the permission is requested straight away. Either way the result comes back through
        // onRequestPermissionsResult, so the pending fields stay set for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio365068.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any button other than the positive one abandons the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Permission already held: the group constant maps directly to its RingtoneManager type
        // and the request completes now. Any other value sets nothing but still clears the pending
        // fields.
        switch (soundType) {
            case RINGTONE_USE_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_USE_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_USE_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest
     * acceptable age in milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent load_intent = new Intent("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.action.LOAD", null, this, Audio365068_PlaylistManager.class);
        load_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365068_playlist.json");
        load_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load_intent);
    }

    /**
     * Shared by the storage and write-settings prompts. Both callers' click listeners switch on
     * which and treat only BUTTON_POSITIVE as consent; the cancel listener covers a dismissal by
     * back button or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(onOk).b(onOk).setOnCancelListener(onCancel).a().show();
    }

    /**
     * Fills the dialog fields for a stream. For an item titled "Radio" whose info has the song
     * title "X", the title reads "Radio", two line separators, then "X"; with an empty song title
     * it stays "Radio". The station block lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Reference comparison against the shared empty instance that the stream lookup paths pass
        // to mean no data.
        if (info != null && info != TrackInfo2.empty()) {
            String line_sep = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() <= 0
                ? item.title
                : new StringBuilder().append(item.title).append(line_sep).append(line_sep).append(info.getSongTitle()).toString();
            String statusLine = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = new StringBuilder().append(statusLine).append(line_sep)
                .append(getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners})).append(line_sep)
                .append(getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners})).append(line_sep)
                .append(getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners})).append(line_sep)
                .append(getString(R.string.metadata_bitrate, new Object[]{info.bitrate})).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the main-thread handler so it
     * runs on the UI thread; the spinner is discarded before the info dialog is shown.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        pendingTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the icon and dim it; SHUFFLE only recolours it, keeping
     * whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a mode to both the activity's playlist and the service's, shuffling each when
     * shuffle is turned on. The service's copy is shuffled only if its order differs from the
     * local one, so an instance shared since onServiceConnected is not shuffled twice; with no
     * local playlist it is always shuffled. The mode is stored under PLAYLIST_MODE, which
     * getShuffleMode reads before anything else, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist_to_shuffle = audioService != null ? audioService.getPlaylist() : null;
        if (playlist_to_shuffle != null) {
            playlist_to_shuffle.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !playlist_to_shuffle.hasSameOrder(playlist) : true)) {
                playlist_to_shuffle.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK swaps in the repeat-one icon in the active colour,
     * and ALL_TRACKS uses the plain icon in the active colour; there the SRC_IN filter replaces
     * the primary-colour filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat_imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_imageview != null) {
            switch (mode) {
                case OFF:
                    repeat_imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeat_imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeat_imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color_primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat_imageview.setColorFilter(color_primary);
                    repeat_imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeat_imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, then the indicator, and
     * persists it under REPEAT_MODE so later getRepeatMode calls return it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this activity's playlist; in
     * every other case play shows. So while a track from another list plays, play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playing_current = false;
        if (playing) {
            playing_current = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing_current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing_current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than the last stream whose lookup came back empty; a null uri
     * counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * False without a cache service or a file name; otherwise the service maps the name to a path,
     * and the file's presence on disk decides. CacheSyncTask calls this from its background pass.
     */
    private boolean isCached(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        String cachePath = audioCacheService.getCachePath(fileName);
        File cache_file = new File(cachePath);
        return cache_file.exists();
    }

    /**
     * Second gate for sound requests, reached only when canWriteSettings is false. It stores the
     * request and, on consent, opens the system write-settings screen for this package with
     * INTENT_REQUEST_SET_SOUND; onActivityResult then retries requestSetSound if access was
     * granted.
     */
    private void requestWriteSettings(int tone, int trackIndex) {
        pendingRequestCode = tone;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                        startActivityForResult(intent, INTENT_REQUEST_SET_SOUND);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the lazily made Toast is reused with the new text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio365068.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
     * track it is playing. If the service holds this activity's playlist (isEqualTo), index
     * matching is skipped. If it holds another list that isSameAs does not match to the update,
     * nothing is handed over. Otherwise the index comes from the service's list when its item
     * there matches the playing item, else from searching the update by item, then by uri.
     * Example: the playing item sits at service index 5 and at 7 in the update, so indexOf yields
     * 7.
     */
    private void updateFromPlaylist(Playlist updatedPlaylist) {
        if (audioService != null) {
            if (updatedPlaylist != null) {
                Playlist sevicePlaylist = audioService.getPlaylist();
                if (sevicePlaylist != null) {
                    Playlist.prepare();
                    if (!sevicePlaylist.isEqualTo(playlist)) {
                        if (!sevicePlaylist.isSameAs(updatedPlaylist)) {
                            return;
                        }
                        int trackIndex = sevicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(sevicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem serviceTrack = audioService.getCurrentItem();
                            if (serviceTrack != null) {
                                trackIndex = updatedPlaylist.indexOf(serviceTrack);
                                if (trackIndex == -1) {
                                    trackIndex = updatedPlaylist.indexOfUri(serviceTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index the update does not accept as valid, such as -1, leaves the
                        // update's own current index as it is.
                        if (updatedPlaylist.isValidIndex(trackIndex)) {
                            updatedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The handed-over playlist carries the state the service is in.
                    updatedPlaylist.playerState = audioService.getState();
                }
                // A service with no playlist of its own receives the update without any of the
                // matching above.
                audioService.setPlaylist(updatedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * -1 means no swatch colour: the active colour becomes the primary text colour of the
     * toolbar_theme attribute's theme, or stays as it was when that attribute is missing. The
     * inactive colour is the theme's secondary text colour derived from it, or equals it with no
     * theme. The shuffle and repeat indicators get the inactive tint here; their mode-specific
     * tint comes from the two update methods.
     */
    private void applyToolbarTheme(int swatchColor) {
        int themeResource;
        if (swatchColor == -1) {
            themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource), activeColor);
        }
        ImageView tmpImageView = (ImageView) findViewById(R.id.play);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImageView = (ImageView) findViewById(R.id.pause);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tmpTextView = (TextView) findViewById(R.id.track_title);
        if (tmpTextView != null) {
            tmpTextView.setTextColor(activeColor);
        }
        tmpTextView = (TextView) findViewById(R.id.time_current);
        if (tmpTextView != null) {
            tmpTextView.setTextColor(activeColor);
        }
        tmpImageView = (ImageView) findViewById(R.id.prev);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImageView = (ImageView) findViewById(R.id.next);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tmpImageView != null) {
            tmpImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tmpTextView = (TextView) findViewById(R.id.time_total);
        if (tmpTextView != null) {
            tmpTextView.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row item, not
     * a live stream, and a phone radio when the target is the ringtone; each failure shows a long
     * toast naming the problem. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. SetRingtoneReceiver is registered for that
     * service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int sound_type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String sound_name = getSoundTypeName(sound_type);
                        String not_allowed = getString(R.string.unable_to_set_live_stream, new Object[]{sound_name});
                        Toast.makeText(Audio365068.this, not_allowed, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        String not_allowed = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio365068.this, not_allowed, Toast.LENGTH_LONG).show();
                    } else {
                        Intent set_intent = new Intent(Audio365068.this, SetRingtoneService.class);
                        set_intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                        set_intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        set_intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(set_intent);
                    }
                } else {
                    String not_allowed = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio365068.this, not_allowed, Toast.LENGTH_LONG).show();
                }
            } else {
                String not_allowed = getString(R.string.error_no_playlist);
                Toast.makeText(Audio365068.this, not_allowed, Toast.LENGTH_LONG).show();
            }
        } else {
            String sound_name = getSoundTypeName(sound_type);
            String not_allowed = getString(R.string.unable_to_set_no_external_storage, new Object[]{sound_name});
            Toast.makeText(Audio365068.this, not_allowed, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the row current locally, then, only with a service reference, hands the playlist over
     * and sends the play action with the index. Without a service nothing plays, which is why
     * launch-time auto-play waits for onServiceConnected. A service reference without a live
     * binding, as after a disconnect, triggers a fresh bind; with a binding the controls refresh
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so recyclerView must already hold one; refreshList
        // creates it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play_intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index);
                startService(play_intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play_intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws, so the menu group
     * constants must not be passed. For instance ALARM_USE_SOUND is 3, while TYPE_ALARM is 4.
     */
    private String getSoundTypeName(int type) {
        int soundTypeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundTypeNameId);
    }

    /**
     * statusText is recorded before the view lookup, so the intended title survives even when the
     * view is not there yet, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the same title and id as the one onCreate builds and the
     * saved modes, and sets it as the manager's current playlist before sending EXPAND with the
     * four track resource arrays, the JSON file name and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED
     * brings the result back to PlaylistManagerReceiver, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent expand_intent = new Intent("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365068_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365068/playlist_831901_710560_365068";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio365068_PlaylistManager.setCurrentPlaylist(expander.build());

        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365068_track_files);
        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365068_track_titles);
        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365068_track_descriptions);
        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365068_track_types);
        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365068_playlist.json");
        expand_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand_intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        // The adapter is created once and afterwards only repointed at the new playlist, so its
        // listeners stay attached to this activity.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio365068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list to the first fully visible row that savePreferences stored, 0 on a
        // first run.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service; when the service is not connected yet,
        // the requests stay set for onServiceConnected. Here autoPlayFirst obeys the same
        // stopped-or-paused-on-another-list test as autoPlayTrack, whereas onServiceConnected
        // plays index 0 with no such test.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes; the list position and current
     * track go to getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference comes first, defaulting to OFF; valueOf throws for a stored name that is not
     * a constant. Because valueOf never returns null, the playlist and service fallbacks run only
     * when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's state name and current index for refreshList to restore. Nothing is written
     * without a layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                    return;
                }
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is connected and holds a playlist that isSameAs this activity's;
     * otherwise AudioServiceReceiver ignores player broadcasts and prev and next act locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from Android M on; earlier releases always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE means no voice radio,
     * which blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * When the menu item exists, the animation starts now and the flag is cleared; otherwise
     * refreshAnimating remembers the request for onCreateOptionsMenu. The flag therefore means a
     * start is pending, not that the animation is running.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears the pending flag, whether or not the menu item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service is missing or plays another list,
     * the controls show an idle state: disabled bar, 0:00 times, the no_track title, no blinking
     * and redrawn rows. Otherwise a prepared player sets the bar's range to the track duration,
     * fills both times and starts the once-a-second updater if playing; the title is replaced only
     * while none or no_track is shown.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    String timeText;
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    // -1 means no duration is known, and it shows as 0:00.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user's drag seeks only while this playlist is in the service, but the
                // elapsed-time label follows the drag either way; progress changes not made by the
                // user are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the current playlist in the manager and asks it to write that playlist to the JSON
     * file.
     */
    private void savePlaylistToFile() {
        Intent save_intent = new Intent("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.action.SAVE", null, this, Audio365068_PlaylistManager.class);
        save_intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365068_playlist.json");
        Audio365068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    /**
     * Stops blinking and forces the time visible; nothing happens when the time view has not been
     * looked up yet.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // trackIndex is the row's playlist index; each entry is added with the menu constant as
        // its group id and the index as its item id, which onContextItemSelected reads back.
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(TRACK_INFO_MENU, trackIndex, Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, the same rule setRingtone enforces when the
        // request finally runs.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(RINGTONE_USE_SOUND, trackIndex, Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_USE_SOUND, trackIndex, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_USE_SOUND, trackIndex, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_MENU, trackIndex, Menu.NONE,
                R.string.audio_context_menu_share);
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared checker with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen. With access now granted, the stored request resumes
     * through requestSetSound, which may still raise the storage prompt; without it the request is
     * dropped. The superclass sees every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_REQUEST_SET_SOUND) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int view_id = view.getId();
        // Play sends the playlist's current index, or 0 without a playlist, and player type 0;
        // pause and stop go to the service whatever it is playing.
        if (view_id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int current_index = playlist != null ? playlist.getCurrentIndex() : 0;
                play_intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", current_index);
                play_intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                startService(play_intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view_id == R.id.pause) {
            if (audioService != null) {
                Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause_intent);
            }
        } else if (view_id == R.id.stop) {
            if (audioService != null) {
                Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop_intent);
            }
        } else if (view_id == R.id.prev) {
            // With this playlist in the service, previous and next are service actions; otherwise
            // they only move the local current index and redraw, so the next play starts from the
            // new row.
            if (isPlayingCurrentPlaylist()) {
                Intent prev_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev_intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String no_playlist = getString(R.string.error_no_playlist);
                Toast.makeText(Audio365068.this, no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view_id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent next_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next_intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String no_playlist = getString(R.string.error_no_playlist);
                Toast.makeText(Audio365068.this, no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view_id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view_id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index and the group id the action, as onCreateTrackMenu sets
        // them; an id of -1 goes to the superclass. Every listed group returns true even when its
        // guards skip the action, and only unknown groups reach the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_INFO_MENU:
                // Only records the item and shows the spinner; the lookup itself starts in
                // onPrepareDialog for GETTING_TRACK_INFO_DIALOG.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case RINGTONE_USE_SOUND:
                // Each sound target checks write-settings access first; without it the request
                // detours through requestWriteSettings and onActivityResult before it reaches
                // requestSetSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(RINGTONE_USE_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(RINGTONE_USE_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_USE_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(NOTIFICATION_USE_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_USE_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case ALARM_USE_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(ALARM_USE_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ALARM_USE_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case SHARE_MENU:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // describeTrack wraps its text in listening_to, so the source-name
                            // fallback covers only an empty result.
                            String description = describeTrack(selectedItem);
                            if (description.length() == 0) {
                                String name = SourceNames.getName(Audio365068.this, sourceId);
                                description = getString(R.string.listening_to, new Object[]{name});
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            String no_item = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio365068.this, no_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String no_playlist = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio365068.this, no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads a track and plays it afterwards. A play intent naming the row, player
            // type, playlist id, manager prefix, title and a pending load intent for the playlist
            // file is wrapped in a PendingIntent. Each PendingIntent gets a fresh request code
            // from IdGenerator because, with flags 0, one matching an existing PendingIntent's
            // action, component and request code would return that one with its old extras.
            case PLAY_CACHED_MENU:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                        int request_code = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365068_PlaylistManager.getActionPrefix());
                        if (trackTitle != null) {
                            if (!trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", trackTitle);
                            }
                        }
                        Intent loadIntent = Audio365068_PlaylistManager.createLoadIntent(this, "Audio365068_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, request_code, playIntent, 0);
                        if (resultIntent != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent starts the service with AUTOPLAY set and the PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, resultIntent);
                            } else {
                                Intent download_intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                download_intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", selectedItem.uri);
                                download_intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                download_intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(download_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String cannot_start_audio_service = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(Audio365068.this, cannot_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false; live streams and items that are not downloadable are skipped.
            case ENQUEUE_DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent download_intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            download_intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", selectedItem.uri);
                            download_intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                            startService(download_intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOAD_MENU:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case PLAY_MENU:
            case PLAY_NOW_MENU:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the playlist the service
            // holds; for other rows they do nothing.
            case PAUSE_MENU:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause_intent);
                }
                break;
            case STOP_MENU:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop_intent);
                    }
                }
                break;
            // For the playing row the player seeks to 0 and the stored progress is zeroed; for any
            // other row only the stored progress is zeroed, which needs a bound cache service.
            // Rows redraw only if something was reset.
            case PLAY_FROM_START_MENU:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is unbound.
            case DELETE_CACHED_MENU:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent delete_intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", selectedItem.uri);
                            startService(delete_intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoShowTrackInfo = false;
        // The order matters: the transport controls are inflated from their stub before their
        // listeners are set, recyclerView and its layout manager exist before any refreshList
        // call, and the saved bundle is read before the playlist decision uses showingTrackInfo.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365068_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton tmpImageButton = (ImageButton) findViewById(R.id.prev);
        if (tmpImageButton != null) {
            tmpImageButton.setOnClickListener(this);
        }
        tmpImageButton = (ImageButton) findViewById(R.id.next);
        if (tmpImageButton != null) {
            tmpImageButton.setOnClickListener(this);
        }
        tmpImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tmpImageButton != null) {
            tmpImageButton.setOnClickListener(this);
        }
        tmpImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tmpImageButton != null) {
            tmpImageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog fields, the lookup item, the title and the refresh flags
        // that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                autoShowTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent starter = getIntent();
        if (starter != null) {
            // Launch request for auto-play, -1 when absent; it is honoured once the playlist and
            // the service are both available.
            autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
            starter.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from its saved file with a max
        // age of one day (86,400,000 ms), or 0 when a track-info dialog is showing or pending; a
        // fixed playlist is built straight from the four track arrays and shown at once. With the
        // manager busy, its broadcast will deliver the playlist, so only the refresh flags are
        // set, and an expansion already running restarts the animation.
        if (!Audio365068_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365068_track_types, R.array.Audio365068_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long delay = showingTrackInfo || autoShowTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(delay);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365068/playlist_831901_710560_365068";
                expander = expander.addTracks(this, R.array.Audio365068_track_files,
                    R.array.Audio365068_track_titles, R.array.Audio365068_track_descriptions,
                    R.array.Audio365068_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags come from the saved bundle; only a start without one
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365068_track_types, R.array.Audio365068_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio365068_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's own text colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, which the lookup
        // flow calls for the spinner so each lookup gets a fresh one. The info dialog inflates
        // trackInfoView for onPrepareDialog to fill, and its button and cancel both clear
        // showingTrackInfo. Cancelling the spinner cancels the running lookup.
        Dialog result = null;

        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .a(R.string.track_info_dialog_title).a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).a();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = progressDialog;
                break;
            case GET_ERROR_TRACK_INFO_DIALOG:
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .b(getString(R.string.unable_to_get_current_track))
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                        }
                    }).a();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action with its icon, or removed. The refresh item is
        // kept only while needRefreshAction holds, and a start request that arrived before the
        // menu existed is replayed now that refreshItem is set.
        if (shareInOptions) {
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
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding lookup and drops the service reference before the superclass
        // tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when a track is prepared,
                // adding the uri for a remote track; otherwise it describes the playlist's current
                // item. With nothing to say, the source name fills listening_to.
                String desc = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selected_item = playlist.getCurrentItem();
                        desc = describeTrack(selected_item);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + track.uri;
                    }
                }
                if (desc.length() == 0) {
                    String name = SourceNames.getName(Audio365068.this, sourceId);
                    desc = getString(R.string.listening_to, new Object[]{name});
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Jumps the list to the current row, or shows the no_current_track toast.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    String no_track = getString(R.string.no_current_track);
                    Toast.makeText(Audio365068.this, no_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only with a playlist loaded; otherwise the item goes to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop_intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause puts the list position and current track in preferences before the
        // activity can be killed in the background.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so each time the spinner is shown a new lookup
        // starts for gettingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Each of artist, album, year, station and description has a heading, a divider
                // line and a text view; all three show when the field has text, and all are gone
                // otherwise. The title always shows, with track_has_no_title standing in for an
                // empty one.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String display_text = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(display_text);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the text has
                            // been laid out, since scrollTo clamps to the content that is measured
                            // at the time.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // The lookup picks a route by item: none gives a toast, a stream gives a
                // station-info fetch, an asset gives a tag read from its file descriptor, and
                // anything else a fetch by uri. The stream and file routes end in either the info
                // dialog or the error dialog, each after the spinner is removed.
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String msg = getString(R.string.unable_to_get_current_track);
                                Toast.makeText(Audio365068.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                } else {
                    // A stream that came back empty before is not fetched again; it goes straight
                    // to an info dialog showing only the item's title and description.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info) {
                                    if (info != null && info != TrackInfo2.empty()) {
                                        showTrackInfo(trackItem, info);
                                    } else {
                                        // The stream is recorded, so isNewHtml skips its lookup next time.
                                        lastBad7Html = trackItem.uri;
                                        pendingTask = null;
                                        gettingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                    showDialog(GET_ERROR_TRACK_INFO_DIALOG);
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                            break;
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                            break;
                        }
                    } else {
                        gettingTrackItem = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(String title, String artist, String album, String year) {
                                // A file's lookup gives its tags ("" where it can't be read), shown in
                                // place of the blank ones of a stream.
                                pendingTask = null;
                                gettingTrackItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                trackTitle = title.length() > 0 ? title : trackItem.title;
                                trackArtist = artist;
                                trackAlbum = album;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        TrackInfoTask task;
                        // The asset path is the item's uri, prefixed with the playlist folder when
                        // one is set: folder "music" and uri "intro.mp3" give "music/intro.mp3".
                        if (trackItem.isAsset()) {
                            task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filename = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                                break;
                            } catch (IOException e) {
                                // A missing or unreadable asset abandons the lookup and swaps the
                                // spinner for the error dialog.
                                e.printStackTrace();
                                pendingTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            Audio365068.this.showDialog(GET_ERROR_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            // Any item that is not an asset is looked up by its uri.
                            task = new UrlInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the saved shuffle and repeat modes each time the
        // menu opens; any mode other than ALL_TRACKS or ONE_TRACK checks repeat off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int item_id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item_id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound target set by requestSetSound; on a grant the stored row
        // is set as that sound type. A denial, or the empty result array an interrupted prompt
        // gives, sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_USE_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_USE_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_USE_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist is refreshed: an expanded one is
        // expanded again, and a saved one is reloaded with a one-day max age. Other manager states
        // leave it alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio365068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long delay = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(delay);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while set, so onCreate can tell a lookup was interrupted.
        // The description's offset is read from the live view only while the info dialog shows;
        // otherwise none is saved and onCreate reads 0.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START action and player type 0 unless a bind is done or pending,
        // then binds the cache service and registers the four local receivers before refreshing
        // the controls. Receivers are registered only when null, so a repeated onStart does not
        // register them twice.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent start_intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
                start_intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                bindService(start_intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and errors, all
            // of which AudioServiceReceiver filters to this playlist.
            IntentFilter audio_filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            audio_filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            audio_filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            audio_filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            audio_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audio_filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtone_filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            ringtone_filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            ringtone_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtone_filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlist_filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlist_filter.addAction("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlist_filter.addAction("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlist_filter.addAction("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlist_filter.addAction("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.ERROR");
            playlist_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlist_filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cache_filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            cache_filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cache_filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: an expandable playlist is saved unless the manager is already saving or
        // expanding, the sync pass is cancelled, both services are unbound and all receivers
        // removed. Setting seekBar to null also ends the progress loop, and the title view is
        // looked up again next time.
        if (playlistExpandable) {
            if (!Audio365068_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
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
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int nearestAppCompatColor) {
        // A real swatch paints the controls bar; the control colours then follow the nearest
        // AppCompat colour, where -1 falls back to the theme's text colours.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(nearestAppCompatColor);
    }

    /**
     * Reacts to player broadcasts only while the service holds this activity's playlist, so
     * playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the new title and the pause button with the time reset; Playing
                // rebuilds the controls through updatePlaybackUi, which can restart the progress
                // loop; Paused swaps to play and blinks the time; Stopped zeroes progress and
                // blanks a real title while keeping no_track. Rows redraw after every state.
                switch (state) {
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
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (!(statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; real text arriving while the player is stopped and a
                // real title is shown blanks the title instead, matching the Stopped handling.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                    AudioService.PlaybackState.Stopped && statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                // Player errors replace the title line, and statusText records them like any
                // title.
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
            if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action)) {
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
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling before replacing keeps at most one pass tracked; the old pass stops at
            // its next per-row cancellation check.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio365068.this;
            syncTask.execute();
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both install the manager's current
     * playlist with the saved modes, reconcile it with the service and redraw; LOADED also saves
     * it back and refreshes the controls. NOT_LOADED falls back to expanding from the track
     * arrays, and an expansion error only stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the one being replaced, in which case the new list is handed over again
                // after updateFromPlaylist.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist updatedPlaylist = Audio365068_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateFromPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (playing) {
                      audioService.setPlaylist(playlist);
                      audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist updatedPlaylist = Audio365068_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateFromPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each tracked row's cache record in line with the files on disk,
     * the cache settings and the player. Rows are visited in order, and the pass stops at the
     * first per-row check after a cancel. It reports whether any record changed, so onPostExecute
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio365068 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass does not redraw, even if it changed records.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentFile is only ever used together with playingCurrent, so the empty
                    // item just fills the slot when another playlist is playing.
                    AudioItem currentItem = playingCurrent
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled() != false) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentFile = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cache_item = activity.audioCacheService
                                .getItem(uri);
                            // A record flagged cached loses the flag when caching is off or its
                            // file is gone. A DOWNLOADED record without the flag gains it when
                            // caching is on and its file exists, and otherwise drops back to NONE.
                            // Example: caching off and a DOWNLOADED record not yet flagged, so its
                            // status becomes NONE.
                            if (cache_item.cached) {
                                if (!cacheEnabled || !activity.isCached(cache_item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCached(cache_item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cache_state = cache_item.state;
                            // With auto-download on, a QUEUED record is queued again unless it is
                            // a live stream or not downloadable. A PLAYING or STREAMING record for
                            // anything but the current item of this playlist becomes STOPPED.
                            if (autoDownload && cache_state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (cache_state == CacheItem.CacheState.PLAYING ||
                                cache_state == CacheItem.CacheState.STREAMING) {
                                if (!playingCurrent || !isCurrentFile) {
                                    activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row then takes the player's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (playingCurrent && isCurrentFile) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                        .setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                        .setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and the DOWNLOADED status are
                    // reconciled; rows that need no change skip the changed mark through continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled() != false) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cache_item = activity.audioCacheService
                                .getItem(uri);
                            if (cache_item.cached) {
                                if (!cacheEnabled || !activity.isCached(cache_item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCached(cache_item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }


}
