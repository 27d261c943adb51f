/*
 * Drives a playlist screen: it binds to AudioService for playback and AudioCacheService for
 * downloads, sends load, expand and save requests to Audio365065_PlaylistManager, and takes the
 * results back through local broadcast receivers. The activity keeps its own Playlist and hands it
 * to the player service on play, when the service holds no tracks, or when a reload matches the
 * service's list; most display updates check isPlayingThisPlaylist first. Binding and registration
 * happen in onStart and are undone in onStop, so service references can be null and are guarded.
 * Track details use dialog 3 while fetching and dialog 2 for results.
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

public class Audio365065 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnTrackMenuListener {

    private static boolean initialized = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the swatch colour once onToolbarSwatchReady receives one; it only becomes the controls
     * bar background, and a later call with no swatch leaves the stored value as it was.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlayerState and the service receiver compare it with the no_track string to decide
     * whether to replace or blank the title, and it is saved as "StatusText" so onCreate can put
     * it back.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected resets serviceBound but leaves this reference, so most code tests this
     * field for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * The audio service, ringtone, playlist and cache receivers are created and registered in
     * onStart only while null, and set back to null in onStop after unregistering, so null means
     * not registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection's onServiceConnected and either its disconnect or onStop's
     * unbind; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects. Download, queue and delete actions fall back to
     * sending an intent to AudioCacheService when it is null, while cancelling a download needs it
     * and does nothing without it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync pass is kept here: each cache broadcast cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private Audio365065.CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is built; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll offset, both only while it is non-null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text in dialog 2. onSaveInstanceState captures it from the
     * live scroll view, onPrepareDialog posts a scrollTo with it, and every fresh result resets it
     * to 0 so new details open at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; showInfoSection hides the heading, rule and text
     * of any that is null or empty. Stream results fill infoTitle, infoShoutcast and
     * infoDescription and blank artist, album and year, while tag results fill title, artist,
     * album and year and blank infoShoutcast. All six survive recreation through the saved state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) because
     * onPrepareDialog for that dialog reads it to start the fetch; a non-null value saved as
     * "GettingTrackInfo" makes onCreate count a dialog as showing when choosing the playlist's
     * load age. Result callbacks, cancellation and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running details task, if any; the progress dialog's cancel listener and onDestroy cancel
     * it with interruption allowed, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose details query came back null or empty, or null after a
     * successful query. isNewTrackUrl compares against it so that stream is not queried again and
     * gets empty details straight away. It is written from the stream task's callback, is declared
     * volatile, and is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that Playlist.isExpandable accepts. When true
     * the playlist comes from the manager's JSON file, onStop saves it back and onRestart reloads
     * or re-expands it; when false onCreate builds it straight from the arrays. It is saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean changingConfig;
    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check and depend
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, present only after onCreateOptionsMenu ran with refreshNeeded set; null
     * before the menu exists or when the action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null; onCreateOptionsMenu
     * replays it once the item exists, and it is saved as "StartProgressWhenActionReady" so a
     * recreated screen shows the spinner again.
     */
    private boolean refreshSpinnerPending;
    /**
     * Keeps the refresh action in the options menu; onCreate derives it from playlistExpandable
     * and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from the moment a result is ready for dialog 2 until its button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own track list. Playlist broadcasts replace it with the manager's loaded copy,
     * and onServiceConnected swaps in the service's object when the two are isSameAs, after which
     * both sides share one instance.
     */
    private Playlist playlist;
    private CacheStatus cacheStatus;
    /**
     * The seek bar and the text views and buttons below are looked up on first use and cached;
     * onStop clears seekBar and titleView so they are found again after the screen returns, and
     * refreshPlayerState looks the seek bar up anew on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to SourceNames.getName for the share text when a track yields none;
     * starts at -1.
     */
    int fallbackTextId = -1;
    /**
     * Type of sound to set once permissions allow it: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The type also serves as the storage permission request code, so
     * onRequestPermissionsResult maps the same numbers back. pendingTrackIndex holds the row, -1
     * for none, and both are cleared together on every refusal, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so each showToast call sets new text on the same toast and shows it
     * again instead of making a new one.
     */
    private Toast toast = null;
    /**
     * Both start at the same default and are replaced by applyThemeColors in onCreate; activeColor
     * tints the transport controls and any mode that is on, inactiveColor the shuffle and repeat
     * icons when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called for the player and serviceBound when the
     * connection arrives; onStart binds only while both are false and playTrack binds only while
     * serviceBound is false. onStop resets both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the per-track menu: onCreateTrackMenu adds an entry only when its flag is
     * set and onContextItemSelected checks it again before acting. The three sound flags start
     * false and sharing starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Shows the share action in the app bar; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Each blink tick applies the current value and then flips it, so the time text alternates
     * between hidden and shown.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so work that showTrackInfo and
     * onPrepareDialog post to it runs there whichever thread posted it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it and sets it back to -1, playing the track only if the service is stopped, or
     * paused on a different playlist.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Receives the player service, refreshes the controls, then reconciles the two playlists
     * before any pending autoplay, so playTrack works on the agreed list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; the result is null-checked before the
            // playlist work below.
            ServiceBinder binder = (ServiceBinder)service;
            Audio365065.this.audioService = (AudioService)binder.serviceRef.get();
            Audio365065.this.serviceBound = true;
            // Runs before the reconciliation below, so at this point the screen compares its own
            // playlist with the service's.
            Audio365065.this.refreshPlayerState();
            // A service paused on this playlist gets the same blinking time display that a Paused
            // broadcast starts.
            if (Audio365065.this.audioService != null && Audio365065.this.isPlayingThisPlaylist() && (Audio365065.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Audio365065.this.blinkTimer != null) {
                    Audio365065.this.blinkTimer.start();
                }
            }
            if (Audio365065.this.playlist != null && Audio365065.this.audioService != null) {
                Playlist servicePlaylist = Audio365065.this.audioService.getPlaylist();
                // Three cases: the service holds this same playlist, so the activity adopts the
                // service's object and hands it to the adapter, keeping the service's current
                // track and state; the service holds nothing, so it receives the activity's list;
                // or it holds another playlist, which is left alone. In the first two cases
                // startPosition is reset and auto resume switched off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio365065.this.playlist.isSameAs(servicePlaylist)) {
                        Audio365065.this.playlist = servicePlaylist;
                        Audio365065.this.audioService.startPosition = 0;
                        Audio365065.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio365065.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio365065.this.audioService.setPlaylist(Audio365065.this.playlist);
                    Audio365065.this.audioService.startPosition = 0;
                    Audio365065.this.audioService.setAutoResume(false);
                }
                if (Audio365065.this.pendingAutoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 3 while the service is paused on this
                    // same playlist, track 3 is not started and the paused track stays; if the
                    // service is stopped, or paused on another playlist, track 3 plays. The
                    // pending index is cleared either way.
                    if (Audio365065.this.audioService.isStopped() || (Audio365065.this.audioService.isPaused() && !Audio365065.this.playlist.isSameAs(Audio365065.this.audioService.getPlaylist()))) {
                        Audio365065.this.playTrack(Audio365065.this.pendingAutoPlayTrack);
                    }
                    Audio365065.this.pendingAutoPlayTrack = -1;
                    Audio365065.this.pendingAutoPlay = false;
                } else if (Audio365065.this.pendingAutoPlay) {
                    Audio365065.this.playTrack(0);
                    Audio365065.this.pendingAutoPlay = false;
                }
            }
            // The icons follow the stored preferences, not the service's own modes.
            Audio365065.this.updateShuffleIcon(Audio365065.this.getShuffleModePref());
            Audio365065.this.updateRepeatIcon(Audio365065.this.getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio365065.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio365065.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio365065.this.cacheBound = true;
            // Runs on every connection, including each rebind from onStart, so the cache service's
            // file settings are set again each time this screen binds.
            Audio365065.this.cacheService.setCurrentFilename("audio_cache.dat");
            Audio365065.this.cacheService.preload("Audio365065_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio365065.this.cacheBound = false;
            Audio365065.this.cacheStatus = null;
        }
    };
    /**
     * Each tick of the Blinker runs this; the paused-state paths start it and stopTitleBlink stops
     * it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Example: timeBlinkOn starts false, so the first tick hides the time and sets the
            // flag, the second shows it and clears the flag, and so on. stopTitleBlink forces the
            // text visible again whatever the flag holds.
            if (Audio365065.this.currentTimeView != null) {
                int visibility = android.view.View.INVISIBLE;
                if (Audio365065.this.timeBlinkOn) {
                    visibility = android.view.View.VISIBLE;
                }
                Audio365065.this.currentTimeView.setVisibility(visibility);
                Audio365065.this.timeBlinkOn = !Audio365065.this.timeBlinkOn;
            }
        }
    });
    /**
     * Started by refreshPlayerState while the service plays, it copies the service position to the
     * bar and time text, then reposts itself after 1000 ms only while isPlaying holds, so pausing
     * or stopping ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (Audio365065.this.audioService != null && Audio365065.this.seekBar != null) {
                position = Audio365065.this.audioService.getCurrentPosition();
                // -1 means the service has no position; the bar receives that value and the time
                // reads 0:00.
                if (position != -1) {
                    Audio365065.this.seekBar.setProgress(position);
                    Audio365065.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio365065.this.seekBar.setProgress(position);
                    Audio365065.this.setCurrentTimeText("0:00");
                }
                if (Audio365065.this.audioService.isPlaying()) {
                    Audio365065.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * swatchColor is the toolbar swatch colour and controlsColor the colour for the controls;
     * 0xffffffff in either means no swatch colour, in which case the controls bar keeps its
     * background and applyThemeColors falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
        if (swatchColor != 0xffffffff) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(net.mivorio.dev710560.app831901.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(controlsColor);
    }

    /**
     * Builds share text: listening_to wrapped around "Title (artist, album, year)", leaving out
     * empty parts, and the brackets too when all three are empty. Example: title "Song", empty
     * artist, album "Live", year "1999" gives "Song (Live, 1999)". Without a title the uri alone
     * is used, ignoring artist, album and year, and a null item or empty uri puts "" inside the
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result;
        buildText:
        {
            if (item == null) {
                result = "";
                break buildText;
            }
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int artistYes = artist != null && artist.length() > 0 ? 1 : 0;
                int albumYes = album != null && album.length() > 0 ? 1 : 0;
                int yearYes = year != null && year.length() > 0 ? 1 : 0;
                // The first present part follows "(" directly and each later one is preceded by ",
                // ".
                if (artistYes == 1 || albumYes == 1 || yearYes == 1) {
                    title = title + " (";
                    if (artistYes == 1) {
                        title = title + artist;
                        if (albumYes == 1) {
                            title = title + ", " + album;
                        }
                        if (yearYes == 1) {
                            title = title + ", " + year;
                        }
                    } else if (albumYes == 1) {
                        title = title + album;
                        if (yearYes == 1) {
                            title = title + ", " + year;
                        }
                    } else if (yearYes == 1) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Only remote items get their uri appended; the title here is never empty, so the
                // separating space is always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }
        return this.getString(net.mivorio.dev710560.app831901.R.string.listening_to, result);
    }

    /**
     * Records the sound type and row first, because when permission must be requested the result
     * arrives later in onRequestPermissionsResult, which reads these fields. With
     * WRITE_EXTERNAL_STORAGE already granted (checkSelfPermission returns 0, PERMISSION_GRANTED),
     * the sound is set at once and the pending values cleared; a type outside 1 to 3 only clears
     * them.
     */
    private void applyWithStoragePermission(int pendingPermissionType, int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the request waits behind an
            // explanation dialog: the positive button starts it with the type as the request code,
            // while the negative button, any other button and cancelling drop the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(net.mivorio.dev710560.app831901.R.string.file_save_permission_request),
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  switch (which) {
                                                      case DialogInterface.BUTTON_NEGATIVE:
                                                          Audio365065.this.pendingPermissionType = -1;
                                                          Audio365065.this.pendingTrackIndex = -1;
                                                          break;
                                                      case DialogInterface.BUTTON_POSITIVE:
                                                          ActivityCompat.requestPermissions(Audio365065.this,
                                                                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                                            Audio365065.this.pendingPermissionType);
                                                          break;
                                                      default:
                                                          Audio365065.this.pendingPermissionType = -1;
                                                          Audio365065.this.pendingTrackIndex = -1;
                                                  }
                                              }
                                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio365065.this.pendingPermissionType = -1;
                        Audio365065.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The type doubles as the request code so onRequestPermissionsResult can tell
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
            }
        } else {
            switch (pendingPermissionType) {
                case 1:
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age it may
     * accept. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts expandPlaylist, which rebuilds the list from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.LOAD",
                                           null, this, Audio365065_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365065_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * Finishes a live stream details request: the task and item are cleared at once, and the
     * dialog work is posted to the handler, which takes down the progress dialog, fills the info
     * fields and shows dialog 2. A null info, or the object TrackInfo2.empty() returns (compared
     * by reference), leaves only the item title and description.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio365065.this.removeDialog(3);
                    String metadataInfo;
                    // Example: a stream item titled "Radio" whose info has the song title "Tune"
                    // gets infoTitle "Radio", two line breaks, then "Tune"; the stream block lists
                    // online or offline (status non-zero means online), current with unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio365065.this.infoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            Audio365065.this.infoTitle = item.title;
                        }
                        metadataInfo = Audio365065.this.getString(info.status != 0
                                                                  ? net.mivorio.dev710560.app831901.R.string.metadata_status_online
                                                                  : net.mivorio.dev710560.app831901.R.string.metadata_status_offline) + sep +
                                       Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.metadata_current_listeners,
                                                                  Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + sep +
                                       Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.metadata_peak_listeners,
                                                                  Integer.valueOf(info.peakListeners)) + sep +
                                       Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.metadata_max_listeners,
                                                                  Integer.valueOf(info.maxListeners)) + sep +
                                       Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.metadata_bitrate,
                                                                  Integer.valueOf(info.bitrate));
                    } else {
                        Audio365065.this.infoTitle = item.title;
                        metadataInfo = "";
                    }
                    Audio365065.this.infoShoutcast = metadataInfo;
                    // Stream details carry no tags, so the tag sections are blanked and
                    // showInfoSection hides them.
                    Audio365065.this.infoArtist = "";
                    Audio365065.this.infoAlbum = "";
                    Audio365065.this.infoYear = "";
                    Audio365065.this.infoDescription = item.description;
                    Audio365065.this.trackInfoScrollY = 0;
                    Audio365065.this.showingTrackInfo = true;
                    Audio365065.this.showDialog(2);
                    Audio365065.this.isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle: sequential shows the base icon in inactiveColor, shuffle keeps
     * whatever drawable is set and takes activeColor, and any other value resets to the base icon
     * in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_shuffle);
        if (indicator != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_shuffle_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists and stores it. The activity's playlist is reshuffled on
     * SHUFFLE; the service's list is reshuffled only when its order differs from the activity's or
     * the activity has none, so a list already in the activity's order, as when both hold one
     * object, is not shuffled a second time. The mode is saved under "PLAYLIST_MODE", which
     * getShuffleModePref reads back for icons and menus.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoMessage) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (infoMessage != null && infoMessage.length() > 0) {
            this.showToast(infoMessage);
        }
    }

    /**
     * Sets the repeat toggle's drawable and tint: off uses the plain repeat icon in inactiveColor,
     * one-track the repeat-one icon and all-tracks the plain icon, both ending in activeColor, and
     * any other value the plain icon in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int filterColor;
        ImageView repeatIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_repeat_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_repeat_one_black_24dp));
                    filterColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, net.mivorio.dev710560.app831901.R.attr.colorPrimary));
                    filterColor = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(net.mivorio.dev710560.app831901.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the icon and
     * stores it under "REPEAT_MODE" for getRepeatModePref; a null service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String infoMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (infoMessage != null && infoMessage.length() > 0) {
            this.showToast(infoMessage);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist.
     * Example: the service is playing another playlist, so playing is true but the play button
     * shows.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        int playVisibility;
        int pauseVisibility;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                playVisibility = android.view.View.GONE;
            } else {
                playVisibility = android.view.View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                pauseVisibility = android.view.View.VISIBLE;
            } else {
                pauseVisibility = android.view.View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. A stream
     * whose last query failed is therefore not queried again until a query for another stream
     * succeeds or fails on a different uri.
     */
    private boolean isNewTrackUrl(String url) {
        boolean result = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Needs the bound cache service to turn the name into a path; without it, or with a null or
     * empty name, the file counts as missing. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String infoMessage) {
        if (infoMessage != null && infoMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(infoMessage);
                this.toast.show();
            }
        }
    }

    /**
     * Asks for write-settings access through an explanation dialog. The positive button opens the
     * system page for this package with request code 50, which onActivityResult matches; every
     * other way out drops the pending type and row.
     */
    private void requestWriteSettingsPermission(int pendingPermissionType, int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(net.mivorio.dev710560.app831901.R.string.write_settings_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  Audio365065.this.pendingPermissionType = -1;
                                                  Audio365065.this.pendingTrackIndex = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                  settingsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                                  Audio365065.this.startActivityForResult(settingsIntent, 50);
                                                  break;
                                              default:
                                                  Audio365065.this.pendingPermissionType = -1;
                                                  Audio365065.this.pendingTrackIndex = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          Audio365065.this.pendingPermissionType = -1;
                                          Audio365065.this.pendingTrackIndex = -1;
                                      }
                                  });
    }

    /**
     * Second step of setting a sound: back from the write-settings page, granted access continues
     * to the storage permission step with the remembered type and row, while refusal clears them.
     * Example: choosing the alarm entry for row 5 without access stores 3 and 5, opens the page,
     * and on return calls applyWithStoragePermission(3, 5).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.applyWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the view up on first use and caches it; without the view the text is dropped.
     * setCurrentTimeText below works the same way.
     */
    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Puts the bar and the current time back to zero, finding the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(net.mivorio.dev710560.app831901.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Derives the two control colours and paints the controls. activeColor comes from the swatch,
     * or without one from the toolbar theme's primary text colour, keeping its previous value when
     * the theme attribute is missing; inactiveColor is the theme's secondary text colour given
     * activeColor, or activeColor itself. Transport buttons, title and times take activeColor,
     * while the shuffle and repeat toggles take inactiveColor until updateShuffleIcon and
     * updateRepeatIcon tint them by mode.
     */
    private void applyThemeColors(int fromSwatchColor) {
        int activeTheme;
        int inactiveTheme;
        ImageView playIcon;
        ImageView pauseIcon;
        TextView currentTextView;
        ImageView prevIcon;
        ImageView nextIcon;
        ImageView shuffleIcon;
        ImageView repeatIcon;
        TextView totalTextView;
        if (fromSwatchColor == 0xffffffff) {
            activeTheme = ThemeUtils.getAttrResourceId(this, net.mivorio.dev710560.app831901.R.attr.toolbar_theme);
            if (activeTheme != 0) {
                this.activeColor = ThemeUtils
                        .getPrimaryTextColor(ThemeUtils.getThemedContext(this, activeTheme));
            }
        } else {
            this.activeColor = fromSwatchColor;
        }
        this.inactiveColor = this.activeColor;
        inactiveTheme = ThemeUtils.getAttrResourceId(this, net.mivorio.dev710560.app831901.R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, inactiveTheme), this.activeColor);
        }
        playIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        pauseIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        currentTextView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.activeColor);
        }
        prevIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        nextIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        repeatIcon = (ImageView)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        totalTextView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Records the current rotation of the default display; "window" is the system service name for
     * WindowManager.
     */
    private void updateDisplayRotation() {
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for a ringtone, the device has phone service; each
     * failure shows a long toast. When all pass, SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and the screen listens for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setAsSound(int pendingTrackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(pendingTrackIndex)) {
                    item = this.playlist.getItem(pendingTrackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       this.getString(net.mivorio.dev710560.app831901.R.string.unable_to_set_live_stream,
                                                      this.getSoundTypeName(type)), Toast.LENGTH_LONG)
                             .show();
                    } else {
                        if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                           this.getString(net.mivorio.dev710560.app831901.R.string.unable_to_set_no_external_storage,
                                          this.getSoundTypeName(type)), Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Marks the row current in the activity's playlist, then, only if the adapter has an item
     * there and the service is known, hands the playlist to the service and sends its play action
     * with the index. Clearing titleView makes the next refreshPlayerState take the title from the
     * service. The same intent binds the service when not yet bound; otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is created by refreshPlaylistView once the playlist is known; this line
        // reads it without a null check on the view.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerState();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for toasts; any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = net.mivorio.dev710560.app831901.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = net.mivorio.dev710560.app831901.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = net.mivorio.dev710560.app831901.R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the new title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(net.mivorio.dev710560.app831901.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist built with
     * the stored shuffle and repeat modes and this class's name as id, but without addTracks, is
     * placed in the manager's static slot; the expand request then names the four arrays and
     * carries SAVE_AFTER_EXPANDING for the JSON file. The spinner runs until a PLAYLIST_EXPANDED
     * broadcast, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                                    Audio365065_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio365065/playlist_831901_710560_365065";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.id = this.getClass().getName();
        Audio365065_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID",
                         net.mivorio.dev710560.app831901.R.array.Audio365065_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID",
                         net.mivorio.dev710560.app831901.R.array.Audio365065_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         net.mivorio.dev710560.app831901.R.array.Audio365065_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         net.mivorio.dev710560.app831901.R.array.Audio365065_track_types);
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365065_playlist.json");
        expandIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter the first time and otherwise swaps in the
     * playlist, scrolls to the saved top row, then plays a pending autoplay request once the
     * service is known.
     */
    private void refreshPlaylistView() {
        int listIndex;
        boolean samePlaylist;
        if (this.recyclerView == null) {
            return;
        }
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = this.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1);
        if (this.playlist != null && this.playlist.getCurrentIndex() == -1 && this.playlist.isValidIndex(currentTrack)) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                                                                  this.playlist,
                                                                  net.mivorio.dev710560.app831901.R.layout.audio_list_row_audio365065);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter pAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pAdapter != null) {
                pAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackState, 0 when nothing was
        // stored.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another playlist. With neither autoplay request pending the method returns before
            // the final reset.
            if (this.pendingAutoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else if (!this.pendingAutoPlay) {
                return;
            } else {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * A fixed preferences file name, separate from this activity's getPreferences file that holds
     * listIndex, currentTrack and playerState; the shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. Enum valueOf throws rather than
     * returning null for an unknown name, so the fallbacks to the playlist, the service and OFF
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode currentMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                currentMode = this.audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    /**
     * Same lookup for the shuffle mode, SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode currentMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                currentMode = this.audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * Stores the first fully visible row (0 when the layout manager reports -1) and, with a
     * playlist, its state name and current index, in this activity's own preferences;
     * refreshPlaylistView reads listIndex and currentTrack back. Nothing is stored before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int viewPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewPos == -1) {
                viewPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewPos);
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
     * True only when the service is known, a playlist is loaded and the service's playlist
     * isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no runtime check, so access counts as granted there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A device with no TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE
     * blocks the ringtone option here and in onCreateTrackMenu.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Acts on the menu item at once when it exists; otherwise leaves a pending flag for
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshItem);
            this.refreshSpinnerPending = false;
        } else {
            this.refreshSpinnerPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not start
     * the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshItem);
        }
        this.refreshSpinnerPending = false;
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist the bar is
     * enabled; if prepared, its range becomes the duration, position and times are copied, the
     * title is replaced only when no title view is cached or the current title is null or
     * no_track, and the progress updater starts while playing. A new seek listener and the play or
     * pause button follow. Otherwise the bar is disabled and zeroed, times read 0:00, the title
     * shows no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerState() {
        int sPosition;
        this.seekBar = (SeekBar)this.findViewById(net.mivorio.dev710560.app831901.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && (this.isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(net.mivorio.dev710560.app831901.R.string.no_track))) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(trackTitle);
                    }
                    sPosition = this.audioService.getCurrentPosition();
                    if (sPosition != -1) {
                        this.seekBar.setProgress(sPosition);
                        this.setCurrentTimeText(TimeFormatter.format(sPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // -1 from getDuration gives a total of 0:00.
                    sPosition = this.audioService.getDuration();
                    if (sPosition != -1) {
                        this.setTotalTimeText(TimeFormatter.format(sPosition));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                SeekBar seekBar = this.seekBar;
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag by the user seeks the service only while it still holds this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && Audio365065.this.audioService != null) {
                            if (Audio365065.this.isPlayingThisPlaylist()) {
                                Audio365065.this.audioService.seekTo(progress);
                            }
                            Audio365065.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(net.mivorio.dev710560.app831901.R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's static slot and asks it to write the JSON
     * file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent save = new Intent("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.SAVE", null,
                                 this, Audio365065_PlaylistManager.class);
        save.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365065_playlist.json");
        Audio365065_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(save);
    }

    /**
     * Needs the time view so it can leave the text visible after stopping.
     */
    private void stopTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's but isSameAs the new one,
                // its position is carried over: the service's own index is kept if it points at
                // the item playing, otherwise the new list is searched for that item, then for its
                // uri. Example: index 2 but the playing item sits at row 5 of the new list, so the
                // new current index becomes 5; a not-found -1 leaves it unset. A service list
                // unrelated to the new one ends the method, so the service keeps its own list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no list receives the new one directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One click listener serves both buttons and branches on which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; the cancel listener covers dismissing the dialog without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).b(message)
                                                                                .a(clickListener)
                                                                                .b(clickListener)
                                                                                .setOnCancelListener(cancelListener)
                                                                                .a();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands the activity's playlist to the service and sends its
     * play action with the current index (0 without a playlist), so it takes over from any other
     * playlist. Pause and stop go straight to the service. Previous and next go to the service
     * only when it holds this playlist; otherwise they move the playlist's own marker and redraw
     * the rows without playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else {
                Intent playerIntent;
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        playerIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(playerIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        playerIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(playerIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode: sequential switches to shuffle and any
                    // other stored value back to sequential.
                    if (this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String infoMessage = this.getString(net.mivorio.dev710560.app831901.R.string.audio_shuffle_is_on);
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, infoMessage);
                    } else {
                        String infoMessage = this.getString(net.mivorio.dev710560.app831901.R.string.audio_shuffle_is_off);
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, infoMessage);
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
                    Playlist.RepeatMode currentMode = this.getRepeatModePref();
                    switch (currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                               this.getString(net.mivorio.dev710560.app831901.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                               this.getString(net.mivorio.dev710560.app831901.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                               this.getString(net.mivorio.dev710560.app831901.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The menu item's id carries the row index and its group the action: 1 to 3 set a sound, 4
     * shares, 6 fetches details, 11 downloads then plays, 12 queues a download, 13 cancels one, 14
     * and 15 play, 16 pauses, 17 stops, 18 resets saved progress and 19 deletes the cached file.
     * Handled groups return true even when a guard lets nothing happen; an id of -1 or another
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        boolean result;
        handleItem:
        {
            trackIndex = item.getItemId();
            if (trackIndex != -1) {
                int groupId = item.getGroupId();
                result = true;
                switch (groupId) {
                    case 1:
                        // Missing write-settings access is requested first; onActivityResult then
                        // continues to applyWithStoragePermission with the same type and row.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(1, trackIndex);
                            } else {
                                this.requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break handleItem;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(2, trackIndex);
                            } else {
                                this.requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break handleItem;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(3, trackIndex);
                            } else {
                                this.requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break handleItem;
                    case 4:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem sharedItem = this.playlist.getItem(trackIndex);
                                if (sharedItem != null) {
                                    // The text follows buildNowPlayingText; the fallback names the
                                    // source through fallbackTextId.
                                    String shareText = this.buildNowPlayingText(sharedItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(net.mivorio.dev710560.app831901.R.string.listening_to,
                                                                   SourceNames.getName(this, this.fallbackTextId));
                                    }
                                    (shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this,
                                                   net.mivorio.dev710560.app831901.R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                     .show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break handleItem;
                    case 6:
                        AudioItem infoItem = null;
                        if (this.playlist != null) {
                            infoItem = this.playlist.getItem(trackIndex);
                            if (infoItem != null) {
                                infoItem.type.isLiveStream();
                                // The item must be stored before showDialog(3), because
                                // onPrepareDialog for that dialog reads trackInfoItem to start the
                                // fetch.
                                this.trackInfoItem = infoItem;
                                this.showDialog(3);
                            }
                        }
                        break handleItem;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // IdGenerator.next, so this play intent and the playlist load
                                // intent stay distinct from earlier ones instead of matching an
                                // existing PendingIntent.
                                int playIntentId = IdGenerator.next();
                                final Playlist currentList = this.playlist;
                                String itemTitle = trackItem.title;
                                // The play request is not sent here: it names the row, player type
                                // 0, the playlist id and the manager's action prefix, carries a
                                // PendingIntent that reloads the JSON playlist, and goes to the
                                // cache service wrapped in a PendingIntent together with the
                                // download.
                                Intent playIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY",
                                                                    null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                                if (currentList != null) {
                                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentList.id);
                                }
                                playIntent
                                        .putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365065_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", itemTitle);
                                }
                                Intent loadPlaylistIntent = Audio365065_PlaylistManager
                                        .createLoadIntent(this, "Audio365065_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent
                                        .getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                playIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY set, which starts the service.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(trackItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                                   null, this.getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                                   net.mivorio.dev710560.app831901.R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break handleItem;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                Intent intent;
                                // Queues the download without playback, directly when bound,
                                // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(trackItem.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                        break handleItem;
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                this.cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break handleItem;
                    case 14:
                    case 15:
                        this.playTrack(trackIndex);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break handleItem;
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            // Pause and stop act only on the row the service is playing from this
                            // playlist; other rows are ignored.
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                        break handleItem;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                        break handleItem;
                    case 18:
                        boolean positionReset = false;
                        if (this.audioService != null && this.playlist != null) {
                            // Resetting the row playing here seeks the service to 0 and clears its
                            // stored progress; another row only has its stored progress cleared,
                            // which needs the bound cache service. Rows are redrawn only when
                            // something was reset.
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                }
                                positionReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break handleItem;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCached(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE",
                                                               null, this.getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                                    this.startService(intent);
                                }
                            }
                        }
                        break handleItem;
                    default:
                        result = super.onContextItemSelected(item);
                        break handleItem;
                }
            } else {
                result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from its file and any other is built at
     * once from the four resource arrays; if the manager is already loading or expanding, no new
     * request is made and the receiver registered in onStart takes its result. Volume keys are
     * tied to the music stream, the ad banner and display rotation are set up, and the controls
     * get theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(net.mivorio.dev710560.app831901.R.string.Audio365065_activity_title);
        boolean showingDialog;
        ViewStub controls = (ViewStub)this.findViewById(net.mivorio.dev710560.app831901.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(net.mivorio.dev710560.app831901.R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id, so it is found as music_controls.
            controls.setInflatedId(View.NO_ID);
            // The stub is replaced by the inflated layout; a null result hides the stub.
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as its click listener; onClick tells them apart by id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(net.mivorio.dev710560.app831901.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(net.mivorio.dev710560.app831901.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A saved "GettingTrackInfo" item means a fetch was under way, so showingDialog is set
        // even when ShowingTrackInfo was false. A saved title is put back on the title view at
        // once.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingDialog;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingDialog = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay request; the index waits for onServiceConnected or
            // refreshPlaylistView.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        if (!Audio365065_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev710560.app831901.R.array.Audio365065_track_types,
                                                            net.mivorio.dev710560.app831901.R.array.Audio365065_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long cacheMillis = 0L;
                // The load accepts a saved file up to the fixed age only when no details dialog is
                // showing or pending; otherwise it passes 0.
                if (!this.showingTrackInfo && !showingDialog) {
                    cacheMillis = 0x5265c00L;
                }
                this.loadPlaylist(cacheMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio365065/playlist_831901_710560_365065";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        net.mivorio.dev710560.app831901.R.array.Audio365065_track_files,
                        net.mivorio.dev710560.app831901.R.array.Audio365065_track_titles,
                        net.mivorio.dev710560.app831901.R.array.Audio365065_track_descriptions,
                        net.mivorio.dev710560.app831901.R.array.Audio365065_track_types);
                loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleModePref();
                loaded.repeatMode = this.getRepeatModePref();
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, expandability is worked out here so
            // refreshNeeded keeps the refresh action; after recreation the saved values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev710560.app831901.R.array.Audio365065_track_types,
                                                                net.mivorio.dev710560.app831901.R.array.Audio365065_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already running gets its spinner back; a plain load does not.
            if (Audio365065_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(net.mivorio.dev710560.app831901.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        this.updateDisplayRotation();
        this.applyThemeColors(0xffffffff);
    }

    /**
     * Builds the two dialogs; removeDialog discards them so the next showDialog builds them again.
     * Dialog 2 shows trackInfoView and clears showingTrackInfo from its button or on cancel.
     * Dialog 3 is an indeterminate spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        createDialog:
        {
            switch (id) {
                case 2:
                    this.trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev710560.app831901.R.layout.audio_track_info,
                                                                           null);
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .a(net.mivorio.dev710560.app831901.R.string.track_info_dialog_title)
                            .a(this.trackInfoView)
                            .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio365065.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio365065.this.showingTrackInfo = false;
                        }
                    }).a();
                    result = dialog;
                    break createDialog;
                case 3:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(this.getString(net.mivorio.dev710560.app831901.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling interrupts the running task, forgets the item and removes
                            // the dialog, so a later request starts over with a new fetch in
                            // onPrepareDialog.
                            if (Audio365065.this.trackInfoTask != null) {
                                Audio365065.this.trackInfoTask.cancel(true);
                                Audio365065.this.trackInfoTask = null;
                                Audio365065.this.trackInfoItem = null;
                                Audio365065.this.removeDialog(3);
                            }
                        }
                    };
                    progressDialog.setOnCancelListener(cancelListener);
                    result = progressDialog;
                    break createDialog;
                default:
                    result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    /**
     * Fills the options menu: share is shown as an always-visible action with its icon or removed,
     * and refresh is kept only while refreshNeeded holds, at which point a pending spinner request
     * is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.mivorio.dev710560.app831901.R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.showShareAction) {
            shareItem = menu.findItem(net.mivorio.dev710560.app831901.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(showAsAction);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAsAction);
                    shareItem.setIcon(net.mivorio.dev710560.app831901.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev710560.app831901.R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(net.mivorio.dev710560.app831901.R.id.refresh);
            if (this.refreshSpinnerPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(net.mivorio.dev710560.app831901.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(net.mivorio.dev710560.app831901.R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Cancels a details fetch still running and drops the item and service references; unbinding
     * is done in onStop, which runs before this.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; an item this screen reports as unhandled goes to super, whose answer
     * becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case net.mivorio.dev710560.app831901.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                success = true;
                break;
            case net.mivorio.dev710560.app831901.R.id.refresh:
                // Saves the scroll row and current track before the list is rebuilt.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                success = true;
                break;
            case net.mivorio.dev710560.app831901.R.id.share:
                String infoMessage = "";
                // Share text prefers the service's now-playing text, when the service is prepared
                // and the text is neither empty nor no_track, plus the uri of a remote current
                // item; otherwise the playlist's current item through buildNowPlayingText; with
                // nothing at all, the source name through fallbackTextId. The service text is used
                // whichever playlist the service holds.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(net.mivorio.dev710560.app831901.R.string.no_track))) {
                        infoMessage = this.getString(net.mivorio.dev710560.app831901.R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (infoMessage.length() > 0) {
                            infoMessage = infoMessage + " ";
                        }
                        infoMessage = infoMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    infoMessage = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (infoMessage.length() == 0) {
                    infoMessage = this.getString(net.mivorio.dev710560.app831901.R.string.listening_to, SourceNames.getName(this, this.fallbackTextId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", infoMessage);
                this.startActivity(shareIntent);
                success = true;
                break;
            case net.mivorio.dev710560.app831901.R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, net.mivorio.dev710560.app831901.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
            case net.mivorio.dev710560.app831901.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries apply the mode but report false, so super also receives
                // them.
                success = false;
                break;
            case net.mivorio.dev710560.app831901.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case net.mivorio.dev710560.app831901.R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case net.mivorio.dev710560.app831901.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            case net.mivorio.dev710560.app831901.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                } else {
                    success = false;
                }
                break;
            default:
                success = false;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                success = true;
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Each pause stores the list's scroll row and current track for the next refreshPlaylistView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.changingConfig = false;
    }

    /**
     * Fills dialog 2 from the info fields, or for dialog 3 starts the fetch that will fill them.
     * Live streams use ShoutcastInfoTask unless their uri is the last failed one, which shows
     * empty details straight away; assets use AssetInfoTask, other items UrlInfoTask, both with a
     * callback that shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.title_text);
                if (infoText != null) {
                    if (this.infoTitle == null || this.infoTitle.length() <= 0) {
                        String title = this.getString(net.mivorio.dev710560.app831901.R.string.track_has_no_title);
                        infoText.setText(title);
                    }
                    else {
                        infoText.setText(this.infoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.artist_line);
                infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.artist_text);
                this.showInfoSection(heading, rule, infoText, this.infoArtist);
                heading = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.album_heading);
                rule = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.album_line);
                infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.album_text);
                this.showInfoSection(heading, rule, infoText, this.infoAlbum);
                heading = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.year_heading);
                rule = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.year_line);
                infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.year_text);
                this.showInfoSection(heading, rule, infoText, this.infoYear);
                heading = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.shoutcast_heading);
                rule = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.shoutcast_line);
                infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.shoutcast_text);
                this.showInfoSection(heading, rule, infoText, this.infoShoutcast);
                heading = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.description_heading);
                rule = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.description_line);
                infoText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.description_text);
                this.showInfoSection(heading, rule, infoText, this.infoDescription);
                // Scrolling is restored only when the description has text; the scrollTo is posted
                // to the scroll view rather than run at once.
                if (this.infoDescription != null && this.infoDescription.length() > 0 && infoText != null) {
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.scrollview);
                    if (scrollView != null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio365065.this.trackInfoScrollY);
                            }
                        };
                        scrollView.post(runnable);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackUrl(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null or empty result records this uri in lastBadHtml so the
                                // next request for it skips the query; any real result clears it.
                                if (info == null || info == TrackInfo2.empty()) {
                                    Audio365065.this.lastBadHtml = item.uri;
                                } else {
                                    Audio365065.this.lastBadHtml = null;
                                }
                                Audio365065.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        // Tag results take down the progress dialog, use the item's own title when
                        // the tags have none, and blank the stream block before dialog 2 shows.
                        Audio365065.this.trackInfoTask = null;
                        Audio365065.this.trackInfoItem = null;
                        Audio365065.this.removeDialog(3);
                        Audio365065.this.infoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio365065.this.infoArtist = artist;
                        Audio365065.this.infoAlbum = album;
                        Audio365065.this.infoYear = year;
                        Audio365065.this.infoShoutcast = "";
                        Audio365065.this.infoDescription = item.description;
                        Audio365065.this.trackInfoScrollY = 0;
                        Audio365065.this.showingTrackInfo = true;
                        Audio365065.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String audioAssetFile = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioAssetFile : audioAssetFile;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio365065.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // posted task that runs after this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio365065.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows a section's heading, rule and text when the value has text and hides all three
     * otherwise; null views are skipped.
     */
    private void showInfoSection(View heading, View rule, TextView infoText, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
                infoText.setText(value);
                infoText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (infoText != null) {
                infoText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean checked = true;
        MenuItem shuffleItem = menu.findItem(net.mivorio.dev710560.app831901.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = this.getShuffleModePref();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = subMenu.findItem(net.mivorio.dev710560.app831901.R.id.shuffle_mode_off);
                } else {
                    shuffleItem = subMenu.findItem(net.mivorio.dev710560.app831901.R.id.shuffle_mode_on);
                }

                if (shuffleItem != null) {
                    shuffleItem.setChecked(checked);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(net.mivorio.dev710560.app831901.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = this.getRepeatModePref();
                int modeItemId;
                switch (currentMode) {
                    case ONE_TRACK:
                        modeItemId = net.mivorio.dev710560.app831901.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = net.mivorio.dev710560.app831901.R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = net.mivorio.dev710560.app831901.R.id.repeat_mode_off;
                }
                repeatItem = subMenu.findItem(modeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(checked);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the pending sound types from applyWithStoragePermission. A grant (0,
     * PERMISSION_GRANTED) sets the sound for the remembered row; a refusal, or the empty result
     * arrays of an interrupted request, does nothing. The pending values are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
     * again and SAVED reloads the file with the fixed maximum age; other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio365065_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(0x5265c00L);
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
        // Marks the pending configuration change; onPause clears the mark.
        this.changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details dialog state and the title. The scroll offset is written only while dialog
     * 2 shows and its view exists, otherwise onCreate reads 0; the fetch item is written only
     * while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(net.mivorio.dev710560.app831901.R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service once (serviceBinding guards against a second bind while one is pending)
     * and registers the four local receivers; onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!this.cacheBound) {
            this.bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                             this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when not already, pairing with onStop unregistering and
        // nulling it, so start and stop cycles never register one twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // On the first start the service is not yet connected, so this shows the idle controls;
        // onServiceConnected refreshes again.
        this.refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync pass, unbinds both services, unregisters all four receivers and drops cached views so
     * they are found again on return; the spinner is hidden and its pending flag cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio365065_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The screen title serves as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(net.mivorio.dev710560.app831901.R.string.Audio365065_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker with the key "material".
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
     * Negative positions are ignored; any other goes to playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row, using the row position as each entry's id and the
     * action number as its group, the pairing onContextItemSelected reads back. Details are
     * offered only when the row has an item; the ringtone entry also needs phone service, and each
     * sound and share entry its allowed flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.mivorio.dev710560.app831901.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev710560.app831901.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed &&
                this.hasPhoneService()) {
                menu.add(1, position, 0, net.mivorio.dev710560.app831901.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, net.mivorio.dev710560.app831901.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, net.mivorio.dev710560.app831901.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, net.mivorio.dev710560.app831901.R.string.audio_context_menu_share);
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
     * Applies playlist manager results. A loaded or expanded list replaces the activity's, takes
     * the stored shuffle and repeat modes, is reconciled with the service, shown and reflected in
     * the icons; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated when it has no
                // list or its list isSameAs the previous one, and not at all without a service.
                if (Audio365065.this.audioService == null
                        || Audio365065.this.audioService.getPlaylist() != null && !Audio365065.this.audioService.getPlaylist().isSameAs(Audio365065.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio365065.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = Audio365065.this.getShuffleModePref();
                Playlist loadedPlaylist = Audio365065_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio365065.this.playlist = loadedPlaylist;
                    Audio365065.this.playlist.repeatMode = repeatMode;
                    Audio365065.this.playlist.shuffleMode = shuffleMode;
                    Audio365065.this.syncServicePlaylist(Audio365065.this.playlist);
                    Audio365065.this.refreshPlaylistView();
                    Audio365065.this.updateShuffleIcon(Audio365065.this.getShuffleModePref());
                    Audio365065.this.updateRepeatIcon(Audio365065.this.getRepeatModePref());
                    // A loaded list is written straight back to the file.
                    Audio365065.this.savePlaylist();
                    if (updateService) {
                        Audio365065.this.audioService.setPlaylist(Audio365065.this.playlist);
                        Audio365065.this.audioService.startPosition = 0;
                    }
                    Audio365065.this.refreshPlayerState();
                    // A service paused on this playlist gets the blinking time, as after a
                    // connect.
                    if (Audio365065.this.audioService != null && Audio365065.this.isPlayingThisPlaylist() && Audio365065.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio365065.this.blinkTimer != null) {
                            Audio365065.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio365065.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, since the expand request carries
                // SAVE_AFTER_EXPANDING, and without refreshing the controls; the spinner is hidden
                // whether or not a list arrived.
                boolean updateService = true;
                if (Audio365065.this.audioService == null
                        || Audio365065.this.audioService.getPlaylist() != null && !Audio365065.this.audioService.getPlaylist().isSameAs(Audio365065.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio365065.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = Audio365065.this.getShuffleModePref();
                Playlist expandedPlaylist = Audio365065_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio365065.this.playlist = expandedPlaylist;
                    Audio365065.this.playlist.repeatMode = repeatMode;
                    Audio365065.this.playlist.shuffleMode = shuffleMode;
                    Audio365065.this.syncServicePlaylist(Audio365065.this.playlist);
                    Audio365065.this.refreshPlaylistView();
                    Audio365065.this.updateShuffleIcon(Audio365065.this.getShuffleModePref());
                    Audio365065.this.updateRepeatIcon(Audio365065.this.getRepeatModePref());
                    if (updateService) {
                        Audio365065.this.audioService.setPlaylist(Audio365065.this.playlist);
                        Audio365065.this.audioService.startPosition = 0;
                    }
                }
                Audio365065.this.hideRefreshSpinner();
                return;
            }
            if (!"net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus; ERROR_EXPANDING ends the spinner while save
                // and load errors are ignored.
                String statusName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio365065.this.hideRefreshSpinner();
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
            // Rows are redrawn with the current cache records before the sync pass runs.
            RecyclerView.Adapter adapter = Audio365065.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling with interruption stops the earlier pass's loop at its next check, and
            // AsyncTask then runs onCancelled instead of its onPostExecute.
            if (Audio365065.this.cacheTask != null) {
                Audio365065.this.cacheTask.cancel(true);
            }
            Audio365065.this.cacheTask = new CacheSyncTask();
            Audio365065.this.cacheTask.activity = Audio365065.this;
            Audio365065.this.cacheTask.execute();
        }
    }

    /**
     * Mirrors player service broadcasts into the controls, ignoring every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio365065.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                // Preparing shows the service title, the pause button and a zeroed bar; Stopped
                // resets progress, shows play and blanks a real title; Playing rebuilds the
                // controls, which restarts the progress updater; Paused shows play and starts
                // blinking. The rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio365065.this.audioService != null) {
                            Audio365065.this.setTrackTitle(Audio365065.this.audioService.getNowPlayingText());
                        }
                        Audio365065.this.updatePlayPauseVisibility(true);
                        Audio365065.this.stopTitleBlink();
                        if (Audio365065.this.seekBar != null) {
                            Audio365065.this.seekBar.setProgress(0);
                        }
                        Audio365065.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio365065.this.resetProgress();
                        Audio365065.this.updatePlayPauseVisibility(false);
                        Audio365065.this.stopTitleBlink();
                        if (Audio365065.this.statusText != null
                                && !Audio365065.this.statusText.equals(Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.no_track))) {
                            Audio365065.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio365065.this.refreshPlayerState();
                        Audio365065.this.updatePlayPauseVisibility(true);
                        Audio365065.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio365065.this.updatePlayPauseVisibility(false);
                        if (Audio365065.this.blinkTimer != null) {
                            Audio365065.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio365065.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio365065.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    Audio365065.this.seekBar.setProgress(position);
                    Audio365065.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text is blanked when the service is stopped
                // and the current title is not no_track, matching the Stopped handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio365065.this.audioService != null && Audio365065.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio365065.this.statusText != null
                            && !Audio365065.this.statusText.equals(Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio365065.this.getString(net.mivorio.dev710560.app831901.R.string.no_track);
                }
                Audio365065.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR is acted on, by showing its message as the title; TRACK_CHANGED and other
            // actions do nothing here.
            if (!"net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio365065.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every row with the files on disk and the player's state on
     * AsyncTask's background thread, reading the activity's fields through activity. It returns
     * whether any record changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Audio365065 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Read once per pass, so a settings change mid-pass applies from the next pass.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Outside this playlist the current item is AudioItem.empty(), and the
                    // per-track state update below also requires samePlaylist.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int iTrack = 0; iTrack < trackCount && !this.isCancelled(); iTrack++) {
                        AudioItem track = this.activity.playlist.getItem(iTrack);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Example: a record flagged cached whose file was deleted, or with
                                // caching off, loses the flag; an unflagged DOWNLOADED record
                                // gains it when the file is there and drops to NONE when not.
                                // Either case marks the pass as changed.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED records are queued again if the
                                // track is downloadable and not live; a PLAYING or STREAMING
                                // record on a row that is not current here is set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while paused; a stopped service
                            // leaves its record as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and DOWNLOADED records are checked;
                    // rows that pass both checks are skipped.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass, or one with no changes, leaves the rows alone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
