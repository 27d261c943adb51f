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

/**
 * Serves as the listener for row taps (onTrackClick plays), row menus (onCreateTrackMenu builds
 * them) and player-bar buttons (onClick), so the adapter and the bar both call back into this
 * activity.
 */
public class Audio365070 extends MivorioActivity implements
        PlaylistAdapter.OnTrackClickListener,
        View.OnClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady stores it here and paints
     * the player bar with it.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone type waiting on a permission step (RINGTONE_TYPE, NOTIFICATION_TYPE or ALARM_TYPE);
     * -1 means no request is pending. Every end of the permission flow sets it back to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType for the pending ringtone request; -1 means none.
     * onActivityResult and onRequestPermissionsResult read it after the user returns.
     */
    private int pendingTrackIndex = -1;
    /**
     * Gates both the "set as ringtone" context item and its handler; while false the item is never
     * added and a selected one does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-track share item in onCreateTrackMenu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share action is shown with an icon; when false onCreateOptionsMenu
     * removes it from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Cache file name handed to the cache service's preload call once that service connects.
     */
    static final String AUDIO_CACHE_FILE = "Audio365070_cache.dat";
    /**
     * Playlist file name passed with every playlist manager request (load, expand-and-save, save)
     * and with the load intent built for autoplay downloads.
     */
    static final String PLAYLIST_FILE = "Audio365070_playlist.json";
    /**
     * URI of the last live stream whose status lookup gave nothing readable; isTrackInfoChanged
     * returns false for it so that stream is not queried again. It is volatile because the lookup
     * listener writes it, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private CacheStatus pendingTask;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate sets it false and each path that acts on it clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Refresh action in the options menu, or null when the menu has not been created or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spin was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set true while the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays have to be expanded by the playlist manager rather than built in
     * place; it controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Track index taken from the starting intent's "AutoPlayTrack" extra; -1 means none. It is
     * tried once, in refreshAdapter or onServiceConnected, whichever first finds both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen named "material" can be reached
		// from here.
		return parentChecker.isReachable(this, "material");
	}

    /**
     * A single checker shared by all instances of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource, so the list can change
        // without changing code.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365070_activity_title);
    }

	@Override
	protected void setContentView() {
		// Inflates the screen that holds the recycler list, the player-bar stub and the ad footer.
		setContentView(R.layout.audio_main);
	}

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager instance is used to register and unregister every receiver in
        // onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365070_activity_title);

        // Setup the player UI
        //
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is present only until its first inflate; setting NO_ID lets the inflated root
        // keep whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // without looking them up each time.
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

        // Previous and next have no cached field; onClick tells them apart by view id.
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Both mode indicators are clickable: onClick toggles shuffle and cycles through the
        // repeat modes.
        final ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }

        final ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }
        // End of player UI setup
        
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Size changes come only from the adapter's content, so the RecyclerView can skip
		// re-measuring itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        // These two flags record whether a track-info dialog was showing or being fetched before
        // recreation; either one makes the playlist load below use a max age of 0 instead of 24
        // hours.
        boolean prevShowingTrackInfo = false;
        boolean prevGettingTrackInfo = false;
        if (savedInstanceState != null) {
            prevShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = prevShowingTrackInfo;

            // Keys read here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running for dialog 3; onPrepareDialog starts it
            // again from this item when that dialog is shown.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                prevGettingTrackInfo = true;
            }
            // The text fields of dialog 2 are restored so onPrepareDialog can refill it without a
            // new lookup.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last player-bar title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh action's spin, the item's presence and the
            // expansion mode across recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the intent's "AutoPlayTrack" extra is read; an intent without it gives -1, meaning
        // no autoplay.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starting false means only an explicit autoPlayTrack can begin playback on launch.
        autoPlayFirst = false;

        // While the manager is idle, the playlist is either loaded from file (expandable arrays)
        // or built here at once. While it is busy, its pending broadcast will deliver the
        // playlist, so only the flags are set up and the spinner is shown if it is expanding.
        if (!Audio365070_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365070_track_types,
                    R.array.Audio365070_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). Recreating with the info dialog
                // open or loading passes 0 instead.
                loadPlaylist((prevShowingTrackInfo || prevGettingTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Non-expandable path: the tracks come straight from four resource arrays, with
                // the stored shuffle and repeat modes applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio365070/playlist_831901_710560_365070";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio365070_track_files,
                        R.array.Audio365070_track_titles,
                        R.array.Audio365070_track_descriptions,
                        R.array.Audio365070_track_types);
                tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its playlist, so both
                // paths produce playlists with the same identity.
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();

                // Installs the adapter, restores the current track and list position, and may
                // autoplay if the service is already bound.
                refreshAdapter();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh launch works them out again
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365070_track_types,
                        R.array.Audio365070_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion can outlast a recreation, so the spinner is restarted here; it stops when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio365070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume keys change the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
		LinearLayout footer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, footer);
		
		// Save the current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors take its colours from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: the manager's status decides between expanding again
        // (which also saves) and reloading a saved file no older than 24 hours. Any other status
        // does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio365070_PlaylistManager.readStatus(this);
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps list position and current track even if the process is later
        // killed without onStop; refreshAdapter reads both back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a lookup is pending, so after recreation a null item means there is
        // nothing to restart.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it shows; otherwise no
        // value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved as the flag that onCreateOptionsMenu checks, so a spin asked for before the menu
        // existed survives recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again each start, so a change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while the first is still connecting;
        // onServiceConnected sets serviceBound, and onStop clears both flags after unbinding.
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            // Binds with the service's START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (cacheBound == false) {
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter in this method, so the matching broadcasts
            // must carry that category to be delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts; PlaylistManagerReceiver acts on each.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Receives the cache service's LOADED broadcast, which starts a CacheSyncTask pass.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service has connected, so the bar first shows the idle "no track" state;
        // onServiceConnected calls it again with real data.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels background work, unbinds both services and unregisters all
        // receivers, undoing everything onStart set up.
        super.onStop();

        // An expansion already saves its result, so a separate save is requested only when the
        // manager is neither saving nor expanding.
        if (playlistExpandable) {
            if (!Audio365070_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel pending async tasks
        //
        if (cacheSyncTask != null) {
            // The sync task reads this activity's playlist, service and cache, so it is stopped
            // before those are released.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true) {
            unbindService(playerConnection);
            serviceBound = false;
            // Resetting bindPending lets the next onStart bind again.
            bindPending = false;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled after unregistering so onStart creates and registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Reset the UI element references so they'll be reloaded if we start again later.
        //
        trackTitleView = null;
        // updatePlayerUi looks the seek bar up again on each call, so clearing it here loses
        // nothing.
        seekBar = null;
        // Clearing the spin also clears refreshSpinning, so recreating the menu later does not
        // restart it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour; the stored toolbar colour and the bar background are then
        // left unchanged.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A text colour of -1 is passed through unchanged, and applyThemeColors then takes it from
        // the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the "getting track info" progress dialog; every
        // other id goes to the superclass.
        switch (id) {
            // Track info
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title)
                        .a(trackInfoView)
                        .a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths clear showingTrackInfo so the dialog
                                        // is not reopened from saved state.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .a();

            case 3:
                // Indeterminate progress shown while a lookup task runs; onPrepareDialog starts
                // the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running task and drops the dialog, so the
                                // next showDialog(3) builds a new one; if no task is running, the
                                // cancel only closes it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills dialog 2 from the trackInfo fields each time it is shown; for dialog 3 it starts the
      // lookup for pendingTrackItem.
      super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "no title" resource text instead.
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist info
                //
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: heading, divider and text are all VISIBLE
                // when the value is non-empty, otherwise all GONE. For example, a file with only
                // an artist tag shows just the artist section.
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
                }
                else {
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

                // Album info
                //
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
                }
                else {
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

                // Year info
                //
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                // A year of "" hides the year section; stream lookups always set it to "".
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
                }
                else {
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

                // Shoutcast info
                //
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Holds the status block built by setTrackInfo; it is empty for files and for
                // streams whose lookup failed.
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
                }
                else {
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

                // Description
                //
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description comes from the playlist item, not from the lookup.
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

                        // Scroll to previous position if restoring instance state
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 after a fresh lookup and the saved value after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {     // Getting track info
            // Captured in a final local so the listeners below can use it after pendingTrackItem
            // has been cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query their status page; files and remote files are read for tags
                // instead.
                if (item.type.isLiveStream()) {
                    // A stream that failed last time (its URI equals lastBadHtml) skips the query
                    // and shows the dialog with empty info at once.
                    if (isTrackInfoChanged(item.uri)) {
                        pendingTrackItem = item;

                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // No answer (null) and a page that is not a status page (empty()) are both unread.
                                if (info == null || info == TrackInfo2.empty()) {
                                    // Recording the URI makes the next lookup for this stream take
                                    // the no-query path.
                                    lastBadHtml = item.uri;
                                }
                                // showTrackInfo clears the pending state and posts the dialog
                                // switch to the handler.
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        // TrackInfo2.empty() makes setTrackInfo show only the item's title and
                        // description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // One listener serves both the asset and the URL task, since both report the
                    // same four tag strings.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            // A file's lookup gives its tags ("" where it can't be read), shown in
                            // place of the blank ones of a stream; runs on the UI thread.
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // An empty title tag falls back to the playlist item's title.
                            trackInfoTitle = title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            // Setting the status text to "" hides that section for non-stream
                            // items.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened through a file descriptor; other items are read from their
                    // URI by UrlInfoTask.
                    if (item.isAsset()) {     // Asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            // NOTE that audio files must be uncompressed so they can be opened from assets
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is used as a path prefix when it is non-empty;
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                            String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and the dialog is removed in
                            // a posted runnable, after the current showDialog call has returned;
                            // no task is started.
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        // Remote and other non-asset files are read from their URI string.
                        UrlInfoTask task = new UrlInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the empty progress dialog
                // is removed once posted.
                if (handler != null) {
                    handler.post(new Runnable() {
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
    protected void onDestroy() {

        // A lookup still running would call back into a destroyed activity, so it is cancelled and
        // all its references are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // Drops the service reference; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh items according to the
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is set to show on the toolbar with a share icon.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; refreshMenuItem then points at
        // it so the spin can be applied.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed is started now that the item is available.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            // With no refresh item, the spin calls do nothing and only update the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Each case sets handled for the items it consumes; anything unhandled goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before a full re-expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Both shuffle cases leave handled false, so the item is also passed to the
            // superclass, and its result becomes the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // -1 means no current track, in which case a toast is shown instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                // Stopping goes through the service's own stop action, started as a service
                // command.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Starts empty so the fallback below can tell whether any text was found.
                String nowPlaying = "";

                // Prefer what the service is playing, else the playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's "no track" placeholder is not shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // For remote items the URI follows the text after a space, or stands alone
                    // when there was no text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the text comes from the playlist's current item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                // Falls back to the name of the default sound source when nothing else gave any
                // text.
                if (nowPlaying.length() == 0) {
                    String soundSourceName = SourceNames.getName(this, defaultSoundType);
                    nowPlaying = getString(R.string.listening_to, soundSourceName);
                }

                // Shares plain text through the system chooser for ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
            // The superclass decides whether an unhandled item was consumed.
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Builds share text from an item's tags: the title, then album, artist and year in that order,
     * joined by ", " in parentheses. For example title "Rain", artist "Kai" and year "1999" give
     * "Rain (Kai, 1999)". Remote items append their URI. The result is always passed through the
     * listening_to format, including for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Without a title no tags are used, and only the URI is shared.
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each tag counts only when it is non-null and non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no tags the title stands alone, without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // A space separates the text from the URI, and none is added when the text is
                // empty.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with neither title nor URI leaves the text empty before formatting.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void refreshAdapter() {
        // Called before onCreate has set up the list, it does nothing.
        if (recyclerView == null) {
            return;
        }

        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(Context.MODE_PRIVATE).getInt(KEY_CURRENT_TRACK, -1);
        // isValidIndex guards against a saved index left from a longer or different playlist.
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
        }
        // The first call creates the adapter with this activity as its click and menu listener;
        // later calls only swap the playlist so the scroll position and view holders are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365070));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the list index saved by savePlaybackState, or to the top (0) when none was
        // saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if the service is not bound yet,
        // onServiceConnected runs the same check.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Compares identity with the playlist the service holds, so a pause on this same
                // playlist is not replaced by the autoplay.
                boolean isSuspendedPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays when the service is stopped, or when it is paused on a different playlist;
                // a pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSuspendedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Same rule as above, but always starts from track 0.
                boolean isSuspendedPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSuspendedPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested, returns before the flag reset below.
                return;
            }

            // Clears the first-track request after the attempt so it runs at most once.
            autoPlayFirst = false;
        }
    }

    /**
     * Activity-preference key for the first fully visible row; not private, unlike the other keys.
     */
    final static String KEY_LIST_INDEX = "listIndex";
    /**
     * App-preference key holding the RepeatMode name.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * App-preference key holding the ShuffleMode name.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getAppPreferences() {
        // A named preferences file, so any screen opening the same name shares the stored modes,
        // unlike getPreferences, which is per activity.
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. It falls back to the playlist's, then the
     * service's, mode only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
            // constant; it never returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallback chain as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws for an unknown stored name; only a missing preferences object
            // leaves the mode null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first completely visible list position and, if there is a playlist,
     * its player state and current track to the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row rather than the first partly visible one, so
            // restoring never lands on a half-hidden row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (an empty list, for example), so 0 is saved.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = (prefs != null) ? prefs.edit() : null;
            if (ed != null) {
                ed.putInt(KEY_LIST_INDEX, listIndex);

                if (playlist != null) {
                    // The player state and current index are saved only with a playlist;
                    // refreshAdapter reads the index back when a new playlist has no current
                    // track.
                    ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                ed.commit();
            }
        }
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAgeMillis. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.action.LOAD", null,
                this, Audio365070_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to build the full playlist from the four resource arrays and save it
     * afterwards. The template's settings travel through a static slot and the array ids through
     * extras, and the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365070_PlaylistManager.class);
        // The template carries title, expand policy, modes and id, the same values onCreate uses
        // for the non-expandable path.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio365070/playlist_831901_710560_365070";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is placed in the manager's static slot before the service starts, since the
        // manager's work depends on what is in that slot.
        Audio365070_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio365070_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio365070_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio365070_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio365070_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With this extra true the manager saves the expanded list itself, which is why onStop
        // skips its own save while an expansion runs.
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spin runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Passes this screen's playlist to the manager through the static slot, then starts its SAVE
     * action with the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.action.SAVE", null,
                this, Audio365070_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio365070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, carrying over the current track and
     * player state from the playlist the service holds when they match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, only the hand-over at the end happens.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different instance of the same playlist, the current
                // track is carried across; a playlist with another identity is not touched and the
                // service keeps it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the playing item is looked up in the new playlist, first
                            // as the same item and then by URI, so a rebuilt entry with the same
                            // URI still matches.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the rows show
                // the right play or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            // Hands the new playlist to the service and resets the resume position to the start.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Running lookup for dialog 3, or null; it is cancelled by the dialog's cancel and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is open; saved across recreation and cleared when it is closed or
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * Text fields of dialog 2, set by the lookup listeners or setTrackInfo and kept across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2 to restore; reset to 0 by each fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is fetching, or null when no lookup is pending.
     */
    AudioItem pendingTrackItem;

    /**
     * True only when the service is bound and its playlist has the same identity as this screen's;
     * every control that acts on the service's current track checks it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isPlayingThisPlaylist = true;
            }
        }
        return isPlayingThisPlaylist;
    }

    private boolean isTrackInfoChanged(String url) {
        // False for a null URL or for the URL whose last lookup failed, so such streams are shown
        // without a query.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from a stream status result. With real info the title gains the song
     * title after two line separators, and a five-line block lists online or offline status
     * (status != 0 means online), current and unique listeners, peak, maximum and bitrate. Without
     * info only the title and description remain.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Both null and the shared empty result count as no info.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream items have no tag fields, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup: the pending state is cleared at once, and the dialog switch runs
     * through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackItem = null;
        // The handler was created with the activity, so the posted dialog calls run on its thread
        // even when the listener is called from elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Player-bar views looked up lazily and cached; onStop nulls the title and seek bar so they
     * are found again after restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by the player connection; it is not cleared on unbind, only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by the cache connection; null until it connects, in which case cache actions fall back
     * to intents.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Passed to SourceNames.getName for the share fallback text.
     */
    private int defaultSoundType = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queuing
     * toasts.
     */
    private Toast toast = null;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Activity-preference keys for the current track index and the player state name.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Starting colours, replaced when applyThemeColors runs from onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Sets the active colour (a toolbar text colour, or the toolbar theme's primary text colour
     * when given -1) and an inactive colour from the theme's secondary text colour, then tints the
     * player-bar controls. The mode indicators get the inactive colour until the icon updates set
     * them by mode.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int toolbarTextColor) {
        // If the theme attribute does not resolve, a -1 argument leaves activeColor at its
        // previous value.
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        // The inactive colour starts equal to the active one and changes only if the toolbar theme
        // resolves.
        inactiveColor = activeColor;

        // The theme attribute is resolved again here so the inactive colour follows the theme even
        // when a swatch text colour was given.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, title, times and previous/next use activeColor; only shuffle and repeat use
        // inactiveColor.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon later replace this tint according to the current
        // mode.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
    
    /**
     * Runs a track context-menu action: the item id is the track index set in onCreateTrackMenu,
     * and the group id picks the action. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items added elsewhere have no track index, so an id of -1 is passed to the
        // superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Info: stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
        if (item.getGroupId() == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
        }
        else if (item.getGroupId() == MENU_START_PLAYING ||
                item.getGroupId() == MENU_PLAY) {
            // Play starts the track at once and hands the playlist to the service.
            playTrack(trackIndex);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (item.getGroupId() == MENU_PAUSE) {
            // Pause acts only when this row is the service's current track on this playlist;
            // startPosition is reset and auto-resume turned off before the service's pause action
            // is sent.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                // Resetting startPosition and disabling auto-resume before the command is the same
                // step used before play.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                        .getClass());
                startService(pauseIntent);
            }
        }
        else if (item.getGroupId() == MENU_STOP) {
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                startService(stopIntent);
            }
        }
        else if (item.getGroupId() == MENU_RESUME) {
            // Resume-from-start: for the track being played it also seeks to 0; for any other
            // track only its saved cache progress is reset to 0. Without a bound cache, other
            // tracks are left as they are.
            if (audioService != null && playlist != null) {
                boolean progressReset = false;
                // Both branches end with progress reset, so the rows are redrawn to show it.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(trackIndex), 0);
                    }
                    progressReset = true;
                } else if (audioCache != null) {
                    audioCache.setItemProgress(playlist.getUri(trackIndex), 0);
                    progressReset = true;
                }

                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (item.getGroupId() == MENU_CACHE) {
            // Download-and-play: only downloadable, non-live items qualify. A PendingIntent for
            // the play command is handed to the cache so the track starts once it has downloaded.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null && trackItem.isDownloadable()) {
                    if (!trackItem.type.isLiveStream()) {
                        // A new request code for each PendingIntent keeps separate downloads from
                        // sharing one, since PendingIntents with equal intents and the same code
                        // are reused.
                        int cacheRequestId = IdGenerator.next();
                        Intent playIntent = getAudioPlayIntent(trackItem, trackIndex);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache bound the download is requested directly; otherwise
                            // the same request goes out as a DOWNLOAD intent to the cache service.
                            if (audioCache != null) {
                                audioCache.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        }
        else if (item.getGroupId() == MENU_ENQUEUE_DOWNLOAD) {
            // Queues a plain download with no autoplay, again only for downloadable non-live
            // items.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);

                if (trackItem != null && trackItem.isDownloadable()) {
                    if (!trackItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.enqueueDownload(trackItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
        }
        else if (item.getGroupId() == MENU_CANCEL_DOWNLOAD) {
            // Cancelling needs the bound cache; without it nothing happens.
            if (playlist != null && audioCache != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    audioCache.cancelDownload(trackItem.uri);
                }
            }
        }
        else if (item.getGroupId() == MENU_UNCACHE) {
            // Deleting the cached copy works through either the bound cache or a DELETE intent.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (audioCache != null) {
                        audioCache.deleteCached(trackItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
        }
        else if (item.getGroupId() == MENU_SET_RINGTONE) {
            // Each ringtone-type item runs only when its flag is set. From Android 6.0 the app
            // must first be allowed to write system settings, granted on a system screen; storage
            // permission comes next, in setRingtoneWithPermission.
            if (ringtoneEnabled == true) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(RINGTONE_TYPE, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(RINGTONE_TYPE, trackIndex);
                }
            }
        }
        else if (item.getGroupId() == MENU_SET_NOTIFICATION) {
            if (notificationEnabled == true) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(NOTIFICATION_TYPE, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(NOTIFICATION_TYPE, trackIndex);
                }
            }
        }
        else if (item.getGroupId() == MENU_SET_ALARM) {
            if (alarmEnabled == true) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(ALARM_TYPE, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(ALARM_TYPE, trackIndex);
                }
            }
        }
        else if (item.getGroupId() == MENU_SHARE) {
            // Share uses buildNowPlayingText for the chosen track and shows an error toast when
            // the item or the playlist is missing.
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String nowPlaying = buildNowPlayingText(trackItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, SourceNames.getName(this, defaultSoundType));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type 0, playlist id,
     * the manager's action prefix, the title when non-empty, and a PendingIntent for loading the
     * saved playlist file through the manager. It is used as the autoplay intent after a download.
     */
    private Intent getAudioPlayIntent(AudioItem trackItem, int trackIndex) {
        Playlist currentPlaylist = playlist;
        String title = trackItem.title;
        Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
            // Without a playlist the id extra is left out.
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX",
                Audio365070_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);
        }
        // Each load PendingIntent gets its own request code, so it is never reused for another
        // request.
        Intent loadIntent = Audio365070_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Brings the cache status of every playlist item in line with the cached files
     * and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning activity, set before execute; doInBackground reads its playlist, service and
         * cache from the worker thread.
         */
        Audio365070 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            // Without a playlist or a bound cache there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.audioCache != null) {
                // Cache and auto-download settings are read once per pass.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                AudioItem currentItem;
                boolean playlistIsPlaying;

                // With the service bound, play states are synced too; without it only the file
                // checks run.
                if (activity.audioService != null) {
                    playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playlistIsPlaying is false, so the
                    // per-item status update at the end never runs.
                    currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked before each item, so a new pass started by
                        // another LOADED broadcast ends this one soon.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Items the cache does not track are skipped by the file checks.
                            if (activity.audioCache.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);
                                // An unpinned record marked DOWNLOADED is pinned if its file is
                                // present and caching is enabled; otherwise its state is reset to
                                // NONE.
                                if (cacheItem.cached == false) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A file counts only with caching enabled, a non-empty
                                        // file name, and the file present under the cache path.
                                        boolean fileExists =
                                                cachingEnabled && activity.audioCache != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCache.getCachePath(cacheItem.fileName))
                                                        .exists();
                                        if (!fileExists) {
                                            activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCache.setItemFlag(uri, /* pinned */ true);
                                        }
                                        modified = true;
                                    }
                                } else {        // pinned item - only need to check the file
                                    boolean fileExists = cachingEnabled && activity.audioCache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCache.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists == false) {
                                        activity.audioCache.setItemFlag(uri, /* pinned */ false);
                                        modified = true;
                                    }
                                }

                                // State as read before this pass's changes, so a record just reset
                                // to NONE still takes the branches below by its old state.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // handed to the download queue again.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING becomes STOPPED unless it
                                    // is the service's current item on this playlist.
                                    if (!playlistIsPlaying || !isCurrent) {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Keep the status of the item the service is currently on up to date.
                            //
                            if (playlistIsPlaying && isCurrent) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other service states
                                // leave it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No service: only the pin and file checks, the same as in the branch above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCache.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);
                                if (cacheItem.cached == false) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cachingEnabled && activity.audioCache != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCache.getCachePath(cacheItem.fileName)).exists();

                                        if (!fileExists) {
                                            activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCache.setItemFlag(uri, /* pinned */ true);
                                        }

                                        modified = true;
                                    }
                                } else {        // pinned item - only need to check the file
                                    boolean fileExists = cachingEnabled && activity.audioCache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCache.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists == false) {
                                        activity.audioCache.setItemFlag(uri, /* pinned */ false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCache;
            }

            // modified tells onPostExecute whether a redraw is needed.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Redraws only when the pass was not cancelled, something changed and the list still
            // exists.
            final boolean doUpdate = !isCancelled() && modified.booleanValue() &&
                    activity.recyclerView != null;

            if (doUpdate) {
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

    /**
     * Only one sync pass runs at a time: each LOADED broadcast cancels the previous task, and
     * onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Context-menu group ids, each unique, compared in onContextItemSelected to pick the action.
     */
    private static int MENU_TRACK_INFO = 6;
    private static int MENU_PLAY = 14;
    private static int MENU_START_PLAYING = 15;
	/**
	 * Group ids for the ringtone, notification, alarm and share items that onCreateTrackMenu adds.
	 */
	private static int MENU_SET_RINGTONE = 1;
	private static int MENU_SET_NOTIFICATION = 2;
	private static int MENU_SET_ALARM = 3;
	private static int MENU_SHARE = 4;
	private static int MENU_CACHE = 11;
	private static int MENU_UNCACHE = 19;
	private static int MENU_ENQUEUE_DOWNLOAD = 12;
	private static int MENU_CANCEL_DOWNLOAD = 13;
	private static int MENU_PAUSE = 16;
	private static int MENU_STOP = 17;
	private static int MENU_RESUME = 18;
	private boolean serviceBound = false;   // If true, then playerConnection is bound to service
    /**
     * True from the start of a bind until onStop, so a bind already under way is not repeated.
     */
    private boolean bindPending = false;

	/**
	 * Makes trackIndex current, then, if the adapter has that item and the service reference
	 * exists, hands the playlist to the service and sends PLAY. Without the service only the
	 * current index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// The item comes from the adapter, so a missing adapter or an index outside it starts
		// nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null) {
			if (audioService != null) {
				// The service takes this playlist before the command, so the index in the intent
				// refers to this list.
				audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
				
				// PLAY is sent as a started-service command so playback does not depend on the
				// binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", trackIndex);
				startService(intent);

		        // When initiated from the context menu, service may not be started yet, in which
		        // case it must be bound to perform any further service actions.
		        //
                trackTitleView = null;
				// Nulling trackTitleView above makes updatePlayerUi set the title again for the
				// new track.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Runs on each connect: stores the service, refreshes the bar, adopts or hands over the
	 * playlist, applies any pending autoplay and updates the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service that is read through get().
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called first so the bar reflects the service before the playlist is swapped below.
            updatePlayerUi();

            // A paused service on this playlist makes the current time blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist with this identity, its instance
                // is used here too, so both share one current index and state. An empty or missing
                // service playlist is replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Use the service's instance of a matching playlist.
                    //
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here this screen's playlist and the service's are the same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service is given this screen's playlist only when it had none or an
                    // empty one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Same autoplay rule as refreshAdapter: play only when stopped, or when paused on
                // another playlist, and clear the request either way.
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

            // The indicators reflect the stored modes rather than the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

        @Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Connects to the cache service, stores it and asks it to preload this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file name is set before the preload; the cache service's LOADED broadcast then
            // starts a sync pass.
            audioCache.setCurrentFilename("audio_cache.dat");
            audioCache.preload(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped together with the connection.
            pendingTask = null;
        }
    };

	/**
	 * Each run toggles the current-time label between visible and invisible; it is started while
	 * paused and stopped by stopBlinking.
	 */
	private Blinker blinkTask = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Does nothing until the time view has been looked up by setCurrentTime.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

	/**
	 * Visibility to use on the next blink; flipped on each run.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and current time, then schedules itself 1000 ms later only while the
	 * service is playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Passing -1 to setProgress is clamped to 0 by SeekBar.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling on the seek bar's own queue ends the updates once that view is
                    // detached.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
		}
	};

    /**
     * A loaded cache map redraws the rows from its records, then a fresh sync pass checks them
     * against the files on disk and the service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows are redrawn from the freshly loaded records before the sync pass checks them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cancelling the previous task keeps two passes from writing the same records at once.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // A task instance can only run once, so a new one is created for each broadcast.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio365070.this;
            cacheSyncTask.execute();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Updates the player bar from the service's broadcasts, but only while the service is playing
     * this screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignoring other playlists keeps their progress and titles off this screen's bar.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button, and resets progress to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Stopped resets progress and buttons, and clears the title unless it already
                    // shows the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Example: after "Song A" stops the title becomes ""; a title that already
                        // reads "no track" is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updatePlayerUi refreshes duration and progress and restarts the 1000 ms
                    // updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Every state change redraws the rows so each one's play-state marker is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position is in the same unit as the seek bar and TimeFormatter.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the "no track" placeholder. While stopped, any other text is
                // replaced by "" unless the title already shows the placeholder.
                String nowPlayingStr = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
              // A null or empty text becomes the "no track" placeholder.
              if (nowPlayingStr == null || nowPlayingStr.length() == 0) {
                  nowPlayingStr = getString(R.string.no_track);
              } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  // Keeps a stopped service's text from bringing back an old title.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                      nowPlayingStr = "";
                  }
              }
                setTrackTitle(nowPlayingStr);
            } else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart and released in onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sets the shuffle mode and associated view indicator, and
     * optionally displays a toast to show the new value.
     * @param shuffleMode The shuffle mode.
     * @param message Optional text message to display as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Changes this screen's playlist first; SHUFFLE reorders it at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is changed too, and shuffled again only when there is no local
        // playlist or hasSameOrder reports its order differs from this one's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored in the app preferences so getShuffleMode and later launches use it.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and associated indicator, and
     * optionally displays a toast to show the new value.
     * @param repeatMode The repeat mode.
     * @param message Optional text message to display as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated first, then this screen's playlist, then the icon and the stored
        // value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Stored so getRepeatMode and onPrepareOptionsMenu pick it up.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS are tinted with the active colour and OFF with the inactive one.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            // The final tint after the switch decides the colour for every listed case.
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable tinted active; SEQUENTIAL sets the shuffle icon tinted
     * inactive.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            // Unlisted values set the icon and inactive tint, then return early.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display rotation saved in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Looks the view up once and caches it; with no such view the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another playlist still shows play here.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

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

    /**
     * Looks up the seek bar again on each call, since onStop nulls it, then either binds the bar
     * to the service's current track or resets it to the idle "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only with this playlist in the service does the bar show its position; otherwise it
            // is disabled and reset.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared service; before that,
                // progress stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing useful is shown yet: no cached view,
                    // no text, or the placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position -1 means unknown, shown as 0:00 with the bar at 0.
                    int progress = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    // Duration -1 is shown as 0:00 as well.
                    int totalTime = audioService.getDuration();
                    String totalTimeStr = "0:00";
                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeStr);

                    // Starts the 1000 ms progress updater, which keeps itself going while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; that is harmless because it holds no
                // state of its own.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, so the updater's own setProgress
                                // calls do not loop back into the service.
                                if (fromUser && audioService != null) {
                                    // The time label follows the drag even when the service is on
                                    // another playlist, but only this playlist's track is seeked.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );

                // Play or pause follows the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle state disables seeking and resets both times to 0:00.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // This placeholder is what the Stopped and now-playing handlers compare against.
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // Rows are redrawn so no row still shows as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The time view must be known; the label is set visible after stopping so it never stays
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String statusText;

    /**
     * With the refresh item present, the call on it is made now and refreshSpinning ends false;
     * without it refreshSpinning is set, so onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean postponing = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
        }
        else {
            // The menu item isn't there yet, so start when the menu is created
            postponing = true;
        }

        // The flag is true only while the spin is postponed.
        refreshSpinning = postponing;
    }

    /**
     * Clears refreshSpinning even without a menu item, so a postponed spin does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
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

    /**
     * Stores the pending request and asks the user to allow writing system settings. Positive
     * opens the system screen for this package and returns through onActivityResult with
     * PERMISSION_REQUEST_CODE; any other answer or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // directly.
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                                break;
                            }

                            // Any other button clears the pending request, the same as a cancel.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) no runtime write-settings grant exists, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The settings screen gives no useful result code, so the grant is checked again directly and
     * the result code is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case PERMISSION_REQUEST_CODE: {        // Can write settings

                // Continues with the stored request only when both the type and the index are set.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {  // User denied permission
                    // Without the grant the pending request is dropped.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the write-settings screen; it differs from the ringtone type codes 1 to 3
     * used for storage permission requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Checks the storage permission and either asks for it or sets the sound at once. The request
     * code of the permission request is the ringtone type itself, so onRequestPermissionsResult
     * can tell which sound to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Without storage permission, the request is deferred until the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due, an explanation dialog is shown first and its positive button
            // requests the permission; otherwise the permission is requested at once with
            // ringtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType was set at the top of this method,
                                        // so it equals ringtoneType here.
                                        ActivityCompat.requestPermissions(Audio365070.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps this class's type codes to RingtoneManager types; an unknown code sets
                // nothing.
                case RINGTONE_TYPE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete, so the pending state is cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a message dialog whose buttons both go to the same click listener, which decides by
     * the which value; a cancel calls the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .a()
                .show();
    }

    /**
     * Reloads the footer banner when a delayed ad load becomes due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout footer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, footer);
    }

    /**
     * Request codes here are the ringtone types passed to requestPermissions; each sets its sound
     * only when the first result is granted, using the stored track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE: {
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_TYPE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_TYPE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every outcome clears the pending request, so a denial needs a new menu choice.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It
     * requires mounted external storage, a valid index and a non-live item, and for a ringtone
     * also a phone radio; each failure shows its own toast.
     */
    private void setRingtoneOrSound(int trackIndex, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // External storage has to be mounted; any other state shows a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // An index outside the playlist gives a null item and the "could not get item"
                // toast.
                final AudioItem trackItem =
                    playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;

                if (trackItem != null) {
                    // Live streams have no file to use as a sound.
                    if (trackItem.type.isLiveStream() == false) {
                        boolean hasPhone = hasPhoneNetwork();

                        // A ringtone needs a phone radio; notification and alarm sounds do not.
                        if (hasPhone == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder (asset paths depend
                            // on it) and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(
                                        ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when there is no TelephonyManager, and otherwise true unless the phone type is
     * PHONE_TYPE_NONE, for example on a tablet with Wi-Fi only.
     */
    private boolean hasPhoneNetwork() {
        boolean hasPhoneNetwork = true;
        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            hasPhoneNetwork = teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneNetwork;
    }

    /**
     * Maps a RingtoneManager type to a display name for error toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int descriptionResourceId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionResourceId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(descriptionResourceId);
    }

    /**
     * Ringtone type codes used both as permission request codes and as dispatch values in
     * setRingtoneWithPermission.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;

    @Override
    public void onTrackClick(int trackIndex) {
        int savedIndex = trackIndex;

        // A negative index (no valid row) is ignored.
        if (savedIndex < 0) {
            return;
        }
        playTrack(savedIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Builds the menu only for a valid index; onContextItemSelected later acts on the index
        // carried as the item id.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // The track index is passed as the item id, and onContextItemSelected reads it
                // back as trackIndex.
                menu.add(MENU_TRACK_INFO,
                        trackIndex, // itemId - will be trackIndex
                        0, // order
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also requires a phone radio, matching the check in
            // setRingtoneOrSound.
            if (ringtoneEnabled == true && hasPhoneNetwork()) {
                menu.add(MENU_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(MENU_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(MENU_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the sub-menu items that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem chosenItem = subMenu.findItem(modeItemId);
                if (chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default choice if the mode is not matched below.
                int modeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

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
                if (chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles the player-bar buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's playlist to the service before sending the command.
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Sends the playlist's current index, which can be -1 when none is set, or 0
					// with no playlist.
					intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
                // When the service is on this playlist, previous goes to the service; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
                    // Moves the highlight without starting playback.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, with a manual advance reason for the
                // local move.
                if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
                    // MANUAL tells the playlist this move came from the user, not from the end of
                    // a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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

                    default:
                        break;
                }
            }
		}
	}

    /**
     * Registered for the ringtone service's success and error broadcasts, telling them apart by
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Installs playlists delivered by the manager: LOADED and EXPANDED replace this screen's
     * playlist and align it with the service, NOT_LOADED starts an expansion, and ERROR stops the
     * spinner for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			// The action string picks the branch; unknown actions return without doing anything.
			final String action = intent.getAction();

			Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;

            // Says whether the service gets the new playlist afterwards; it is decided before the
            // field is replaced.
            boolean isSyncAudioService = false;

			if ("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is re-fed only if it has no playlist or one with the identity of the
                // playlist shown so far.
                isSyncAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
				// The manager hands over the result through its static slot, not through the
				// intent.
				Playlist loadedPlaylist = Audio365070_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries over the service's current track when its copy has the same
					// identity, before the adapter redraws.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded playlist back through the manager's SAVE action.
					savePlaylist();

					// Hands the new instance to the service and resets its resume position.
					if (isSyncAudioService) {
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}

					updatePlayerUi();

                    // A paused service on this playlist makes the time label blink, as on connect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
				}
			}
			else if ("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable (missing or too old), so the full expansion runs instead, with
                // the spinner.
                expandPlaylist();
                return;
			}
			else if ("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decided before the field is replaced, as in the LOADED branch.
                isSyncAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
				// No save follows, because the expansion was requested with SAVE_AFTER_EXPANDING.
				final Playlist expandedPlaylist = Audio365070_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Hands the expanded playlist to the service under the same rule as above.
					if (isSyncAudioService) {
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no expanded playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev710560.app831901.Audio365070.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name; without it the error is
				// ignored.
				String statusStr = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
						// Only an expansion error stops the spinner, since only expansion starts
						// it.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;

						case ERROR_LOADING:
							return;

						case ERROR_SAVING:
							return;
					}
				}
			}
			else {
				return;
			}
		}
	}
}
