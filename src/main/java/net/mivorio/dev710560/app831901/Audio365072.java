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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio365072 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request once writing settings has been allowed.
     */
    private final int REQUEST_SET_AS_RINGTONE = 50;
    /**
     * Managed dialog id for the indeterminate progress dialog; showing it makes onPrepareDialog
     * start the background track-info lookup for pendingTrackItem, so that field must be set
     * first.
     */
    protected static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Managed dialog id for the track-info result dialog, whose sections onPrepareDialog fills
     * from the trackInfo fields each time it is shown.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text put in the title line by setTrackTitle, kept even when the view is missing; it is
     * saved across recreation and compared with the no_track string to tell whether a real title
     * is showing.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so it is null
     * before the first connection and every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection and onStop's unbind or a disconnect; onStart only binds
     * again while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache reconciliation pass; starting a new pass cancels the previous one, and onStop
     * cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    // Track info
    int trackInfoScrollY;
    /**
     * These strings feed the track-info dialog's sections; a null or empty one hides that
     * section's heading, line and text, and all of them go into the instance-state bundle so an
     * open dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Used by the item options/actions menus temporarily, to hold the track item.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it, and a delivered result sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Keep from re-downloading pages we already know are bad.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding through the playlist manager; the list is then
     * loaded from or saved to the playlist file, onRestart reloads it, and onStop writes it back.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh may start track 0 without a
     * click; either of them clears it after one attempt.
     */
    private boolean resumePending;
    private boolean retainedInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the options menu had produced refreshItem;
     * onCreateOptionsMenu applies it, and it survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info result dialog is meant to be open; its button and cancel clear it,
     * and onCreate uses it to pass a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatus cacheQueue;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to SourceNames.getName when share text has no track to describe.
     */
    int sourceId = -1;
    /**
     * Set-as-sound request (1 ringtone, 2 notification, 3 alarm) and track row waiting on a
     * permission or settings screen; -1 in both means nothing is pending, and every outcome of
     * those screens resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound and serviceStarting together keep onStart and playTrack from binding the player
     * a second time; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the ringtone, notification and alarm entries of the row menu and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the row menu's share entry; shareEnabled decides whether the options menu
     * shows the share action or removes it.
     */
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, which is built on the main thread, so runnables posted here run
     * there, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by whichever of the service connection or a playlist refresh first sees both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service; on connect it reconciles the screen's playlist with the
     * service's list before any auto-play or resume runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef; the steps below test it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The seek bar, title and buttons are redrawn first from the service's current state,
            // and a paused session on this list makes the elapsed time blink.
            updateSeekBar();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this screen's list outright. If it already holds the same
                // list, the screen adopts the service's instance, so both share one object
                // afterwards and the adapter is pointed at it. A service on a different list is
                // left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play only replaces what the service is doing when it is stopped, or paused
                // on another list; either way the request is spent. Example: launched with
                // AutoPlayTrack 2 while the service is paused on this same list, nothing starts
                // and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Icons are refreshed even when no playlist exists yet, since the modes come from the
            // player preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is told this screen's cache file name and asked to preload its
     * per-screen file; a disconnect also clears cacheQueue.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preload("Audio365072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheQueue = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible, so the time flashes
     * while the Blinker keeps running; stopBlinking makes it visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position on each run and reposts itself after 1000 ms only while the
     * service reports playing, so a pause or stop ends the loop; a position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the parts present: title Song, artist Ann and year
     * 1999 give Song (Ann, 1999); album Best with year 1999 gives Song (Best, 1999). A remote item
     * adds a space and its uri, an item without a title uses its uri alone, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                text = audioItem.isRemote() ? (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + audioItem.uri : nowPlaying;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Storage gate of the set-as-sound flow. With the write permission already granted (0),
     * request codes 1, 2 and 3 become ringtone types 1, 2 and 4 and run at once; otherwise the
     * pending fields carry the request to onRequestPermissionsResult, through a rationale dialog
     * first when the platform says one should be shown.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The listener tells the dialog's buttons apart by which: only the positive one goes
            // on to the system permission prompt with the pending request code, and every other
            // outcome, including cancel, drops the request.
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio365072.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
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
        } else {
            // The request code travels through the system prompt and comes back to
            // onRequestPermissionsResult, which maps it to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's playlist file with maxAge in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.action.LOAD", null,
                this, Audio365072_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365072_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows a dialog carrying the message; the same click listener is passed twice, and the cancel
     * listener covers a dismissal without a button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(onClickListener).b(onClickListener).setOnCancelListener(onCancelListener).a().show();
    }

    /**
     * Receives a stream's status result: clears the pending lookup, then on the handler removes
     * the progress dialog, fills the track-info fields and shows the result dialog. A null or
     * empty() result shows just the item's title; otherwise the song title follows after a blank
     * line, for example Radio One, two line separators, then Some Song.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastText;
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak and maximum listeners and bitrate, one per line.
                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + separator
                                + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + separator
                                + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + separator
                                + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the tint color, SHUFFLE keeps the current drawable and
     * uses the accent color, and any other value resets to the tinted icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, shuffling only when turning
     * shuffle on. The service list is shuffled again only when its order differs from the screen's
     * freshly shuffled one or there is no screen list, so a list both of them share is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously; the enum name stored here is what getShuffleMode
                // reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
     * accent color, ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the screen's list, redraws the icon and stores the
     * enum name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows pause instead of play only when the caller says playing and the service is on this
     * screen's list; otherwise play shows. The buttons are looked up once and then reused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when url is non-null and differs from the last stream that gave no status result, so a
     * repeat lookup of that stream is skipped.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Resolves the name through the bound cache service's getCachePath and checks the file on
     * disk; false without a bound service or with a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Write-settings gate of the set-as-sound flow: stores the request, explains why, and on the
     * positive button opens the system write-settings screen for this package. Its result returns
     * to onActivityResult under REQUEST_SET_AS_RINGTONE, which then moves on to the storage gate.
     */
    private void showWriteSettingsRationale(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                        startActivityForResult(intent, REQUEST_SET_AS_RINGTONE);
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
     * Reuses one Toast, so a new message replaces the text on screen instead of queuing another
     * toast; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Points the service at the given playlist, keeping the playing track selected when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list equals the old screen list, the index is left as it is.
                // When it is neither that nor the same list as newPlaylist, the service keeps its
                // own list and nothing changes.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the one playing; otherwise the
                    // playing item is looked up in the new list, first as an item and then by uri.
                    // Example: the service says index 3 but plays b.mp3, which sits at 5 in the
                    // new list, so index 5 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Types 1, 2 and 4 name ringtone, notification and alarm sound; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * A textColor of -1 means none was given: the accent then comes from the toolbar theme's
     * primary text color, or keeps its old value when the theme attribute is missing. The tint is
     * the theme's secondary text color derived from the accent, or the accent itself. Transport
     * buttons, title and times get the accent; the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = this.accentColor;
            }
        } else {
            this.accentColor = textColor;
        }
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * ringtoneType is 1, 2 or 4. Saving needs mounted external storage. Live streams cannot be
     * used, and a device without telephony cannot set type 1.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for type 1. Each failure shows a long toast and stops; success hands the item,
        // the list's folder and the type to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Marks the track current, then hands this screen's list to the service and sends the play
     * action with the index. The item is fetched through the adapter, so a position the adapter
     * cannot supply starts nothing.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(position);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar treat the title as unset and take
            // the service's now-playing text.
            this.trackTitleView = null;
            // When unbound, the same play intent also binds; the seek bar update then waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Seeds the manager's static current playlist with one built without tracks but carrying this
     * screen's title, id and stored modes, then asks the manager to build it from the four track
     * resource arrays and save it to the playlist file. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365072_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio365072/playlist_831901_710560_365072";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio365072_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365072_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365072_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365072_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365072_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365072_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * After creating or updating the adapter, the list scrolls back to the saved "listIndex". A
     * pending auto-play or resume runs only while the service is stopped, or is paused on a
     * different list.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = this.getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (this.playlist != null && this.playlist.getCurrentIndex() == -1 && this.playlist.isValidIndex(currentTrack)) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        // The adapter is created once with this activity as both row listeners; later lists only
        // replace its data, so the scroll position below is reapplied each time.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio365072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaylistState; 0 when nothing
            // was stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Only a stopped service, or one paused on another playlist, starts the
                // auto-play track; a service that is preparing is already starting one.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending resume nothing more happens, and resumePending is not touched.
                if (!this.resumePending) {
                    return;
                }
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            this.resumePending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this screen's scroll row, current track and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException on a
     * name that is not a RepeatMode. The list, service and OFF fallbacks only apply when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as key and default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0, and with a
     * playlist also its player state name and current index, which refreshPlaylistView reads back.
     * Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this screen's, whether or not sound is
     * playing; most broadcasts and controls here act only in that case.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M (API 23); earlier versions need no separate
     * grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts a device as having telephony unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh menu item yet, only remembers the request; onCreateOptionsMenu calls back
     * here once refreshItem is known.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any remembered request, so a menu created later does not start the indicator.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Full redraw of the transport area. With no service, or one on another list, everything
     * resets to 0:00 and no_track, blinking stops and the rows redraw. Otherwise the bar spans the
     * duration once the service is prepared, shows the position, starts the one-second ticker
     * while playing, and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String text;
            int position;
            int duration;
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text only replaces the title when no title view is
                // cached, no text was set, or no_track is showing, so other text already on screen
                // stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still plays this list; the
                    // time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current list over through the manager's static current playlist and asks it to
     * write the playlist file; the outcome returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.action.SAVE", null,
                this, Audio365072_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365072_playlist.json");
        Audio365072_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have hidden it; does nothing
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions from the adapter start nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected reads back. Track info needs a
     * real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365072_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: with writing now allowed, a pending request moves
     * on to the storage gate; otherwise it is dropped. Every result then also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (canWriteSettings()) {
                    if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                        setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and starts its current index, or 0 without a
     * list. Prev and next drive the service when it plays this list and otherwise only move the
     * list's selection. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    /**
     * Item id is the row position, group id the action. Groups 1 to 3 pass the write-settings
     * gate, then the storage gate; 4 shares the row's description; 11 to 19 download and play,
     * queue, cancel, play, pause, stop, restart and delete a cached copy. Only an id of -1 or an
     * unknown inner group reaches the superclass; everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // break menuGroups leaves both switches and lands on the final return true; a
                // plain break inside the inner switch lands after it, at its own return true.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            showWriteSettingsRationale(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            showWriteSettingsRationale(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            showWriteSettingsRationale(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String description = describeNowPlaying(item);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, new Object[]{SourceNames.getName(this, this.sourceId)}) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // A fresh request code from IdGenerator keeps each
                                        // PendingIntent distinct; PendingIntent matches and reuses
                                        // an earlier one when the request code and intent are
                                        // equal.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        // This play intent names the track index, the list id, the
                                        // manager's action prefix, the title when present and a
                                        // PendingIntent that loads the playlist file; it is handed
                                        // to the cache service to fire after the download.
                                        Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio365072_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio365072_PlaylistManager.buildLoadIntent(this, "Audio365072_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service downloads directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent to
                                            // AudioCacheService.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    // Queuing only accepts downloadable tracks that are not live
                                    // streams, the same rule as download-and-play.
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop only act when the row is the current track of the
                                // list the service plays; startPosition 0 and no auto-resume are
                                // set first.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Restart: on the playing row the service seeks to 0 and the
                                // cached progress resets; on any other row only the cached
                                // progress resets, which needs the cache service. The rows redraw
                                // when either applied.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean handled = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        // A bound cache service deletes directly; otherwise a
                                        // DELETE intent does it.
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the row becomes pendingTrackItem, and showing the progress dialog
                // makes onPrepareDialog start its lookup.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the controls and list, restores track-info and menu state from the bundle, then gets a
     * playlist: from the manager when the track arrays are expandable, built here when they are
     * not, or left to a load that is already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365072_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is looked up without a null check, and later code reads its adapter
        // directly.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState; a saved pendingTrackItem also
            // counts as a pending track-info lookup.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.resumePending = false;
        // While the manager is already loading, no second request goes out: a fresh start only
        // recomputes the expandable flags, and a running expansion shows the refresh indicator.
        if (!Audio365072_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio365072_track_types, R.array.Audio365072_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day; 0 is passed instead when a track-info dialog is showing
                // or pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable arrays become the playlist directly, with the stored shuffle and
                // repeat modes and this class's name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio365072/playlist_831901_710560_365072";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio365072_track_files,
                        R.array.Audio365072_track_titles, R.array.Audio365072_track_descriptions,
                        R.array.Audio365072_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio365072_track_types,
                        R.array.Audio365072_track_files);
            }
            if (Audio365072_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme; onToolbarSwatchReady
        // may apply real ones later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is built once until removeDialog, after which the next showDialog
     * builds it anew; onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a(R.string.track_info_dialog_title).a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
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
            case GET_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the running lookup with interruption and forgets both it and
                // its item; without a running lookup nothing else happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when enabled and removed otherwise. The
     * refresh item exists only when needRefresh is set, and a progress request made before this
     * point is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text, plus the uri of a remote item,
     * while the service is prepared; else from the list's current item; else the listening_to line
     * with the source name. The two shuffle items report unhandled, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String description = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to, new Object[]{SourceNames.getName(this, this.sourceId)}) : description;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Storing here lets refreshPlaylistView restore the latest row and track when the screen comes
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainedInstance = false;
    }

    /**
     * For the result dialog, fills each section and hides heading, line and text for an empty
     * value. For the progress dialog, starts the lookup that suits pendingTrackItem: stream status
     * for live streams, embedded tags for assets, the url otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = this.trackInfoView.findViewById(R.id.album_heading);
                sectionLine = this.trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = this.trackInfoView.findViewById(R.id.year_heading);
                sectionLine = this.trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                sectionLine = this.trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(this.trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so the new text is laid out first, since scrollTo is
                    // limited by the content's laid-out height; the saved offset is only reapplied
                    // on this path, when a description shows.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // A stream already known to give no status result skips the network and shows the
                // plain title at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // The task tells a stream with no status page by its result (null or empty()).
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfoDialog(audioItem, trackInfo);
                            }
                        });
                        this.pendingTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // Shared by the asset and url lookups: removes the progress dialog, keeps the
                // item's own title when none was found, and shows the result dialog with artist,
                // album and year.
                TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        pendingTask = null;
                        pendingTrackItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
                        // folder opens a.mp3 directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup; the removal is posted
                        // because this runs while showDialog is still preparing the progress
                        // dialog.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                this.pendingTask = urlInfoTask;
                urlInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up: the progress dialog is removed right after it appears.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
     * Storage permission answer: codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and go ahead
     * only when the first result is granted (0). The pending request is cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an expanded list is expanded again, a saved one is reloaded
     * with the one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio365072_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back under the same keys; the track-info scroll is read from the
     * open dialog, so a rebuilt dialog returns to the same offset.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with START only when it is not already bound or binding, then registers the
     * four local receivers once each. onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceStarting)) {
            this.serviceStarting = true;
            // The START action binds without choosing a track; playTrack's PLAY intents select
            // one.
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!this.cacheBound) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is kept in a field so onStop can unregister that exact object; a non-null
        // field skips registering again. LocalBroadcastManager only delivers broadcasts sent
        // inside this app.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // Redraws from whatever service is already known; a fresh binding redraws again in
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio365072_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means none, and the controls bar keeps its color; the text color, which
     * may also be -1, still goes through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Receives results of the manager's load, expand, save and error work. A loaded or expanded
     * list is taken from the manager's static current playlist, given the stored modes, matched
     * with the service and redrawn; a load that found nothing triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: the service is repointed
                // only when it exists and is empty or on the same list. With no service the flag
                // is false, so the setPlaylist call below is never reached with a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio365072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is written straight back to the playlist file.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio365072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // An expansion ends the refresh indicator whether or not a list came back.
                hideRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling the previous pass keeps its result from redrawing the rows, since
            // onPostExecute checks isCancelled.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio365072.this;
            cacheSyncTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts only touch the screen while the service plays this screen's list.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name. Preparing shows pause and resets the
                // time, Stopped resets and blanks a real title, Playing redraws fully, which
                // restarts the ticker, and Paused shows play and blinks the time. The rows redraw
                // after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // An empty text becomes no_track; while stopped, a real title already showing
                    // is blanked instead of replaced.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                // An error message takes the title line's place; TRACK_CHANGED alone changes
                // nothing here.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the files on disk, the cache settings and the
     * service's current track. doInBackground runs off the main thread and reads the activity's
     * fields directly; it returns whether any record changed, and onPostExecute then redraws the
     * rows unless the pass was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio365072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the playing item is AudioItem.empty(),
                    // and each track is compared with that instead.
                    AudioItem playingItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every track, so a newer pass or onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A record flagged cached keeps the flag only while caching is on
                                // and its file exists; a downloaded but unflagged record gets the
                                // flag when both hold and falls back to NONE otherwise. Example:
                                // with caching switched off, every cached track loses its flag.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams go to the download queue; a record still marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as it was.
                            if (isActive && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file and flag checks run, and no play states
                    // change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the pass finished, changed something and the list view still
            // exists.
            if (!isCancelled() && changed.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
