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

public class Audio365064 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Maximum playlist age handed to loadPlaylist: 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     * onCreate passes 0 instead when a track-info dialog or lookup was active at the last save,
     * and onRestart passes this value when the manager reports SAVED.
     */
    private static final long PLAYLIST_EXPANSION_PERIOD = 86400000L;

    /**
     * Request codes 1 to 3 double as the pendingType values; applyWithStoragePermission and
     * onRequestPermissionsResult each map them back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, so the three must stay distinct from each other and from
     * 50.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE_SET = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SET = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SET = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SEETINGS = 50;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable queries it with this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar colour reported by onToolbarSwatchReady other than -1; the same colour is
     * painted onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state, and updatePlaybackUi and AudioServiceReceiver compare it with the
     * no_track string to decide whether a real title is on screen.
     */
    private String statusText;
    /**
     * Set only by playbackConnection and cleared in onDestroy; onServiceDisconnected leaves it in
     * place, so every use tests it for null rather than relying on serviceBound.
     */
    private AudioService playbackService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound AudioCacheService, or null until cacheConnection connects; the download and delete
     * actions fall back to explicit service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered, which keeps onStart from
     * registering it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver audioPlaylistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache reconciliation runs: AudioCacheServiceReceiver cancels the previous task
     * before starting a new one, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold the content of track-info dialog 2 so
     * onPrepareDialog can rebuild it after a configuration change; all of them go into the saved
     * instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running behind progress dialog 3; non-null at save time means a
     * lookup was in flight, which onCreate reads back as networkDelay.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status lookup came back null or empty; written from the
     * lookup callback, hence volatile, and read by isNewUrl to skip the network call for that
     * stream next time.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays describe a playlist that goes through the playlist manager; it
     * decides between loading from the JSON file and building the list in place, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the next service connection or playlist refresh may
     * start track 0; onCreate sets it false.
     */
    private boolean resumePlayPending;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item kept from onCreateOptionsMenu for the refresh animation; null when the
     * refresh entry was removed.
     */
    private MenuItem menuItem;
    /**
     * Records a refresh animation asked for while menuItem was null, so onCreateOptionsMenu can
     * start it once the item exists; saved across configuration changes.
     */
    private boolean refreshAction;
    /**
     * Whether the options menu keeps the refresh entry; set in onCreate when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 is meant to be open; the dialog's button and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatus playbackTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index given to SourceNames.getName to build the share text when no track text is available;
     * -1 as set here.
     */
    int streamLabelIndex = -1;
    /**
     * Ringtone request carried across the rationale dialogs, the permission callback and the
     * write-settings screen, since those callbacks only receive a request code; -1 in both fields
     * means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the theme during
     * onCreate and again from the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind a second time; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that decide which context-menu entries onCreateTrackMenu adds and which
     * onContextItemSelected honours; ringtone, notification and alarm entries start disabled and
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Visibility to apply on the next blink step; flipped after each step.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as dialog
     * switches from lookup callbacks, run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed once, by whichever of
     * the service connection or refreshPlaylistView first sees both a playlist and the service,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection this reads the service from the binder, redraws the controls and reconciles
     * playlists: if the service already holds a non-empty list with the same tracks, the activity
     * adopts that object so both read one current index and state; if the service has no tracks it
     * receives ours; a different non-empty list is left alone. A pending autoplay or resume is
     * then served.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder must be a ServiceBinder; any other binder makes the cast throw
                    // ClassCastException.
                    playbackService = (AudioService)((ServiceBinder)service).serviceRef.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    // A service already paused on our list makes the elapsed time blink straight
                    // away, as a Paused broadcast would.
                    if(playbackService != null && isPlayingOurPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    if (playlist != null && playbackService != null) {
                        final Playlist servicePlaylist = playbackService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            // Adopting the service's object lets index changes made by the service
                            // show up in the adapter without copying between two lists.
                            if(playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                playbackService.startPosition = 0;
                                playbackService.setAutoResume(false);
                                final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                                if(adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // The service is empty, so ours becomes its playlist, starting at
                            // position 0 without auto-resume.
                            playbackService.setPlaylist(playlist);
                            playbackService.startPosition = 0;
                            playbackService.setAutoResume(false);
                        }
                        // Autoplay only replaces a stopped service or one paused on a different
                        // list. Example: autoPlayTrack 3 while our list is playing leaves playback
                        // alone and still resets autoPlayTrack to -1, so the request is not
                        // replayed on a later connection.
                        if (autoPlayTrack >= 0) {
                            if (playbackService.isStopped() || (playbackService.isPaused() && !playlist.isSameAs(playbackService.getPlaylist()))) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            resumePlayPending = false;
                        } else if (resumePlayPending) {
                            playTrackAt(0);
                            resumePlayPending = false;
                        }
                    }
                    // Indicators are read from stored preferences, so they are redrawn whether or
                    // not a playlist exists.
                    updateIndicators();
                }
                // Only the flag is cleared; playbackService keeps its old reference, so onStart
                // will bind again while callers still test playbackService itself.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Connecting tells the cache service which file is current and then asks it to preload this
     * screen's cache file, in that order; AudioCacheServiceReceiver reacts to the service's LOADED
     * broadcast.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCurrentFilename("audio_cache.dat");
                    cacheService.preload("Audio365064_cache.dat");
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Losing the cache service drops playbackTask along with the flag.
                    cacheBound = false;
                    playbackTask = null;
                }
            };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, so the time flashes
     * while playback is paused; stopTitleBlink leaves it visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed-time text to the service position; -1 from the service shows
     * 0:00. It reposts itself every 1000 ms only while the service is playing, so a pause or stop
     * ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && playbackService != null) {
                final int position = playbackService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playbackService.isPlaying()) {
                    seekBar.postDelayed(Audio365064.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then a bracket of whichever of album, artist
     * and year are non-empty, then the URI for remote items. Example: title "Intro", no album,
     * artist "Band", year "1999" gives "Intro (Band, 1999)", and a remote item adds a space and
     * its URI. An untitled track uses its URI alone or an empty string, and a null item formats an
     * empty name.
     */
    private String buildListeningText(AudioItem trackItem) {
        if(trackItem != null) {
            String title = trackItem.title;
            if(title != null && title.length() > 0) {
                final String album = trackItem.album;
                final String artist = trackItem.artist;
                final String year = trackItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Album leads when present, otherwise artist, otherwise year, and each later field
                // is joined with ", ".
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", "+artist;
                        }
                        if(hasYear) {
                            title += ", "+year;
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", "+year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty on this branch, so the URI is added after a space.
                if (trackItem.isRemote()) {
                    title += title.length() > 0 ? " " + trackItem.uri : trackItem.uri;
                }
            } else {
                String name = trackItem.uri;
                if(name != null && name.length() > 0) {
                    title = trackItem.uri;
                } else {
                    title = "";
                }
            }
            return getString(R.string.listening_to, title);
        } else {
            return getString(R.string.listening_to, "");
        }
    }

    /**
     * Checks for the storage write permission, then calls setRingtone. The operation is cancelled
     * if the permission is denied.
     */
    private void applyWithStoragePermission(final int type, final int trackIndex) {
        // Stored before any dialog so the rationale listeners and onRequestPermissionsResult,
        // which receive only a request code, can find the track again.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When Android asks for a rationale, the message is shown first and the system request
            // is made only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:    // Ok
                                        // pendingType equals type here, so the request code is
                                        // again 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio365064.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                                    // The negative button or any other choice abandons the
                                    // request.
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask directly, using the ringtone kind as the request code so
            // onRequestPermissionsResult can tell which type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already held: run the request now; a type outside 1 to 3 does nothing.
        switch(type) {
            case PERMISSION_REQUEST_CODE_RINGTONE_SET:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SET:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SET:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared because the request completed here rather than through a callback.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing maxAgeMillis
     * as its maximum age. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver, where NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.action.LOAD", null, this, Audio365064_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365064_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows message in a dialog wired to one click listener and one cancel listener. Callers
     * switch on the which argument and treat anything but BUTTON_POSITIVE as a refusal, and the
     * cancel listener covers back-press or outside-tap dismissal, so each caller clears its
     * pending state on both paths.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener defaultResponseListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message)
                .a(defaultResponseListener)
                .b(defaultResponseListener)
                .setOnCancelListener(cancelListener);
        final Dialog dialog = builder.a();
        dialog.show();
    }

    /**
     * Fills the dialog-2 fields from a live-stream status result. With data, the title gets the
     * current song after a blank line, and the status text lists online or offline, current and
     * unique listeners, peak, maximum and bitrate, one per line; example: item "Radio" and song
     * "News" give "Radio", a blank line, then "News". Without data only the item title and
     * description remain. Artist, album and year are cleared either way, so their rows are hidden.
     */
    private void fillTrackInfo(final AudioItem playlistItem, final TrackInfo2 trackInfo2) {
        String info;
        if(trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? playlistItem.title+crlf+crlf+trackInfo2.getSongTitle() : playlistItem.title;
            // A non-zero status selects the online text; zero selects offline.
            int statusId = trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            info = getString(statusId)+crlf+
                    getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)+crlf+
                    getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)+crlf+
                    getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)+crlf+
                    getString(R.string.metadata_bitrate, trackInfo2.bitrate);
        } else {
            trackInfoTitle = playlistItem.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playlistItem.description;
    }

    /**
     * Called from lookup callbacks, so the dialog switch is posted to uiHandler: progress dialog 3
     * is removed, the fields refilled, the scroll reset to the top and dialog 2 shown. infoTask
     * and trackInfoItem are cleared first so a save during the switch does not record a lookup in
     * flight.
     */
    private void showTrackInfo(final AudioItem playlistItem, final TrackInfo2 trackInfo2) {
        infoTask = null;
        trackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(playlistItem, trackInfo2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(playlistItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive colour, SHUFFLE keeps the current
     * drawable and tints it active, and any other mode falls back to the inactive plain icon.
     */
    void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * stores the choice and shows toastMessage when it is non-empty. The options menu passes null,
     * so no toast appears there; the indicator button passes a message.
     */
    void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playbackService != null) {
            servicePlaylist = playbackService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled again only when it does not already share the activity
            // list's order; with no activity playlist it is shuffled whenever SHUFFLE is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // constant makes valueOf throw IllegalArgumentException for older stored values;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour and ALL_TRACKS the plain icon in the active colour; other modes fall back to
     * the inactive plain icon.
     */
    void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Service first, then the activity playlist, the indicator, the REPEAT_MODE preference and an
     * optional toast; the stored-name rule of setShuffleMode applies to getRepeatMode too.
     */
    void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if(playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds our list, so playback of another list still shows play here. The buttons are
     * looked up lazily because the fields may be null before the controls exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean weArePlaying = playing ? isPlayingOurPlaylist() : false;
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (weArePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (weArePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream; with lastBadUrl null every
     * non-null URI counts as new.
     */
    private boolean isNewUrl(String testUrl) {
        return testUrl != null && !testUrl.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean fileExists(String name) {
        return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getCachePath(name)).exists();
    }

    /**
     * First stage when the settings grant is missing: the pending request is stored, a rationale
     * explains the need, and the positive button opens the system write-settings screen with
     * request code 50. onActivityResult then resumes the request; refusing or cancelling clears
     * it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        pendingType = ringtoneType;
        pendingTrackIndex = track;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:    // Ok
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_CODE_WRITE_SEETINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Makes the given playlist the service's playlist, carrying over the service's current track
     * and playback state when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing to remap when the service list equals the activity's current one.
                // Otherwise the new list must hold the same tracks as the service's, or the method
                // returns without handing it over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item there is the one actually
                    // playing; otherwise the playing item is located in the new list by identity,
                    // then by URI. Example: playing item at index 4 of the old list and at 2 in
                    // the new one gives current index 2; not found gives -1 and the new list keeps
                    // its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playbackService.getCurrentItem())) {
                        AudioItem trackItem = playbackService.getCurrentItem();
                        if (trackItem != null) {
                            currentIndex = newPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied from the service whenever it had a list, even when the
                // index step was skipped.
                newPlaylist.playerState = playbackService.getState();
            }
            // Reached also when the service had no list, which then simply receives the new one
            // from position 0.
            playbackService.setPlaylist(newPlaylist);
            playbackService.startPosition = 0;
        }
    }

    /**
     * uiColor -1 means take the primary text colour of the toolbar theme; any other value is used
     * as the active colour. The inactive colour is the theme's secondary text colour relative to
     * it, or the active colour when no toolbar theme is set. Transport buttons and times get the
     * active tint and the shuffle and repeat indicators the inactive one, until updateIndicators
     * retints them per mode.
     */
    private void applyThemeColors(int uiColor) {
        if (uiColor == -1) {
            final int uiTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (uiTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, uiTheme));
            }
        } else {
            activeColor = uiColor;
        }
        inactiveColor = activeColor;
        final int uiTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (uiTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, uiTheme), activeColor);
        }
        ImageView playOrPause = (ImageView)findViewById(R.id.play);
        if(playOrPause != null) {
            playOrPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playOrPause = (ImageView)findViewById(R.id.pause);
        if(playOrPause != null) {
            playOrPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(activeColor);
        }
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevOrNext = (ImageView)findViewById(R.id.prev);
        if(prevOrNext != null) {
            prevOrNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        prevOrNext = (ImageView)findViewById(R.id.next);
        if(prevOrNext != null) {
            prevOrNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatAndShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(repeatAndShuffle != null) {
            repeatAndShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        repeatAndShuffle = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatAndShuffle != null) {
            repeatAndShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, pos is valid, the track
     * is not a live stream and, for ringtones, that the device has telephony; each failure shows a
     * long toast and stops. On success SetRingtoneService receives the item, the playlist folder
     * and the type. ringtoneType must be one of the three RingtoneManager types, as
     * getRingtoneTypeName throws for any other on the paths that name it.
     */
    private void setRingtone(final int pos, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final AudioItem trackItem;
            if(playlist != null) {
                if(playlist.isValidIndex(pos)) {
                    trackItem = playlist.getItem(pos);
                } else {
                    trackItem = null;
                }
                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(ringtoneType);
                        typeString = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, typeString, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio a ringtone is refused, while notification and alarm
                    // sounds are still allowed.
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setRingtoneIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in our playlist and, when the adapter has an item there and the
     * service is known, hands the list to the service and starts it with a play intent carrying
     * the index. trackTitleView is dropped so the title view is looked up afresh. If not yet
     * bound, the same intent is used to bind and the controls refresh on connection; otherwise
     * they refresh now. trackList must be non-null.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if((adapter != null ? adapter.getItem(trackIndex) : null) != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.startPosition = 0;
            playbackService.setAutoResume(false);
            final Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()+"_event");
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+type);
    }

    /**
     * statusText is recorded before the view lookup so saved state and later comparisons see the
     * text even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file. A header playlist with the title, automatic expand policy, stored
     * shuffle and repeat modes and this class's name as id is stored as the manager's current
     * playlist before the intent is sent. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365064_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365064/playlist_831901_710560_365064";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id also set in onCreate and passed as PLAYLIST_ID for
        // download-then-play.
        expander.id = getClass().getName();
        Audio365064_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365064_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365064_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365064_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365064_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365064_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        /**
         * Create an Adapter to bind the items with the View or update the existing adapter
         */
        if(trackList == null) {
            return;
        }
        // The adapter is created once. Later loads only swap the playlist, which keeps the
        // RecyclerView's scroll state.
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        // Applied only when the loaded list has no current index and the saved one is in range, so
        // a list that already knows its track keeps it.
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365064));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row saved by savePlaybackState, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay is checked here as well as in playbackConnection because either the playlist or
        // the service may arrive first; whichever runs with both present serves the request. The
        // rule matches: only a stopped service, or one paused on another list, is replaced.
        if (playlist != null && playbackService != null) {
            if(autoPlayTrack >= 0) {
                boolean onCurrentList = playlist.isSameAs(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !onCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No autoplay and no pending resume: nothing to start.
                if(!resumePlayPending) {
                    return;
                }
                boolean onCurrentList = playlist.isSameAs(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !onCurrentList)) {
                    playTrackAt(0);
                }
            }
            resumePlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while
     * getPreferences(MODE_PRIVATE) keeps the per-activity list position, player state and current
     * track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that matches no constant makes valueOf
     * throw. The fallback to the playlist, then the service, then OFF applies only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
        ) : null;
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
        ) : null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state name and current index. Nothing is saved before layoutManager exists;
     * refreshPlaylistView reads listIndex and currentTrack back.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Ours" means the service holds a list with the same tracks, whether it is playing, paused or
     * stopped; a null service or playlist gives false.
     */
    private boolean isPlayingOurPlaylist() {
        return playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions allow it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the animation call is made and refreshAction becomes false;
     * without it refreshAction stays true so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean started = false;
        if(menuItem != null) {
            android.support.v4.view.MenuItemCompat.b(menuItem);
            started = true;
        }
        refreshAction = !started;
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows 0:00.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears refreshAction too, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(menuItem != null) {
            android.support.v4.view.MenuItemCompat.a(menuItem);
        }
        refreshAction = false;
    }

    /**
     * Redraws the controls from the service. When the service holds our list the seek bar is
     * enabled; if a track is prepared its maximum becomes the duration, position and duration
     * texts are set and the once-per-second updater starts while playing. Otherwise everything
     * resets to 0:00 and no_track, blinking stops and rows redraw. A missing seek bar skips all of
     * it.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playbackService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if(playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The service title is taken only when the title view was dropped, no text was
                    // set or the text is no_track; other text, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = playbackService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = playbackService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 from getDuration shows 0:00 as the total.
                    int duration = playbackService.getDuration();
                    if(duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Update progress once per second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A drag seeks only while the service
                // still holds our list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if(fromUser && playbackService != null) {
                            if(isPlayingOurPlaylist()) {
                                playbackService.seekTo(progress);
                            }
                            final String positionText = TimeFormatter.format(progress);
                            setCurrentTimeText(positionText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playbackService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // trackList must be non-null here; rows redraw to reflect the reset state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the activity's playlist as the manager's current one, then asks it to write the JSON
     * file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.action.SAVE", null, this, Audio365064_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365064_playlist.json");
        Audio365064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Needs the time view; it is set visible again so a stop midway through a blink does not leave
     * it hidden.
     */
    private void stopTitleBlink() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored modes rather than the playlist's fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrackAt, which itself checks that
     * the adapter holds an item there.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Group ids tell onContextItemSelected which action was chosen (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index.
     * Info needs an item at that index, ringtone also needs telephony, and each entry needs its
     * allowed flag; an invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem playlistItem = playlist.getItem(trackIndex);
            if(playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title string reported to the base class for analytics; the next override reports the type as
     * "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is answered by the shared parentChecker.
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
     * Return from the write-settings screen: if the grant now holds and a request is pending,
     * continue with the storage-permission step; if not, drop the pending request. Every request
     * code also reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == PERMISSION_REQUEST_CODE_WRITE_SEETINGS) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands our list to the service and plays its current index,
     * or index 0 with no playlist; pause and stop send the service's matching action. Previous and
     * next act on the service when it holds our list, otherwise they only move our playlist's
     * current index and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF.
     */
    @Override
    public void onClick(final View view) {
        if(view == null) return;
        final int viewId = view.getId();
        if(viewId == R.id.play) {
            if(playbackService != null) {
                playbackService.setPlaylist(playlist);
                playbackService.startPosition = 0;
                final Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(viewId == R.id.pause) {
            if(playbackService != null) {
                final Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                startService(pauseIntent);
            }
        } else if(viewId == R.id.stop) {
            if(playbackService != null) {
                final Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                startService(stopIntent);
            }
        } else if(viewId == R.id.prev) {
            // Service-driven skip only for our list; otherwise the move is local and playback is
            // untouched.
            if(isPlayingOurPlaylist()) {
                final Intent prevIntent = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
                startService(prevIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.next) {
            if(isPlayingOurPlaylist()) {
                final Intent nextIntent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the track index as item id; item id -1 or an
     * unknown group goes to the base class. Any known group ends in true, even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        if(menuId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Storing the item and showing dialog 3 starts the lookup in onPrepareDialog.
        case 6: // track info
            if(playlist != null) {
                final AudioItem playlistItem = playlist.getItem(menuId);
                if(playlistItem != null) {
                    playlistItem.type.isLiveStream();
                    trackInfoItem = playlistItem;
                    showDialog(3);
                }
            }
            return true;
        // Ringtone, notification and alarm share a two-stage path: the write-settings grant first,
        // through the system screen when missing, then the storage permission inside
        // applyWithStoragePermission.
        case 1: // ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE_SET, menuId);
                    return true;
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE_SET, menuId);
                    return true;
                }
            }
            break;
        case 2: // notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SET, menuId);
                    return true;
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SET, menuId);
                    return true;
                }
            }
            break;
        case 3: // alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SET, menuId);
                    return true;
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SET, menuId);
                    return true;
                }
            }
            break;
        case 4: // share
            if(shareAllowed) {
                Intent shareIntent = null;
                if(playlist != null) {
                    final AudioItem trackItem = playlist.getItem(menuId);
                    if(trackItem != null) {
                        String text = buildListeningText(trackItem);
                        // Empty text falls back to a placeholder name from SourceNames.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, SourceNames.getName(this, streamLabelIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Downloads a track and plays it when done. The play request is a PendingIntent to
        // AudioService carrying the index, playlist id, manager action prefix and title, plus a
        // nested PendingIntent that reloads the playlist file so the request can be served without
        // this screen. Each PendingIntent gets a fresh IdGenerator code, since Android hands back
        // an existing PendingIntent for an equal intent with the same code, old extras included.
        // The download goes to the bound cache service or an explicit DOWNLOAD intent.
        case 11: // download, then play
            if(playlist != null) {
                final AudioItem playlistItem = playlist.getItem(menuId);
                if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist pendingPlaylist = playlist;
                    String pendingTitle = playlistItem.title;
                    Intent playPending = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                    playPending.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", menuId);
                    playPending.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    if(pendingPlaylist != null) {
                        playPending.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", pendingPlaylist.id);
                    }
                    playPending.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365064_PlaylistManager.getActionPrefix());
                    if(pendingTitle != null && !pendingTitle.isEmpty()) {
                        playPending.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", pendingTitle);
                    }
                    /*
                     * Intent to load the playlist so it can be processed if the activity is not running.
                     */
                    Intent loadPlaylist = Audio365064_PlaylistManager.createLoadIntent(this, "Audio365064_playlist.json");
                    playPending.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playPending, 0);
                    if(playPendingIntent != null) {
                        if(cacheService != null) {
                            cacheService.download(playlistItem.uri, false, true, playPendingIntent);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                    } else {
                        // Without a PendingIntent nothing is downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        // Queues a download only, through the bound service or a DOWNLOAD intent with AUTOPLAY
        // false; live streams and non-downloadable items are skipped.
        case 12: // download
            if(playlist != null) {
                final AudioItem trackItem = playlist.getItem(menuId);
                if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if(cacheService != null) {
                        cacheService.enqueueDownload(trackItem.uri);
                        return true;
                    }
                    final Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        // Cancelling needs the bound cache service.
        case 13: // cancel download
            if(playlist != null && cacheService != null) {
                final AudioItem trackItem = playlist.getItem(menuId);
                if(trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                    return true;
                }
            }
            break;
        // Groups 14 and 15 both play the chosen track.
        case 14:
        case 15:
            playTrackAt(menuId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the chosen track is the current one of our list on the
        // service.
        case 16: // pause
            if(playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                playbackService.startPosition = 0;
                playbackService.setAutoResume(false);
                Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;
        case 17: // stop
            if(playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                playbackService.startPosition = 0;
                playbackService.setAutoResume(false);
                Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                startService(stopIntent);
                return true;
            }
            break;
        // Rewinds to 0: the current track of our list is seeked and its saved progress reset; any
        // other track only has its saved progress reset, which needs the cache service. Rows
        // redraw when something changed.
        case 18: // back to the start of the track
            if(playbackService != null && playlist != null) {
                boolean changed = false;
                if(playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    playbackService.startPosition = 0;
                    playbackService.setAutoResume(false);
                    playbackService.seekTo(0);
                    if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuId), 0);
                    }
                    changed = true;
                } else if(cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(menuId), 0);
                    changed = true;
                }
                if(changed) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Deletes the cached copy through the bound service or an explicit DELETE intent.
        case 19: // delete download
            if(playlist != null) {
                final AudioItem playlistItem = playlist.getItem(menuId);
                if(playlistItem != null) {
                    if(cacheService != null) {
                        cacheService.deleteCached(playlistItem.uri);
                        return true;
                    }
                    final Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", playlistItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate and wire the controls, set up the list, restore
     * saved state, read AutoPlayTrack, then pick the playlist source. If the manager is already
     * loading or expanding, its broadcast will deliver the list; an expandable list is loaded from
     * the JSON file; otherwise the list is built at once from the resource arrays and shown.
     * Volume keys, ads, rotation and colours follow.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365064_activity_title);
        ImageButton btn;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of assigning it a new one.
            stub.setInflatedId(View.NO_ID);
            View controller = stub.inflate();
            if(controller == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        /**
         * Populate our list with tracks.
         */
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // need not relayout itself for them.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean networkDelay = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, unusual spellings included.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight at save time shortens the playlist max age to 0 below.
            networkDelay = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resume-on-open is off for every creation.
        resumePlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the list
        // arrives by broadcast, and only an expansion restarts the refresh animation.
        boolean isAppRestart = Audio365064_PlaylistManager.isLoadingOrExpanding(this);
        if(isAppRestart) {
            // Expandability and the refresh entry are recomputed only without saved state; the
            // saved values stand otherwise.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365064_track_types, R.array.Audio365064_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio365064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365064_track_types, R.array.Audio365064_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Max age 0 when the track-info dialog or a lookup was active, otherwise 24 hours.
                loadPlaylist(showingTrackInfo || networkDelay ? 0 : PLAYLIST_EXPANSION_PERIOD);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365064/playlist_831901_710560_365064";
                // addTracks reads the parallel files, titles, descriptions and types arrays.
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio365064_track_files, R.array.Audio365064_track_titles, R.array.Audio365064_track_descriptions, R.array.Audio365064_track_types);
                loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads into Banner Views
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView so onPrepareDialog can
     * fill it; its button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup and removes the dialog so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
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
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action when enabled, otherwise removes it. The refresh
     * entry stays only when needRefresh, and a refresh animation requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            menuItem = menu.findItem(R.id.refresh);
            if(refreshAction) {
                startRefreshAnimation();
            }
        } else {
            menuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        playbackService = null;
        super.onDestroy();
    }

    /**
     * Go to current track scrolls to its row or toasts no_current_track; refresh saves the list
     * position before rebuilding the playlist; repeat entries need a playlist; share builds its
     * text from the service's now-playing text plus a remote URI, else our current item, else a
     * placeholder; stop sends the service's stop action. Items not marked handled go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh: {
            // Saving first lets refreshPlaylistView scroll back when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String listeningTo = "";
            if (playbackService != null && playbackService.isPrepared()) {
                String trackTitle = playbackService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = playbackService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                String placeholder = SourceNames.getName(this, streamLabelIndex);
                listeningTo = getString(R.string.listening_to, placeholder);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.stop:
            if (playbackService != null) {
                Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                this.startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves list position and current track each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each section, made of heading, divider and text, is shown only for a non-empty
     * value, so a stream shows title, status and description while a file shows its tags. Dialog
     * 3: starts the lookup for trackInfoItem, choosing a stream status lookup, an asset tag read
     * or a URL tag read, and posts removal of the progress dialog when no item is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2: {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows track_has_no_title.
                    String title = trackInfoTitle;
                    if(title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after layout, when the text gives the
                            // ScrollView a range; trackInfoScrollY was saved before a rotation or
                            // reset to 0 for new info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // Live streams go to ShoutcastInfoTask unless the URI failed before, in which case the
        // dialog opens at once with empty info.
        case 3:
            final AudioItem playlistItem = trackInfoItem;
            if(playlistItem != null) {
                if(playlistItem.type.isLiveStream()) {
                    if(isNewUrl(playlistItem.uri)) {
                        trackInfoItem = playlistItem;
                        final ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo2) {
                                // A stream with no status page is recorded, so isNewUrl skips it next time.
                                if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) lastBadUrl = playlistItem.uri;
                                showTrackInfo(playlistItem, trackInfo2);
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{playlistItem.uri});
                        return;
                    }
                    showTrackInfo(playlistItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = playlistItem;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        // A file's lookup gives its tags, which are shown in place of the blank
                        // ones of a stream; runs on the UI thread.
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        // An empty tag title falls back to the playlist title. Example: tags "",
                        // "Band", "LP", "2001" show the item title with artist Band, album LP and
                        // year 2001.
                        trackInfoTitle = title.length() > 0 ? title : playlistItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = playlistItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks open a file descriptor from the app's assets; other tracks are read
                // through their URI.
                if(playlistItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String soundSourceFile = playlistItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + soundSourceFile : soundSourceFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if(uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(playlistItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                infoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{playlistItem.uri});
                return;
            }
            // With no item set there is nothing to look up, so the progress dialog is removed on
            // the next loop pass.
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem chosenItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        final MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            final SubMenu subMenu = modeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch(mode) {
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem chosenItem = subMenu.findItem(modeItemId);
                if(chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission result for ringtone kinds 1 to 3: a grant sets the pending track as that
     * kind; a denial or empty result, as when the request is interrupted, does nothing. Pending
     * state is cleared after every result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE_SET: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SET: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_ALARM_SET: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen, ads refresh, then an EXPANDED manager status triggers a
     * new expansion and SAVED a reload with the 24-hour age; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio365064_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPANSION_PERIOD);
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

    /**
     * Marks a configuration change in progress; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state, refresh flags and status text under the keys onCreate reads.
     * The dialog's current scroll offset is read from the live view only while it is shown, and is
     * also kept in trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAction);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless bound or binding, binds the cache
     * service, registers the four receivers on the local broadcast manager and redraws the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if(!cacheBound) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        /**
         * Create and register our broadcast receivers.
         */
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(audioPlaylistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioPlaylistReceiver = new PlaylistManagerReceiver();
            if(audioPlaylistReceiver != null) {
                broadcastManager.registerReceiver(audioPlaylistReceiver, intentFilter);
            }
        }
        if(audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds both services, unregisters the receivers and drops the title and
     * seek-bar views so the next start finds them again; the refresh animation stops last.
     */
    @Override
    protected void onStop() {
        super.onStop();
        /**
         * Save our playlist.
         */
        if(playlistExpandable && !Audio365064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        /**
         * Remove receivers
         */
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(audioPlaylistReceiver != null) {
            broadcastManager.unregisterReceiver(audioPlaylistReceiver);
            audioPlaylistReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar colour; the text colour is still passed on, where -1 makes
     * applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout the base activity inflates for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(final Context context, final Intent intent) {
           final String action = intent.getAction();
           if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
           } else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action)) {
           }
       }
    }

    /**
     * Folds playlist manager results into the screen. LOADED and EXPANDED replace the playlist
     * with the manager's current one, reapply the stored modes, sync it into the service, redraw,
     * and hand it to the service when it had none or held the old list; LOADED also saves and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous list.
                boolean playingOurPlaylist = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio365064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylist();
                    if (playingOurPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (playbackService != null && isPlayingOurPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOurPlaylist = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio365064_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (playingOurPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
       public void onReceive(final Context context, final Intent intent) {
           // Rows redraw from the fresh cache records before any disk check.
           RecyclerView.Adapter adapter = trackList.getAdapter();
           if(adapter != null) {
               adapter.notifyDataSetChanged();
           }
           // Only the newest reconciliation runs; the older one stops at its next isCancelled
           // check.
           if(cacheTask != null) {
               cacheTask.cancel(true);
           }
           cacheTask = new CacheRefreshTask();
           cacheTask.activity = Audio365064.this;
           cacheTask.execute();
       }
    }

    /**
     * Applies playback broadcasts only while the service holds our list. STATE_CHANGED maps
     * Preparing, Playing, Paused and Stopped onto title, buttons, seek bar and blinking and
     * redraws rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the
     * title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!isPlayingOurPlaylist()) {
                return;
            }
            if("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(playerState)) {
                case Preparing: {
                    if(playbackService != null) {
                        String title = playbackService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // Preparing already shows the pause button and resets the time to 0:00.
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A real title is blanked on stop, but no_track stays.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }
            if("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped service with a real title shown blanks it instead of showing the
                    // new text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    /**
     * Brings the cache state of every playlist track in line with the files on disk and the
     * current playback state.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio365064 activity;

        /**
         * With the playback service known, each tracked URI gets its cached flag checked against
         * disk, its queued download resumed when auto-download is on, and stale PLAYING or
         * STREAMING states reset to STOPPED; the current track of our list then gets STREAMING,
         * PLAYING or PAUSED. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null) {
                boolean storageReady = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownloadEnabled();
                if(activity.playbackService != null) {
                    boolean playingOurs = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
                    // isCurrent matters only together with playingOurs below.
                    AudioItem currentItem = playingOurs ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag needs both caching enabled and the file present;
                                // otherwise it is cleared.
                                if(cacheItem.cached) {
                                    if(!(storageReady && activity.fileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the flag is flagged when the
                                    // file exists, else reset to NONE.
                                    if(storageReady && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if(canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent)) {
                                    // Play marks left on a track that is not the current one of
                                    // our list become STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged when stopped.
                            if(playingOurs && isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.playbackService.isPlaying()) {
                                    if(activity.playbackService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.playbackService.isPaused()) {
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
                    // Without the playback service only the disk checks run; play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(storageReady && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReady && activity.fileExists(cacheItem.fileName)) {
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
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when records changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
