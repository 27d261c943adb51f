/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps the cache state of each track. The playlist
 * comes from Audio365077_PlaylistManager. onCreate either builds it from resource arrays or asks
 * that service to load it, and PlaylistManagerReceiver adopts the result, reconciles it with the
 * list the player holds, and redraws the rows. onStart binds both services and registers four
 * local broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so the
 * service and receiver fields only mean something between those two calls. Row context menu items
 * can set a track as a ringtone, notification or alarm sound once write-settings and storage
 * permission are granted, share it, drive the cache, or fetch track details with an async task for
 * a dialog.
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
 * Listens to its own control buttons and, through PlaylistAdapter, to row taps and row context
 * menu creation. The adapter passes the row position, and every handler here uses that position
 * directly as the playlist index.
 */
public class Audio365077
        extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.OnTrackClickListener,
                PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids for the managed dialogs. showDialog and removeDialog pass them to onCreateDialog and
     * onPrepareDialog, which build and fill the track info dialog and the indeterminate progress
     * dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Possible values for pendingPermissionType.
    private static final int PERM_SET_RINGTONE = 1;
    /**
     * Each sound type doubles as the requestCode of the storage permission request, so
     * onRequestPermissionsResult can tell from the code alone which sound to set. They must stay
     * distinct from any code the superclass handles.
     */
    private static final int PERM_SET_NOTIFICATION = 2;
    private static final int PERM_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request once that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Toolbar background from the colour swatch; onToolbarSwatchReady also paints it onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It survives recreation through the saved state and is
     * compared with the no_track string to decide whether the service's now-playing text may
     * replace it.
     */
    private String statusText;

    /**
     * Player service taken from the binder when playerConnection connects. It stays null until
     * then, so the callers here check it before use.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * True between the cache service connecting and either its disconnect or onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;

    /**
     * Cache service taken from the binder. The cache menu actions call it directly and fall back
     * to starting the service with an intent while it is null, and CacheSyncTask does nothing
     * without it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast receivers. A non-null field means registered, so onStart registers each only
     * once and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate, which always runs before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: a new cache LOADED broadcast cancels the previous task
     * before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset of the track info dialog. setTrackInfo or a metadata listener writes
     * them, onSaveInstanceState saves them and onCreate restores them, so the dialog comes back
     * with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched. It is saved as a parcelable, and onCreate treats a
     * restored non-null value as a dialog that must come back.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status query gave nothing usable. isNewTrackInfo compares
     * against it, so that stream is shown with empty details instead of being queried again.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether
     * onRestart reloads and onStop saves, and it survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * onCreate sets it false; when true, the next service connect or list refresh starts track 0.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean pausedForRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, whether its progress should start once the menu exists, and whether the
     * refresh action belongs in the menu at all. The last two survive recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgress;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; its button and cancel listeners clear it, and the
     * saved state carries it across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows. The service may hold a separate instance that isSameAs reports
     * as the same list.
     */
    private Playlist playlist;

    private CacheStatus serviceTask;

    /**
     * Views looked up lazily on first use. onStop drops titleView and seekBar so they are found
     * again, and refreshPlayerUi looks the seek bar up on every call.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is passed to SourceNames.getName to build the fallback share text when no
     * track description is available.
     */
    int lastErrorCode = -1;

    // Permission request waiting for the user's answer.
    private int pendingPermissionType = -1;
    /**
     * Row index of a sound request held across permission dialogs and the settings screen, paired
     * with pendingPermissionType. -1 means none, and each path that finishes or abandons the
     * request resets both.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * applyControlColors overwrites both in onCreate and when the toolbar swatch arrives. The
     * accent colours the controls and active mode icons; the tint colours inactive mode icons.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding is set while a bind is in flight, so onStart does not bind again before the
     * connect callback; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Decide which row context menu entries appear and which selections are acted on; the ringtone
     * entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink step applies to the current time view: true shows it, false hides
     * it.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; the dialog changes made after a fetch go through it.
     */
    private final Handler handler = new Handler();

    int rotation_unused_guard;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once, on service
     * connect or list refresh, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Bind callbacks for the player. On connect the service is stored, the controls are synced,
     * the two playlists are reconciled, and any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the seek bar and buttons reflect the service before any
            // pending play below changes it.
            refreshPlayerUi();
            isSeekLoggingEnabled();
            // A player paused on this list makes the elapsed time blink.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty list. When it is the same list, this
                // screen adopts the service's instance, so the current index and state follow
                // playback; a different list is left alone. A missing or empty list is replaced by
                // this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                if (pendingAutoPlayTrack >= 0) {
                    // Parsed as stopped, or paused and on another list. For example, a player
                    // paused on this same list keeps its place and the request is dropped, while a
                    // stopped player starts the requested track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    // Both autoplay requests are consumed here, so a later refreshList does not
                    // start playback again.
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for the cache service. On connect it gets this screen's cache file names and
     * is told to preload one; on disconnect the service task is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preload("Audio365077_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        // Each run flips the time view's visibility; stopBlinking forces it back to visible, so it
        // never stays hidden after blinking ends.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkState) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second while the service plays. It reposts itself
     * only while playing, so a pause ends the loop until refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from the service means no position, and the time then reads 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Builds the listening_to share text. A titled item gets its non-empty artist, album and year
     * in brackets, comma separated, in that order; for example, title Song, artist A, no album and
     * year 1999 gives "Song (A, 1999)". A remote item also gets a space and its uri appended. An
     * item without a title falls back to its uri. A null item, or one with neither title nor uri,
     * formats the string with an empty description.
     */
    private String describeItem(AudioItem item) {

        String itemDescription = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets appear only when at least one of the three parts is present; a bare
                // title stays as it is.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri goes after the title so shared text of a remote track carries a link to
                // it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemDescription = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to,
                itemDescription);
    }

    /**
     * Runs a sound request once storage writing is allowed. The type and index are stored first
     * because the answer arrives later in onRequestPermissionsResult, keyed by the type as request
     * code. With permission already granted, the sound is set at once and the pending fields are
     * cleared; otherwise a rationale dialog or the system prompt appears and the fields stay set.
     */
    private void checkStoragePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt. The
                                // negative button, any other button and cancelling all drop the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            pendingPermissionType = -1;
                                            pendingPermissionIndex = -1;
                                            return;
                                        }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio365077.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        {
                                            pendingPermissionType = -1;
                                            pendingPermissionIndex = -1;
                                            return;
                                        }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the prompt is shown directly with the type as request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        int ringtoneType;
        // Types outside 1 to 3 set nothing but still clear the pending request below.
        switch (type) {
            case PERM_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERM_SET_NOTIFICATION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(index, ringtoneType);
                break;
            case PERM_SET_ALARM:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(index, ringtoneType);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file no older than the given
     * age. PlaylistManagerReceiver listens for its loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.action.LOAD", null,
                this, Audio365077_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365077_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a support AlertDialog with the message. The same click listener is passed to the
     * builder twice and the cancel listener is attached, so each caller's listener tells the
     * buttons apart by its which argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).a().show();
    }

    /**
     * Fills the track info fields for a stream. With a real status reply, the title is the item
     * title, two line breaks, then the server's song title when it has one. The status block then
     * lists online or offline, current and unique listeners, peak, maximum and bitrate on separate
     * lines. A null or empty() reply leaves only the item title and no status block. Artist, album
     * and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Identity comparison with the shared empty() value, the same test the stream listener
        // uses to mark a failed query.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then on the handler's thread swaps the progress dialog for the track
     * info dialog, with fresh content scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Sequential shows the plain icon in the tint colour. Shuffle keeps the current icon and
     * colours it with the accent. Any other mode falls back to the plain icon and tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, then updates the
     * icon, saves the mode under PLAYLIST_MODE and shows the message if there is one. Switching
     * back to sequential only changes the mode field; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = mode;
            // The service's list is shuffled a second time only when it lacks the same order as
            // the local list, or when there is no local list. So the same instance, shuffled just
            // above, is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is read back with valueOf in getSavedShuffleMode, so it must
                // stay a constant name of the enum.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF gets the
     * tint colour and the two active modes get the accent; an unknown mode falls back to plain and
     * tinted.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the icon, saves the mode
     * under REPEAT_MODE and shows any message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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
     * The pause button shows only while playing and while the service holds this screen's list;
     * otherwise the play button shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        int showPause;
        if (playing && isPlayingPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isUiRefreshEnabled() {
        return true;
    }

    /**
     * False for null, and for the uri of a stream whose last query failed.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks for the system write-settings permission before a sound request. The positive button
     * opens the system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues with the stored type and index. Any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    return;
                                }
                            default:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    // Hands a freshly loaded playlist to the service, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with a service holding no list, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The current track is carried over only when the service's list differs from the
                // local one. If it is not even the same list as the new one, the service keeps its
                // own list untouched.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Prefers the service list's current index. When that is -1 or points at
                    // another item than the one playing, the playing item is found in the new
                    // list, first as an item and then by uri. For example, index 3 matching the
                    // playing item gives 3, while a mismatch finds the item wherever it sits, or
                    // -1 when it is absent.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid in the new list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, which savePlaylistState later stores by
                // name, before it replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * -1 means the accent comes from the primary text colour of the toolbar theme, or stays
     * unchanged without such a theme; any other value is the accent itself. The tint for inactive
     * mode icons is the theme's secondary text colour derived from the accent, or the accent when
     * there is no toolbar theme.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Play, pause, previous, next, the title and both times take the accent colour, while the
        // shuffle and repeat icons take the tint until updateShuffleIcon or updateRepeatIcon
        // recolours them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, there is a playlist, the row is valid, it is
     * not a live stream, and a ringtone needs a phone radio. Each failure shows a long toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony may still set notification and alarm sounds.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Makes the row current, hands the list to the service with autoResume off, and sends a play
     * intent carrying the index. It then binds when not yet bound, and the connect callback
     * refreshes the controls; otherwise they are refreshed here. Nothing starts when the adapter
     * has no item at the index or no service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even when the play request below is skipped.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi take the service's now-playing
            // text, since its check treats a missing view as stale.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Stores the text as statusText even when the view is missing, so it is saved and compared
     * later.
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
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * template carrying the saved modes and this class name as id goes into the manager's static
     * slot before the service starts. The expand request then names the arrays and the file, and
     * asks for the result to be saved. The refresh progress starts at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365077_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio365077/playlist_831901_710560_365077";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio365077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio365077_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio365077_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio365077_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio365077_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365077_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Shows the current playlist: it restores the saved current track when none is set, creates or
     * updates the adapter, and scrolls to the saved first row. It then runs any pending autoplay.
     */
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
        // The adapter is created once and later given each new list, so scroll position and row
        // views are kept across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio365077));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Without both a list and a service, pending autoplay waits for the connect callback.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Track 0 plays only if the player is stopped or paused on another list;
                // autoPlayPending is cleared either way.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The modes live in a named preferences file, apart from the per-activity preferences that
     * hold list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so whenever preferences are available the result is never
     * null. The fallbacks to the list, the service and OFF apply only when getPrefs returns null.
     * valueOf throws for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity
     * preferences read by refreshList. With a list it also stores the list's player state name and
     * current index. Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * True only when the service is connected and holds the same list as this screen; the controls
     * act on the service only then.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * hides the ringtone entry and blocks ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress on the action item when it exists. startProgress is saved in the
     * instance state, so a pending start also survives recreation.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            pending = false;
        } else {
            // The menu isn't there yet; start the progress once it is created.
            pending = true;
        }
        startProgress = pending;
    }

    /**
     * Zeroes the seek bar and the elapsed time; it is used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Ends the refresh progress and clears the pending start, so a menu created later does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Syncs the controls with the service. When the service plays this list and is prepared, the
     * seek bar max becomes the duration, position and total time are shown, a stale title is
     * replaced, and the progress loop starts if playing; the seek listener seeks the service on
     * user drags. Otherwise the bar is disabled and zeroed, both times read 0:00, the title says
     * no_track, blinking stops and the rows redraw.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // Stale means there is no cached view, no text, or the no_track placeholder; a
                    // title already set is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar stays enabled at zero until a later state
                    // broadcast refreshes it.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is the one playing;
                        // programmatic setProgress calls pass fromUser as false.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot is set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.action.SAVE", null,
                this, Audio365077_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365077_playlist.json");
        Audio365077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Runs only with a time view to make visible again.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and a group id for its action, both read
     * back in onContextItemSelected. The track info entry appears only for a non-null item; the
     * sound and share entries follow the enabled flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability check is made for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen: if writing is now allowed and a request is pending, it goes
     * on to the storage check; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps. Play, pause and stop act through service intents. Previous and next
     * move only the local selection when the service is not playing this list. Shuffle toggles
     * between sequential and shuffle, and repeat cycles off, one track, all tracks, then off
     * again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play intent carries the list's current index, or 0 without a list, so
                    // the service starts at the selected row.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Not playing this list: only the highlighted row moves, and the rows are
                    // redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the saved mode rather than the list's field, so it follows
                    // what was last chosen even before a list exists.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Context menu groups: 1-3 set sounds, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) bypasses the action switch and opens the progress dialog, whose
            // preparation starts the fetch.
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Where writing settings is already allowed, the request goes straight
                            // to the storage check; otherwise the write-settings dialog comes
                            // first and onActivityResult resumes it.
                            if (canWriteSettings()) {
                                checkStoragePermission(PERM_SET_RINGTONE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(PERM_SET_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERM_SET_NOTIFICATION, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(PERM_SET_NOTIFICATION, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERM_SET_ALARM, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(PERM_SET_ALARM, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    // Falls back to a listening_to string built from SourceNames
                                    // when the description is empty.
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            SourceNames.getName(this, lastErrorCode)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent playerIntent;
                            switch (groupId) {
                                // Group 11 downloads a track and plays it once done. A
                                // PendingIntent for an AudioService PLAY intent goes with the
                                // download; that intent carries the row, the playlist id, the
                                // manager's action prefix, the title and a second PendingIntent
                                // that reloads the playlist file. The download goes straight to
                                // the bound cache service, or else as a DOWNLOAD intent with
                                // autoplay on. Live streams and undownloadable items are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio365077_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio365077_PlaylistManager.createLoadIntent(this,
                                                    "Audio365077_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            // A null PendingIntent means the play request cannot
                                            // be attached, so a toast reports it and nothing is
                                            // downloaded.
                                            if (playPendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    // A labelled break leaves both switches and reaches the final
                                    // return true, while a plain break in this inner switch runs
                                    // the two calls after it first.
                                    break groups;
                                // Group 12 queues a download without autoplay, through the bound
                                // service or a DOWNLOAD intent with AUTOPLAY set to false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI",
                                                    selected.uri);
                                            cacheIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download and needs the bound cache service.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both play the row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Groups 16 and 17 pause or stop only when the row is the current
                                // track of the list the service is playing.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break groups;
                                // Group 18 restarts a track from zero. The playing current row is
                                // sought to 0 and its saved cache progress reset; any other row
                                // only has its saved progress reset, which needs the cache
                                // service. The rows are redrawn when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoResume(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            handled = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            handled = 1;
                                        }
                                        if (handled != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCached(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI",
                                                    selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog then starts the fetch for pendingItem.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, then decides where the playlist comes from. With the manager idle, an
     * expandable list is loaded from the saved file and the refresh action is enabled; otherwise
     * the list is built from the resource arrays and shown at once. With the manager busy, no
     * request is sent and only the flags are set. The saved state restores the dialog fields,
     * status text and refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365077_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored pending fetch also counts as a dialog to restore.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio365077_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365077_track_types,
                    R.array.Audio365077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead while a track info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built here synchronously from the four track
                // arrays, with the saved modes and this class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio365077/playlist_831901_710560_365077";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio365077_track_files,
                        R.array.Audio365077_track_titles,
                        R.array.Audio365077_track_descriptions,
                        R.array.Audio365077_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here; after recreation the restored
                // value stands.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio365077_track_types,
                        R.array.Audio365077_track_files);
            }
            if (Audio365077_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take their colours from the toolbar theme until a swatch arrives.
        applyControlColors(-1);
    }

    /**
     * The track info dialog's view is kept in trackInfoView for onPrepareDialog, and closing the
     * dialog either way clears showingTrackInfo. Cancelling the progress dialog stops a running
     * fetch and removes the dialog, so it is rebuilt for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title).a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).a();
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the share item as an always-visible action when enabled. The refresh item is kept only
     * when the list needs it, and its progress starts if that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                updateRefreshItem();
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; a handled value of 0 passes the item on to the superclass. Refresh
     * saves the list position and expands the playlist again. The repeat items need a list, and
     * the shuffle items set the mode but still go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = 1;
                break;
            case R.id.refresh:
                {
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text comes from the service's now-playing text plus a remote uri, else
                    // from the current row, else from a SourceNames fallback.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            SourceNames.getName(this, lastErrorCode)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving on pause keeps the list position and current track for refreshList after recreation
     * or return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        pausedForRetain = false;
    }

    /**
     * Fills the track info dialog: artist, album, year, status and description each show their
     * heading, line and text only when non-empty. Preparing the progress dialog starts the fetch
     * for pendingItem. Streams query their status page, assets are read from the app's assets, and
     * anything else is read from its uri. Without a pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last query failed skips the network and shows the dialog with
                    // empty() details.
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // No answer (null) and a page that is not a status page (empty()) are both unread.
                                if (info == null || info == TrackInfo2.empty()) {
                                    // Remember the stream so it isn't queried again.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        // Does the same switch as showTrackInfo, but with the artist, album and
                        // year read from the file; a missing title falls back to the item's own.
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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
                // Asset paths are relative to the playlist folder when it is set; for example,
                // folder "a" and file "b.mp3" give "a/b.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by UrlInfoTask through the same listener.
                UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch, so only the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from checkStoragePermission. A grant sets the sound
     * for the stored row, and a denial sets nothing. The pending request is cleared in every case,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int ringtoneType;
        switch (requestCode) {
            case PERM_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingPermissionIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, ringtoneType);
                }
                break;
            case PERM_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingPermissionIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                }
                break;
            case PERM_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingPermissionIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * For an expandable list on return, status EXPANDED expands it again and SAVED reloads it with
     * a 24-hour maximum age; other states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio365077_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state. The scroll offset is read from the view only while the dialog shows;
     * otherwise no offset is written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or binding, binds the cache service unless bound,
     * registers each receiver not yet registered, then refreshes the controls. Binding is
     * asynchronous, so the connect callbacks finish the sync.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before any bind completes on a fresh start, so it shows the idle state until the
        // player connects.
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all receivers, drops
     * cached views and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio365077_PlaylistManager.isSavingOrExpanding(this)) {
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
        stopRefreshProgress();
    }

    /**
     * -1 means no background colour; the text colour, or -1, goes on to applyControlColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current list with
     * the saved modes, hand it to the service, and redraw the rows and icons; LOADED also saves
     * the list again and syncs the controls. NOT_LOADED starts an expansion from the resource
     * arrays. An ERROR with status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // syncService stays 1 only when a service exists and holds no list or the same list as
            // the old local one. It is computed before the local list is replaced.
            int syncService = 1;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = 0;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio365077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (syncService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isUiRefreshEnabled();
                    refreshPlayerUi();
                    isSeekLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // EXPANDED ends the refresh progress whether or not the manager had a list to hand
            // over.
            if ("net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = 0;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio365077_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (syncService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a constant; ERROR_SAVING and
                    // ERROR_LOADING end with no change.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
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
            isCacheSyncEnabled();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling first keeps at most one sync running over the playlist.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio365077.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles player broadcasts, but ignores all of them unless the service is playing this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // Preparing clears progress and shows the pause button; Stopped resets the bar and
                // blanks a real title; Playing resyncs everything and restarts the progress loop;
                // Paused shows play and blinks the time. valueOf throws if the STATE extra is
                // missing or not a state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            isUiRefreshEnabled();
                            refreshPlayerUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar follows pushed positions only once refreshPlayerUi or a lookup has
            // cached it.
            if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the player is stopped and a real title is up, in
                // which case the title is blanked. Empty or missing text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio365077 activity;

        /**
         * Walks every row and corrects its cache record. A record marked cached loses the flag
         * when caching is off or its file is gone. A DOWNLOADED record without the flag gets it
         * when the file exists, or goes back to NONE. With a service, queued rows are enqueued
         * when auto download is on, and playing or streaming rows other than the current track
         * become STOPPED. The current track of the playing list becomes PLAYING, STREAMING or
         * PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with empty() instead
                    // of its current item.
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so a newer sync started by the
                    // receiver ends this one early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are only re-enqueued, not marked changed, since
                                // enqueueing leaves the record's state to the cache service.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
