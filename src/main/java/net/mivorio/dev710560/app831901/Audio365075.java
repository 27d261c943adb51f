/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a control bar with a
 * seek bar, time labels and play, pause, previous, next, shuffle and repeat buttons. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio365075_PlaylistManager, whose broadcasts return the result through
 * PlaylistManagerReceiver. Service bindings and the four local broadcast receivers are set up in
 * onStart and released in onStop, so broadcasts reach the screen only between those calls. Track
 * context menus lead to track info lookups on background tasks, cache downloads and ringtone
 * setting behind storage and write-settings permissions. Dialog, title and menu state survive
 * recreation through the saved instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * track menu listener, so taps on rows come back as onTrackClick and onCreateTrackMenu with the
 * row's index.
 */
public class Audio365075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it about the
     * parent registered under the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled on every
     * show by onPrepareDialog; onSaveInstanceState reads its scroll view offset while the dialog
     * is open.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text; it is saved only while the dialog is open,
     * reapplied by a posted scrollTo after the dialog lays out, and reset to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. For artist, album, year, stream status and description
     * a null or empty value hides that section's heading, line and text; an empty title shows a
     * placeholder string instead. All are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null from the menu tap until a result, failure or
     * cancel. It is parcelled into the saved state so that a recreated screen, which shows the
     * managed progress dialog again, restarts the same lookup in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it; every result and failure path sets it back to null.
     */
    TrackInfoTask trackInfoTaskRef;

    // stream address whose status page could not be read
    volatile String lastTrackInfoHtml;

    /**
     * Toolbar primary colour from the swatch callback, also used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Last text put in the title line by setTrackTitle; saved with the instance state and compared
     * with the no_track string to decide whether a stop or a new service title may replace it.
     */
    private String statusText;

    /**
     * Service instance taken from the binder on connect. Only onDestroy clears it, so after onStop
     * it can still be non-null while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set on connect and cleared on unbind or disconnect; onStart binds the cache service again
     * only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered: created and registered in onStart,
     * unregistered and nulled in onStop, so each onStart after an onStop registers a fresh set
     * exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Background pass that checks cache records against the files on disk; replaced on every cache
     * LOADED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track list goes through Audio365075_PlaylistManager instead of being built
     * from the resource arrays; it decides whether onStop saves and onRestart reloads or expands,
     * and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, a bound service that is stopped, or paused on a different playlist, starts the
     * first track; onCreate sets it to false before any use.
     */
    private boolean shouldAutoPlayFirst;
    /**
     * Set while the non-configuration instance is retained; onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Row list of the playlist; its adapter is created once in refreshPlaylistView and only handed
     * new playlists afterwards.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction is set; null
     * until then.
     */
    private MenuItem refreshItem;

    /**
     * Spinner request made before the menu existed; onCreateOptionsMenu starts the spinner once
     * refreshItem is found. It is saved with the instance state.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and
     * restored after recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its button and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's instance, this
     * field and the service hold the same object, so changes to its current index, order and modes
     * are shared.
     */
    private Playlist playlist;

    private CacheStatus pendingCacheStatus;

    /**
     * Control bar views, looked up lazily by the methods that use them. onStop nulls seekBar and
     * trackTitleView; with seekBar null the progress runnable no longer reposts itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Source id handed to SourceNames.getName for the share text when nothing else describes the
     * track; starts at -1.
     */
    int fallbackTitleId = -1;

    /**
     * Ringtone request code and track index waiting for a permission dialog or the system settings
     * screen; -1 in both means nothing is pending. The settings path needs them because its answer
     * arrives later in onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick toggles replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and texts; applyThemeColors replaces the initial value with a theme
     * or swatch colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off, taken from the toolbar theme's
     * secondary text colour and otherwise equal to accentColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set when the connection reports in; serviceBindRequested marks a bind still
     * in flight, so onStart does not bind a second time before the callback arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // true if the option should be added to the context menu
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;

    // true if the share action is shown in the toolbar
    private boolean shareActionEnabled = true;

    // toggled by the blinking current time view
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it, including those
     * from task callbacks, run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever runs
     * first with a service present, onServiceConnected or refreshPlaylistView, handles it and
     * resets it to -1, so it is used once.
     */
    private int autoPlayTrack = -1;

    // ====================================================================================
    //
    //     constants
    //
    // ====================================================================================

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in getAudioPreferences under which setShuffleMode and setRepeatMode store the enum
     * constant names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * These codes tag both the runtime permission request and the pending request;
     * onRequestPermissionsResult and setRingtoneWithPermission map them to the ringtone types
     * below: 1 to 1, 2 to 2 and 3 to 4.
     */
    private static final int SET_NOTIFICATION_RINGTONE = 2;
    private static final int SET_ALARM_RINGTONE = 3;

    // ringtone types handed to the ringtone service
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * getRingtoneTypeName accepts only these three values and throws for any other.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
     * matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids: showing DIALOG_GET_TRACK_INFO starts the lookup in onPrepareDialog,
     * DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // ====================================================================================
    //
    //     service connection
    //
    // ====================================================================================

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Runs each time the bind completes. It refreshes the controls, restarts the blink for a
        // paused session of this playlist, reconciles the two playlists and only then performs any
        // pending auto-play, so playTrack sees the settled playlist.
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {

            // The binder carries a reference to the service object; the cast assumes this
            // connection is bound only to AudioService.
            audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceRef.get();

            serviceBound = true;

            updatePlaybackControls();

            // isPlaylistPlaying only compares playlists, so it is also true for a paused session;
            // a pause of this playlist makes the current time blink.
            if ( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( cursorBlinkTimer != null )
                {
                    cursorBlinkTimer.start();
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist();

                // Three outcomes: the service has a non-empty playlist that isSameAs ours, so ours
                // is replaced by the service's instance; it has a different non-empty one, which
                // is left alone; or it has none or an empty one, which receives ours.
                if ( serviceList != null && serviceList.size() != 0 )
                {
                    if ( playlist.isSameAs( serviceList ) )
                    {
                        // switch the local playlist over to the active one
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        // After adoption the adapter must be given the service's instance as well,
                        // or its rows would keep showing the replaced object.
                        PlaylistAdapter adapter = ( PlaylistAdapter ) trackList.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // The requested track starts only when the service is stopped or paused on another
                // playlist, so a session that is playing, or is paused on this playlist, is not
                // interrupted; the request is consumed either way.
                if ( autoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlayFirst = false;
                }
                else if ( shouldAutoPlayFirst )
                {
                    playTrack( 0 );
                    shouldAutoPlayFirst = false;
                }
            }

            // Icons follow the saved preferences rather than the service's own modes.
            updateShuffleIcon( getSavedShuffleMode() );
            updateRepeatIcon( getSavedRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Android calls this only when the service's process goes away, not on unbindService,
            // which is why onStop clears the flags itself.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {

            // Same binder pattern as the player connection; the cast assumes AudioCacheService.
            cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();

            cacheServiceBound = true;

            // Both calls run on every connection, that is after each onStart bind, with fixed file
            // names.
            cacheService.setCurrentFilename( "audio_cache.dat" );
            cacheService.preload( "Audio365075_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // The cached status is dropped together with the connection.
            cacheServiceBound = false;
            pendingCacheStatus = null;
        }
    };

    // ====================================================================================
    //
    //     cursor blink and progress
    //
    // ====================================================================================

    private Blinker cursorBlinkTimer = new Blinker( new Runnable(){

        // Flips the current time label between visible and invisible on each call; blinkVisible
        // starts false, so the first call hides it. cursorBlinkTimer is started for paused
        // playback and stopped by startCursorBlink, which also leaves the label visible.
        @Override
        public final void run()
        {

            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Progress loop: copies the service position into the seek bar and label and reposts itself
     * after 1000 ms while the service plays. It ends once playback stops or seekBar has been
     * nulled in onStop; updatePlaybackControls starts it again.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the label then reads 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );

                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );

                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                }
            }
        }
    };

    // ====================================================================================
    //
    //     abstract stuff
    //
    // ====================================================================================

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Fixed answers to the base activity's hooks: no custom window colour, toolbar on, not a
        // detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that count as this screen's parents, from a string array
        // resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title strings handed to the base activity's analytics hooks.
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio365075_activity_title );
    }

    // ====================================================================================
    //
    //     override stuff
    //
    // ====================================================================================

    @Override
    public void onCreate( Bundle savedInstanceState )
    {

        // Sets up the control bar and list, restores track info and menu state from the Bundle,
        // then either asks the manager for the expandable playlist or builds the static one; the
        // services are bound later, in onStart.
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio365075_activity_title );

        // The control bar comes from a ViewStub; setInflatedId(-1) leaves the inflated layout with
        // its own root id instead of giving it a new one.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );

        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( -1 );

            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // The button fields filled here are reused by updatePlayPauseButtons, which looks them up
        // again only while they are still null.
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton previous = ( ImageButton ) findViewById( R.id.prev );

        if ( previous != null )
        {
            previous.setOnClickListener( this );
        }

        ImageButton next = ( ImageButton ) findViewById( R.id.next );

        if ( next != null )
        {
            next.setOnClickListener( this );
        }

        ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( shuffle != null )
        {
            shuffle.setOnClickListener( this );
        }

        ImageButton repeat = ( ImageButton ) findViewById( R.id.indicator_repeat );

        if ( repeat != null )
        {
            repeat.setOnClickListener( this );
        }

        // trackList is used without a null check here and in many methods, so the layout must
        // provide the recycler.
        trackList = ( RecyclerView ) findViewById( R.id.recycler );
        // Content changes in the adapter do not change the RecyclerView's own size.
        trackList.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( layoutManager );

        // true while track info is shown or being fetched
        boolean trackInfoBusy;

        // trackInfoBusy becomes true when the dialog was open or a lookup was running; it only
        // changes the maximum age passed to loadPlaylist below.
        if ( savedInstanceState != null )
        {
            // recover saved instance state
            trackInfoBusy = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoBusy;

            // Restoring this keeps a stream whose status page failed from being queried again
            // after recreation.
            lastTrackInfoHtml = savedInstanceState.getString( "LastBad7Html" );

            // A restored pending item means the progress dialog comes back and onPrepareDialog
            // restarts the lookup.
            pendingTrackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( pendingTrackInfoItem != null )
            {
                trackInfoBusy = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );

            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

            // Defaults to 0 because the key is written only while the dialog was visible.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            // setTrackTitle puts the restored text back into the title view and into statusText.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            refreshSpinnerPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction =
                savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

        }
        else
        {
            trackInfoBusy = false;
        }

        Intent extras = getIntent();

        if ( extras != null )
        {
            // A track index to start once the service is bound; -1 means none.
            autoPlayTrack = extras.getIntExtra( "AutoPlayTrack", -1 );

            extras.getBooleanExtra( "fromNotification", false );
        }

        shouldAutoPlayFirst = false;

        //noinspection PointlessBooleanExpression
        if ( Audio365075_PlaylistManager.isLoadingOrExpanding( this ) == false )
        {

            // Only while the manager is idle: an expandable source is loaded through the manager
            // and arrives by broadcast, otherwise the playlist is built synchronously from the
            // four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio365075_track_types, R.array.Audio365075_track_files );

            if ( playlistExpandable )
            {
                // will show refresh option in menu
                needRefreshAction = true;

                // load the playlist, refreshing it if the saved copy is older than a day
                loadPlaylist( !showingTrackInfo && !trackInfoBusy ? 86400000L : 0L );
            }
            else
            {
                // build static playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The fixed title and the class name as id match the values expandPlaylist gives
                // the expanded variant.
                expander.title = "Audio365075/playlist_831901_710560_365075";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                    this,
                    R.array.Audio365075_track_files,
                    R.array.Audio365075_track_titles,
                    R.array.Audio365075_track_descriptions,
                    R.array.Audio365075_track_types );

                // Shuffle and repeat come from the saved preferences, so the list opens in the
                // modes last chosen.
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // set up the adapter
                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy, the playlist arrives later by broadcast; a fresh start still
            // works out expandability for the refresh menu item, while a restore keeps the saved
            // flags.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio365075_track_types, R.array.Audio365075_track_files );
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, deferred until the menu exists
            // when needed.
            if ( Audio365075_PlaylistManager.isExpanding( this ) )
            {
                startRefreshSpinner();
            }
        }

        // use the system volume buttons for music
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        WindowManager wm = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );

        Display display = wm.getDefaultDisplay();

        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme;
        // onToolbarSwatchReady may apply swatch colours later.
        applyThemeColors( -1 );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup and clears the pending item; audioService is dropped here, not
        // in onStop.
        if ( trackInfoTaskRef != null )
        {
            trackInfoTaskRef.cancel( true );
            trackInfoTaskRef = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {

        // Binds both services, registers the four receivers and refreshes the controls; onStop
        // undoes each step, so the two methods must stay in step with each other.
        super.onStart();

        // Load preferences
        playerType = PodcastPreferences.getPlayerType( this );

        // Guarded by both flags, so a bind still in flight is not repeated.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;

            Intent start = new Intent( "net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class );
            start.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0 );

            // binding auto-creates the service if it doesn't exist yet
            bindService( start, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if ( !cacheServiceBound )
        {
            bindService( new Intent( "net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is created only when missing, so onStart without an onStop in between does
        // not register it twice.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED" );
            filter.addAction( "net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED" );
            filter.addAction( "net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED" );
            filter.addAction( "net.mivorio.dev710560.app831901.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "net.mivorio.dev710560.app831901.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        if ( cacheReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver( cacheReceiver, filter );
        }

        // update UI to show button states
        updatePlaybackControls();
    }

    @Override
    protected void onStop()
    {

        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // releases everything onStart acquired.
        super.onStop();

        // save playlist if it can be expanded dynamically and playlist manager
        // hasn't saved it already
        if ( playlistExpandable && !Audio365075_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        // A running sync pass reads this screen's fields from a background thread; cancelling
        // makes its loop stop at the next item.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // serviceBindRequested is cleared along with serviceBound so the next onStart binds again.
        if ( serviceBound )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        if ( cacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        // Forces fresh view lookups after a restart; nulling seekBar also stops the progress loop
        // from reposting.
        trackTitleView = null;
        seekBar = null;

        // Any spinner still running is stopped and a pending request dropped.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int primaryColor, int textColor )
    {

        // -1 means no primary colour; the control bar keeps its current background.
        if ( primaryColor != -1 )
        {
            toolbarColor = primaryColor;

            LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.music_controls );

            if ( linearLayout != null )
            {
                linearLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( textColor );

    }

    /**
     * Works out accentColor and inactiveColor and tints the controls: play, pause, previous, next,
     * the title and both time labels get the accent, shuffle and repeat the inactive colour until
     * updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyThemeColors( int textColor )
    {

        // -1 means no colour was given; as an ARGB int it is also opaque white, so that colour
        // takes the theme path too. Without a toolbar theme attribute accentColor keeps its
        // previous value.
        if ( textColor == -1 )
        {
            int attr = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if ( attr != 0 )
            {
                textColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, attr ) );
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }

        // the inactive color is the same as the active color unless the toolbar theme says otherwise
        inactiveColor = accentColor;

        int attr = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if ( attr != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, attr ), accentColor );
        }

        ImageView playImage = ( ImageView ) findViewById( R.id.play );

        if ( playImage != null )
        {
            playImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseImage = ( ImageView ) findViewById( R.id.pause );

        if ( pauseImage != null )
        {
            pauseImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        TextView title = ( TextView ) findViewById( R.id.track_title );

        if ( title != null )
        {
            title.setTextColor( accentColor );
        }

        TextView time = ( TextView ) findViewById( R.id.time_current );

        if ( time != null )
        {
            time.setTextColor( accentColor );
        }

        ImageView prevImage = ( ImageView ) findViewById( R.id.prev );

        if ( prevImage != null )
        {
            prevImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextImage = ( ImageView ) findViewById( R.id.next );

        if ( nextImage != null )
        {
            nextImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleImage = ( ImageView ) findViewById( R.id.indicator_shuffle );

        if ( shuffleImage != null )
        {
            shuffleImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatImage = ( ImageView ) findViewById( R.id.indicator_repeat );

        if ( repeatImage != null )
        {
            repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = ( TextView ) findViewById( R.id.time_total );

        if ( totalTime != null )
        {
            totalTime.setTextColor( accentColor );
        }
    }

    @Override
    public final void onTrackClick( int trackIndex )
    {
        // Negative positions are ignored.
        if ( trackIndex < 0 )
        {
            return;
        }

        playTrack( trackIndex );

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the track index as its item id;
     * onContextItemSelected reads both back, so the group numbers here and in its switch must
     * match.
     */
    @Override
    public final void onCreateTrackMenu( ContextMenu menu, int trackIndex )
    {

        // An invalid index produces no entries.
        if ( playlist != null && playlist.isValidIndex( trackIndex ) )
        {

            AudioItem item = playlist.getItem( trackIndex );

            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                // Track info is offered only for a real item; the remaining entries depend on the
                // option flags.
                menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if ( ringtoneOptionEnabled && hasTelephony() )
            {
                menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationOptionEnabled )
            {
                menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmOptionEnabled )
            {
                menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareOptionEnabled )
            {
                menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected void onPause()
    {

        // Stores the first fully visible row, the player state and the current track in the
        // activity's preferences for refreshPlaylistView to restore.
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {

        // The item id carries the track index; -1 is no track index, so such items go to the
        // superclass.
        int index = item.getItemId();

        if ( index == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();

        switch ( groupId )
        {
            // track info
            case 6:

                // Stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                if ( playlist != null )
                {
                    AudioItem info = playlist.getItem( index );

                    if ( info != null )
                    {
                        info.type.isLiveStream();

                        pendingTrackInfoItem = info;

                        showDialog( DIALOG_GET_TRACK_INFO );
                    }
                }

                return true;

            // set as ringtone
            case 1:
                // Ringtone, notification and alarm take one path: with write-settings access the
                // storage permission is checked next, otherwise the user is first sent to the
                // system settings screen with the request kept pending.
                if ( ringtoneOptionEnabled )
                {
                    if ( canWriteSystemSettings() )
                    {
                        setRingtoneWithPermission( SET_RINGTONE, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( SET_RINGTONE, index );
                    }
                }

                return true;

            // set as notification sound
            case 2:
                if ( notificationOptionEnabled )
                {
                    if ( canWriteSystemSettings() )
                    {
                        setRingtoneWithPermission( SET_NOTIFICATION_RINGTONE, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( SET_NOTIFICATION_RINGTONE, index );
                    }
                }

                return true;

            // set as alarm sound
            case 3:
                if ( alarmOptionEnabled )
                {
                    if ( canWriteSystemSettings() )
                    {
                        setRingtoneWithPermission( SET_ALARM_RINGTONE, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( SET_ALARM_RINGTONE, index );
                    }
                }

                return true;

            // share
            case 4:

                // Builds a text/plain ACTION_SEND for the item; with no playlist or no item only a
                // toast appears.
                if ( shareOptionEnabled )
                {

                    Intent shareIntent = null;

                    if ( playlist != null )
                    {

                        AudioItem track = playlist.getItem( index );

                        if ( track != null )
                        {
                            String nowPlaying = formatNowPlaying( track );

                            // formatNowPlaying wraps its text in the listening_to string; the
                            // fallback names the source through fallbackTitleId.
                            String textToShare = nowPlaying.length() == 0
                                ? getString( R.string.listening_to, SourceNames.getName( this, fallbackTitleId ) )
                                : nowPlaying;

                            shareIntent = new Intent( "android.intent.action.SEND" );
                            shareIntent.setType( "text/plain" );

                            shareIntent.putExtra( "android.intent.extra.TEXT", textToShare );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null )
                    {
                        startActivity( shareIntent );

                        return true;
                    }
                }

                return true;

            // download and play when cached
            case 11:

                // Download then play: only downloadable items that are not live streams. The play
                // request is packed into a PendingIntent and handed to the cache side, which
                // starts playback after the download.
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( index );

                    if ( track != null && track.isDownloadable() && !track.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own IdGenerator.next() request code; the
                        // system hands back one shared PendingIntent for matching request codes
                        // and intents, so differing codes keep the play and load requests apart.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        // The PLAY intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix and, when non-empty, the title.
                        Intent play = new Intent( "net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class );

                        play.putExtra( "net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index );
                        play.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0 );

                        if ( currentPlaylist != null )
                        {
                            play.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id );
                        }

                        play.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365075_PlaylistManager.getActionPrefix() );

                        if ( title != null && !title.isEmpty() )
                        {
                            play.putExtra( "net.mivorio.dev710560.app831901.extra.TITLE", title );
                        }

                        // The load intent uses the same playlist file name as loadPlaylist and
                        // savePlaylist.
                        Intent loadAction = Audio365075_PlaylistManager.createLoadIntent( this, "Audio365075_playlist.json" );

                        // lets the audio service reload the playlist when the cache service starts playback
                        play.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, IdGenerator.next(), loadAction, 0 ) );

                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, play, 0 );

                        if ( playPendingIntent == null )
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service gets the call directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the PendingIntent starts it through the
                        // application context.
                        if ( cacheService != null )
                        {
                            // cacheService starts playing, rather than us
                            cacheService.download( track.uri, false, true, playPendingIntent );
                        }
                        else
                        {
                            Intent cacheDownloadIntent = new Intent( "net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );

                            cacheDownloadIntent.putExtra( "net.mivorio.dev710560.app831901.extra.FROM_URI", track.uri );

                            // download and play
                            cacheDownloadIntent.putExtra( "net.mivorio.dev710560.app831901.extra.AUTOPLAY", true );

                            cacheDownloadIntent.putExtra( "net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", playPendingIntent );
                            startService( cacheDownloadIntent );
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }

                return true;

            // download
            case 12:

                // Plain download: same eligibility as above, queued directly when bound, otherwise
                // sent as a DOWNLOAD intent with AUTOPLAY false.
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( index );

                    if ( track != null && track.isDownloadable() && !track.type.isLiveStream() )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.enqueueDownload( track.uri );

                            return true;
                        }

                        Intent cacheIntent = new Intent( "net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                        cacheIntent.putExtra( "net.mivorio.dev710560.app831901.extra.FROM_URI", track.uri );

                        cacheIntent.putExtra( "net.mivorio.dev710560.app831901.extra.AUTOPLAY", false );
                        startService( cacheIntent );

                        return true;
                    }
                }

                return true;

            // cancel download
            case 13:

                // Cancelling needs the bound cache service; without it the item is consumed with
                // no effect.
                if ( playlist != null && cacheService != null )
                {
                    AudioItem track = playlist.getItem( index );

                    if ( track != null )
                    {
                        cacheService.cancelDownload( track.uri );

                        return true;
                    }
                }

                return true;

            // play / resume
            case 14:
            case 15:

                // Play and resume both go through playTrack, which sends a PLAY intent for the
                // index.
                playTrack( index );

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;

            // pause
            case 16:

                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist; for other rows the item is consumed with no effect.
                if ( audioService != null && playlist != null
                    && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );

                    // The command goes through startService with the action name the service
                    // reports, after the start offset and auto-resume were set directly on the
                    // bound instance.
                    Intent pause = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pause );

                    return true;
                }

                return true;

            // stop
            case 17:

                if ( audioService != null && playlist != null
                    && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );

                    Intent stop = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stop );

                    return true;
                }

                return true;

            // rewind to the start
            case 18:

                // Rewind: for the current track the service seeks to 0 and the cache progress is
                // zeroed; for any other row only the stored progress is zeroed, which needs the
                // cache service. Rows are redrawn only when something changed.
                if ( audioService != null && playlist != null )
                {
                    boolean changed = false;

                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        audioService.seekTo( 0 );

                        if ( cacheService != null )
                        {
                            cacheService.setItemProgress( playlist.getUri( index ), 0 );
                        }

                        changed = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setItemProgress( playlist.getUri( index ), 0 );

                        changed = true;
                    }

                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                return true;

            // delete downloaded file
            case 19:

                // Delete goes to the bound cache service or, when unbound, through a DELETE
                // intent.
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem( index );

                    if ( track != null )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.deleteCached( track.uri );

                            return true;
                        }

                        Intent deleteIntent = new Intent( "net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "net.mivorio.dev710560.app831901.extra.FROM_URI", track.uri );
                        startService( deleteIntent );

                        return true;
                    }
                }

                return true;

            default:
                return super.onContextItemSelected( item );
        }
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {

        // Runs before every show of a managed dialog. For DIALOG_TRACK_INFO it copies the
        // trackInfo fields into the view; for DIALOG_GET_TRACK_INFO it starts the lookup, so every
        // show of the progress dialog, including the one repeated after recreation, begins a new
        // fetch.
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo == true && trackInfoView != null )
            {

                TextView titleTextView = ( TextView ) trackInfoView.findViewById( R.id.title_text );

                if ( titleTextView != null )
                {
                    // An empty or null title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title );
                    titleTextView.setText( title );
                }

                // Each of the five sections from here on shows heading, divider and text together
                // when its value is non-empty and hides all three otherwise; artist comes first,
                // then album, year, stream status and description.
                View labelView = trackInfoView.findViewById( R.id.artist_heading );
                View lineView = trackInfoView.findViewById( R.id.artist_line );
                TextView textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }

                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }

                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }

                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                // Stream figures come only from showTrackInfo; file lookups set this to empty,
                // which hides the section.
                labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }

                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                labelView = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );

                // Only the description section restores the scroll offset, posted so it runs after
                // the dialog has measured its content.
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.VISIBLE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );

                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable(){

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( labelView != null )
                    {
                        labelView.setVisibility( View.GONE );
                    }

                    if ( lineView != null )
                    {
                        lineView.setVisibility( View.GONE );
                    }

                    if ( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_GET_TRACK_INFO )
        {

            // The lookup depends on the item: live streams query the stream's status page unless
            // that address failed before, assets are read through a file descriptor and anything
            // else by its uri. Each path ends in showTrackInfo or the file listener below.
            final AudioItem item = pendingTrackInfoItem;

            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    // A stream remembered as failed, or one with a null uri, skips the network and
                    // shows the item's own title and description.
                    if ( isDifferentFromLastTrackInfoHtml( item.uri ) )
                    {
                        pendingTrackInfoItem = item;

                        ShoutcastInfoTask.Listener afterInfo = new ShoutcastInfoTask.Listener(){

                            @Override
                            public void onTrackInfo( TrackInfo2 info )
                            {
                                // No answer (null) and a page that is not a status page (empty()) are both unread.
                                if ( info == null || info == TrackInfo2.empty() )
                                {
                                    // remember the stream whose status page could not be read
                                    lastTrackInfoHtml = item.uri;

                                    // showTrackInfo compares with empty() by reference as well, so
                                    // it shows the item's text without stream figures.
                                    showTrackInfo( item, TrackInfo2.empty() );
                                    return;
                                }

                                showTrackInfo( item, info );
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( afterInfo );
                        // Stored so cancelling the progress dialog can stop it.
                        trackInfoTaskRef = shoutcastTask;

                        // start the task to retrieve shoutcast info
                        shoutcastTask.execute( new String[]{ item.uri } );
                        return;
                    }

                    showTrackInfo( item, TrackInfo2.empty() );
                    return;
                }

                pendingTrackInfoItem = item;

                // Runs when a file or url lookup reports tags: it clears the task and pending
                // item, drops the progress dialog, fills the fields and shows the result dialog
                // directly rather than through mainHandler.
                TrackInfoTask.Listener afterProperties = new TrackInfoTask.Listener(){

                    @Override
                    public void onTrackInfo( String title, String artist, String album, String year )
                    {
                        // A file lookup gives the file's tags, shown with the tag title (else the
                        // item's), artist, album and year.
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;
                        removeDialog( DIALOG_GET_TRACK_INFO );
                        // The listener expects a non-null title, since it calls length() on it; an
                        // empty tag title falls back to the item's title.
                        trackInfoTitle = title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        // Files carry no stream figures, so that section stays hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( DIALOG_TRACK_INFO );
                    }
                };

                // Asset path: a set, non-empty playlist folder is joined with a slash, e.g. folder
                // "music" and file "a.mp3" give "music/a.mp3"; without a folder the file name is
                // used as it is.
                if ( item.isAsset() )
                {
                    // file bundled in the assets, relative to the playlist folder

                    AssetInfoTask assetTask = new AssetInfoTask( afterProperties );
                    trackInfoTaskRef = assetTask;

                    try
                    {
                        String trackFile = item.uri;

                        String playlistFolder = playlist != null ? playlist.folder : null;

                        String path = playlistFolder != null && !"".equals( playlistFolder ) ? playlistFolder + "/" + trackFile : trackFile;

                        assetTask.execute( new AssetFileDescriptor[]{
                            getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        // openFd failed, for example for a missing asset: the pending state is
                        // cleared and the item's own text is shown, posted to the main queue.
                        e.printStackTrace();

                        trackInfoTaskRef = null;

                        pendingTrackInfoItem = null;

                        if ( mainHandler != null )
                        {
                            mainHandler.post( new Runnable(){

                                @Override
                                public void run()
                                {
                                    showTrackInfo( item, TrackInfo2.empty() );
                                }
                            } );
                        }

                        return;
                    }
                }

                // Any other item is examined by its uri on a background task.
                UrlInfoTask urlTask = new UrlInfoTask( afterProperties );
                trackInfoTaskRef = urlTask;

                // start the task to retrieve track info off the main thread
                urlTask.execute( new String[]{
                    item.uri } );
                return;
            }

            // With no pending item, for example after a cancel, there is nothing to fetch; the
            // removal is posted so it runs after the current show has finished with the dialog.
            if ( mainHandler != null )
            {
                mainHandler.post( new Runnable(){

                    @Override
                    public void run()
                    {
                        removeDialog( DIALOG_GET_TRACK_INFO );
                    }
                } );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {

        // Inflates the menu, then keeps or removes the share and refresh items by flag;
        // refreshItem is captured here so a deferred spinner request can start.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );

            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );

            if ( refreshSpinnerPending )
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {

        // Handle item selection
        switch ( item.getItemId() )
        {
            // Scrolls to the current track, or toasts when none is set.
            case R.id.goto_current_track:

                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }

                return true;

            // Prefers the service's now-playing text, skipping the no_track placeholder and adding
            // the uri for remote items; without a prepared service it describes the playlist's
            // current item.
            case R.id.share:
            {
                String nowPlayingText = "";

                if ( audioService != null && audioService.isPrepared() )
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Example: now-playing "Song" on a remote item gives the listening_to text for
                    // "Song", a space and the item's uri.
                    if ( nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals( getString( R.string.no_track ) ) == false )
                    {
                        nowPlayingText = getString( R.string.listening_to, nowPlaying );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( nowPlayingText.length() > 0 )
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    nowPlayingText = formatNowPlaying( playlist.getCurrentItem() );
                }

                String textToShare = nowPlayingText.length() == 0
                    ? getString( R.string.listening_to, SourceNames.getName( this, fallbackTitleId ) )
                    : nowPlayingText;

                Intent intent = new Intent( "android.intent.action.SEND" );
                intent.setType( "text/plain" );

                intent.putExtra( "android.intent.extra.TEXT", textToShare );

                startActivity( intent );

                return true;
            }

            case R.id.stop:

                if ( audioService != null )
                {
                    Intent stop = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stop );
                }

                return true;

            case R.id.refresh:

                // Saves the list position, then asks the manager to expand again; the spinner runs
                // until EXPANDED or an expansion error arrives.
                savePlaybackPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;

            // Shuffle items set the mode and still return through the superclass; repeat items
            // return true once a playlist exists.
            case R.id.shuffle_mode_off:

                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

                return super.onOptionsItemSelected( item );

            case R.id.shuffle_mode_on:

                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

                return super.onOptionsItemSelected( item );

            case R.id.repeat_mode_all:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );

                    return true;
                }

                return super.onOptionsItemSelected( item );

            case R.id.repeat_mode_off:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );

                    return true;
                }

                return super.onOptionsItemSelected( item );

            case R.id.repeat_mode_single:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );

                    return true;
                }

                return super.onOptionsItemSelected( item );

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onClick( View v )
    {
        if ( v != null )
        {

            int id = v.getId();

            // Hands this playlist to the service and plays its current index; the index sent is -1
            // when no track is current and 0 only when there is no playlist.
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent play = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                    play.putExtra( "net.mivorio.dev710560.app831901.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    play.putExtra( "net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0 );
                    startService( play );

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pause = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pause );
                }
            }

            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stop = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stop );
                }
            }

            else if ( id == R.id.prev )
            {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows redraw, without
                // playback.
                if ( isPlaylistPlaying() )
                {
                    Intent previous = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( previous );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }

            else if ( id == R.id.next )
            {
                if ( isPlaylistPlaying() )
                {
                    Intent next = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( next );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }

            else if ( id == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }

            else if ( id == R.id.indicator_repeat )
            {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {

                // The view is inflated here once per managed dialog and filled in onPrepareDialog;
                // both the button and cancel clear showingTrackInfo, which onSaveInstanceState
                // stores.
                LayoutInflater factory = LayoutInflater.from( this );

                trackInfoView = factory.inflate( R.layout.audio_track_info, null );

                return new AlertDialog.Builder( this ).a( R.string.track_info_dialog_title ).a( trackInfoView ).a(
                    new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick( DialogInterface dialog, int whichButton )
                        {
                            showingTrackInfo = false;
                        }
                    } ).setOnCancelListener( new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } ).a();
            }

            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate progress dialog; cancelling stops the task and removes the dialog,
                // so a later showDialog builds a fresh one and, through onPrepareDialog, a fresh
                // lookup.
                ProgressDialog dialog = new ProgressDialog( this );

                dialog.setMessage( getString( R.string.getting_track_info ) );

                dialog.setIndeterminate( true );

                dialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // When no task is stored, a cancel neither stops nor removes anything
                        // here.
                        if ( trackInfoTaskRef != null )
                        {
                            trackInfoTaskRef.cancel( true );
                            trackInfoTaskRef = null;

                            pendingTrackInfoItem = null;

                            // remove the progress dialog otherwise it stays there forever
                            Audio365075.this.removeDialog( DIALOG_GET_TRACK_INFO );
                        }
                    }
                } );

                return dialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu items that match the saved shuffle and repeat modes each time the
        // menu is prepared; the repeat id starts at repeat_mode_off.
        MenuItem item = menu.findItem( R.id.shuffle_mode );

        if ( item != null )
        {
            SubMenu modeSubmenu = item.getSubMenu();

            if ( modeSubmenu != null )
            {

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = modeSubmenu.findItem( id );

                if ( selectedItem != null )
                {
                    selectedItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );

        if ( item != null )
        {

            SubMenu modeSubmenu = item.getSubMenu();

            if ( modeSubmenu != null )
            {

                Playlist.RepeatMode mode = getSavedRepeatMode();

                int id = R.id.repeat_mode_off;

                switch ( mode )
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = modeSubmenu.findItem( id );

                if ( selectedItem != null )
                {
                    selectedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {

        // Only the first result is checked, as one permission is requested; a grant runs the
        // matching ringtone type for pendingItemIndex. Pending values are cleared after any
        // result, granted or not.
        switch ( requestCode )
        {
            case SET_RINGTONE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneOfType( pendingItemIndex, RINGTONE_TYPE_RINGTONE );
                }

                break;
            }

            case SET_NOTIFICATION_RINGTONE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneOfType( pendingItemIndex, RINGTONE_TYPE_NOTIFICATION );
                }

                break;
            }

            case SET_ALARM_RINGTONE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneOfType( pendingItemIndex, RINGTONE_TYPE_ALARM );
                }

                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {

        // onPause clears this flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {

        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {

        super.onSaveInstanceState( savedInstanceState );

        if ( pendingTrackInfoItem != null )
        {
            // parcelable item to run the same request when we're restored from savedInstanceState
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastTrackInfoHtml );

        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read only while the dialog is open; otherwise the key is absent and
        // onCreate falls back to 0.
        if ( showingTrackInfo == true && trackInfoView != null )
        {

            View sv = trackInfoView.findViewById( R.id.scrollview );

            if ( sv != null )
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );

        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshSpinnerPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Return from the system write-settings screen: resultCode is not consulted; canWrite is
        // checked again and the pending ringtone request resumes, or is dropped when access is
        // still missing.
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSystemSettings() )
            {
                if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
                {
                    // action was pending and user returned after granting it, so do it
                    setRingtoneWithPermission( pendingRequestCode, pendingItemIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onRestart()
    {

        super.onRestart();

        // Coming back from a stop re-syncs an expandable playlist with the manager's status:
        // EXPANDED triggers a new expansion, SAVED a load with a maximum age of 86400000 ms (24 ×
        // 60 × 60 × 1000, one day); any other status changes nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            //noinspection IfCanBeSwitch
            PlaylistStatus playlistStatus = Audio365075_PlaylistManager.readStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    // ====================================================================================
    //
    //     broadcast receivers
    //
    // ====================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of a
            // different playlist does not move these controls.
            if ( !isPlaylistPlaying() )
            {
                return;
            }

            if ( "net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "net.mivorio.dev710560.app831901.extra.STATE" );
                intent.getIntExtra( "net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0 );

                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                switch ( state )
                {
                    // Preparing: title from the service, pause button shown, label steady and
                    // position reset to zero.
                    case Preparing:

                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        // change the button from play to pause
                        updatePlayPauseButtons( true );
                        startCursorBlink();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );

                        break;

                    case Stopped:

                        if ( seekBar == null )
                        {
                            // seekBar may have been nulled in onStop, so it is looked up again
                            // before the reset.
                            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        // fall through
                    case Paused:
                        // change the button from pause to play
                        updatePlayPauseButtons( false );

                        // Stopped falls through to here; a stop keeps the label steady and blanks
                        // the title unless it shows the no_track message, while a pause starts the
                        // blink.
                        if ( state == AudioService.PlaybackState.Stopped )
                        {
                            startCursorBlink();

                            // don't reset text if we're still displaying the 'no track selected' message
                            if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false )
                            {
                                setTrackTitle( "" );
                            }
                        }
                        else
                        {
                            if ( cursorBlinkTimer != null )
                            {
                                cursorBlinkTimer.start();
                            }
                        }

                        break;

                    case Playing:

                        // Playing rebuilds the controls, which also restarts the progress loop.
                        updatePlaybackControls();

                        updatePlayPauseButtons( true );
                        startCursorBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play state matches the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals( action ) )
            {

                // Position updates pushed by the service; the label uses the same formatter as the
                // progress loop.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );

                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {

                String nowPlayingText = intent.getStringExtra( "net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT" );

                // An empty text becomes the no_track string; a non-empty one is blanked while the
                // service is stopped, unless the title currently shows no_track.
                if ( nowPlayingText != null && nowPlayingText.length() != 0 )
                {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && statusText.equals( getString( R.string.no_track ) ) == false )
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString( R.string.no_track );
                }

                setTrackTitle( nowPlayingText );
            }
            else if ( "net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev710560.app831901.broadcast.ERROR".equals( action ) )
            {

                String errorMessage = intent.getStringExtra( "net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE" );

                if ( errorMessage != null )
                {
                    // Error messages replace the title line.
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            String action = intent.getAction();

            if ( "net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * A loaded cache map redraws the rows from its records, then a fresh sync pass checks them
     * against the files on disk and the service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }

            // An older pass is cancelled before the new one starts; a cancelled AsyncTask reports
            // to onCancelled instead of onPostExecute, so it no longer redraws rows.
            if ( cacheSyncTask != null )
            {
                cacheSyncTask.cancel( true );
            }

            cacheSyncTask = new CacheSyncTask();
            // owner gives the task access to this screen's fields from its background thread.
            cacheSyncTask.owner = Audio365075.this;
            cacheSyncTask.execute();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            String action = intent.getAction();

            // LOADED: the manager's playlist replaces ours, keeps the saved shuffle and repeat
            // modes, takes over the service's position through syncServicePlaylist, is shown, and
            // is written back by savePlaylist.
            if ( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {

                // hand the new playlist to the service unless it is busy with a different one
                boolean sendToService = true;

                // Decided before the playlist is replaced: the service gets the new list only when
                // it is bound and holds no playlist or one that isSameAs our old one. The null
                // check also keeps the later setPlaylist call from running without a service.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                {
                    sendToService = false;
                }

                Playlist.RepeatMode repeatModeBeforeLoad = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleModeBeforeLoad = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio365075_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {

                    playlist = loadedPlaylist;
                    // Modes read before the swap overwrite whatever the loaded playlist carried.
                    playlist.repeatMode = repeatModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIcon( getSavedShuffleMode() );
                    updateRepeatIcon( getSavedRepeatMode() );

                    savePlaylist();

                    if ( sendToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if ( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( cursorBlinkTimer != null )
                        {
                            cursorBlinkTimer.start();
                        }
                    }
                }

            }
            else if ( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved copy: expand from the resource arrays instead.
                expandPlaylist();
            }
            else if ( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {

                // EXPANDED takes the same steps as LOADED except saving, since expandPlaylist
                // asked the manager to save after expanding; it then stops the spinner.
                boolean sendToService = true;

                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                {
                    sendToService = false;
                }

                Playlist.RepeatMode repeatModeBeforeLoad = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleModeBeforeLoad = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio365075_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIcon( getSavedShuffleMode() );
                    updateRepeatIcon( getSavedRepeatMode() );

                    if ( sendToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.ERROR".equals( action ) )
            {

                // The STATUS extra must name a PlaylistStatus; only an expansion error changes the
                // screen, by stopping the spinner.
                String status = intent.getStringExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS" );

                if ( status != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );

                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ====================================================================================
    //
    //     private methods
    //
    // ====================================================================================

    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        // Shows the message with the given click and cancel listeners; callers treat
        // BUTTON_POSITIVE as consent and any other button as refusal.
        new AlertDialog.Builder( this ).b( message ).a( clickListener ).b( clickListener ).setOnCancelListener( cancelListener ).a().show();
    }

    private void requestWriteSettingsPermission( final int requestCode, final int itemIndex )
    {

        // Pending values are stored before the dialog so onActivityResult can resume after the
        // settings screen; every refusal path clears them.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package uri opens the write-settings page for this application's
                        // package.
                        intent.setData( Uri.parse( "package:net.mivorio.dev710560.app831901" ) );

                        startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        } );
    }

    private void setRingtoneWithPermission( final int requestCode, final int itemIndex )
    {

        // Stores the request as pending, then either asks for WRITE_EXTERNAL_STORAGE, explaining
        // first when Android suggests a rationale, or, with the permission already held, runs the
        // ringtone request at once and clears the pending values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // explain first, then ask again from the dialog

                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick( DialogInterface dialog, int whichButton )
                    {

                        switch ( whichButton )
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Asks with the pending code, which equals requestCode, so
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions( Audio365075.this,
                                    new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
            }
            else
            {
                // Without a rationale the system dialog appears straight away; its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }

        else
        {
            // we already have the permission, so set the ringtone
            switch ( requestCode )
            {
                case SET_RINGTONE:
                    setRingtoneOfType( itemIndex, RINGTONE_TYPE_RINGTONE );
                    break;

                case SET_NOTIFICATION_RINGTONE:
                    setRingtoneOfType( itemIndex, RINGTONE_TYPE_NOTIFICATION );
                    break;

                case SET_ALARM_RINGTONE:
                    setRingtoneOfType( itemIndex, RINGTONE_TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setRingtoneOfType( int itemIndex, int type )
    {

        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream
        // and, for the ringtone type, a phone radio; each failure shows its own toast. Passing all
        // starts SetRingtoneService with the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {

            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;

                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();

                        return;
                    }

                    if ( !hasTelephony() && type == RINGTONE_TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();

                        return;
                    }

                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", type );

                    startService( intent );
                    return;
                }

                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
    }

    private String getRingtoneTypeName( int type )
    {

        // Maps the three type values to their labels for the toasts; any other value throws
        // IllegalArgumentException.
        int labelId;

        switch ( type )
        {
            case RINGTONE_TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( labelId );
    }

    private void playTrack( int itemIndex )
    {

        // Marks the track current, then, if the adapter has an item at that index and a service
        // object exists, hands the playlist to the service and sends a PLAY intent for the index.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( itemIndex );
        }

        PlaylistAdapter adapter = ( PlaylistAdapter ) trackList.getAdapter();

        // The adapter item only gates the call; without an adapter nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem( itemIndex ) : null;

        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );

            Intent play = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

            play.putExtra( "net.mivorio.dev710560.app831901.extra.TRACK_INDEX", itemIndex );
            startService( play );

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            // After onStop audioService can survive while unbound, so a play from that state binds
            // again with the play intent and leaves the control update to onServiceConnected.
            if ( !serviceBound )
            {

                serviceBindRequested = true;

                bindService( play, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updatePlaybackControls();
        }
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String status )
    {

        // Applies the mode to the service, the playlist and the icon, then commits it to the audio
        // preferences synchronously so getSavedRepeatMode reads it back at once; a non-empty
        // status is toasted.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        SharedPreferences settings = getAudioPreferences();

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( REPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 )
        {
            showToast( status );
        }
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String status )
    {

        // SHUFFLE reorders the local playlist; turning shuffle off only changes the mode and keeps
        // the current order.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist != null )
                {
                    // The service's copy is reshuffled only when its order differs from ours; when
                    // it holds our own instance the shuffle above already covered it.
                    if ( servicePlaylist.hasSameOrder( playlist ) == false )
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( shuffleMode );

        // save the updated state to shared preferences
        SharedPreferences settings = getAudioPreferences();

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( PLAYLIST_MODE, shuffleMode.name() );
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 )
        {
            showToast( status );
        }
    }

    /**
     * Generates the "Now playing" label.
     */
    private String formatNowPlaying( AudioItem item )
    {

        // Worked examples: title "T", album "A", artist "R", year "Y" give "T (A, R, Y)"; title
        // and year only give "T (Y)"; a title with none of the three gives "T".
        StringBuilder description = new StringBuilder();

        if ( item != null )
        {

            String title = item.title;

            if ( title != null && title.length() > 0 )
            {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean addDetails = false;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    addDetails = true;
                }

                if ( addDetails )
                {
                    if ( hasAlbum )
                    {
                        description.append( title ).append( " (" );
                        description.append( album );

                        if ( hasArtist )
                        {
                            description.append( ", " ).append( artist );
                        }

                        if ( hasYear )
                        {
                            description.append( ", " ).append( year );
                        }
                    }
                    else
                    {
                        if ( hasArtist )
                        {
                            description.append( title ).append( " (" ).append( artist );

                            if ( hasYear )
                            {
                                description.append( ", " ).append( year );
                            }
                        }
                        else
                        {
                            description.append( title ).append( " (" );

                            if ( hasYear )
                            {
                                description.append( year );
                            }
                        }
                    }

                    description.append( ")" );
                }
                else
                {
                    description.append( title );
                }

                // A remote item adds a space and its uri after the title part.
                boolean hasLink = item.isRemote();

                if ( hasLink )
                {
                    if ( description.length() > 0 )
                    {
                        description.append( " " );
                    }

                    description.append( item.uri );
                }
            }
            else
            {
                // Without a title only the uri is used, and an item with neither leaves the text
                // empty; even then, and for a null item, the result is wrapped in the listening_to
                // string.
                String link = item.uri;
                boolean hasLink = link != null && link.length() > 0;

                if ( hasLink )
                {
                    description.append( item.uri );
                }
            }
        }

        return getString( R.string.listening_to, description.toString() );
    }

    /**
     * Dynamic playlist was refreshed -- save it.
     */
    private void savePlaylist()
    {

        // The SAVE intent carries only the file name, so the playlist is first placed in the
        // manager's static slot for the service to take.
        Intent save = new Intent( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.SAVE", null, this, Audio365075_PlaylistManager.class );

        save.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365075_playlist.json" );

        Audio365075_PlaylistManager.setCurrentPlaylist( playlist );

        startService( save );
    }

    private void loadPlaylist( long maxCacheAgeMillisecs )
    {

        // Asks the manager to load the saved file; PlaylistManagerReceiver handles the LOADED and
        // NOT_LOADED broadcasts.
        Intent load = new Intent( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.LOAD", null, this, Audio365075_PlaylistManager.class );

        load.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365075_playlist.json" );

        // if the saved playlist is older than this, it is refreshed instead of loaded
        load.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs );

        startService( load );
    }

    /**
     * Copies the current position of the service's playlist into a freshly loaded one and hands it to the service.
     */
    private void syncServicePlaylist( Playlist loaded )
    {
        // Callers have already assigned loaded to playlist, so the isEqualTo check compares the
        // service's list with the loaded one. When they are not isEqualTo but are isSameAs, the
        // current index is carried over; when they are not isSameAs, the method returns without
        // touching the service.
        if ( audioService != null && loaded != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null )
            {
                Playlist.prepare();

                if ( !servicePlaylist.isEqualTo( ( Object ) playlist ) )
                {
                    if ( !servicePlaylist.isSameAs( loaded ) )
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if it points at the item the service
                    // is on; otherwise that item is searched in the loaded list, first as an item
                    // and then by uri, and a miss leaves the loaded index unchanged.
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if ( current != null )
                        {
                            index = loaded.indexOf( current );

                            if ( index == -1 )
                            {
                                index = loaded.indexOfUri( current.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if ( loaded.isValidIndex( index ) )
                    {
                        loaded.setCurrentIndex( index );
                    }
                }

                // Copied whenever the service has a playlist and the method did not return early.
                loaded.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or the two lists belong together.
            audioService.setPlaylist( loaded );
            audioService.startPosition = 0;
        }
    }

    private boolean isCacheFilePresent( String fileName )
    {
        // False without a bound cache service or a non-empty name; otherwise it asks whether the
        // file at the service's cache path exists. Called from the sync task's background thread.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File( cacheService.getCachePath( fileName ) ).exists();
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSystemSettings()
    {

        // Below API level M write-settings access comes with installation, so the runtime check
        // applies only from M on.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }

        return true;
    }

    private boolean hasTelephony()
    {

        // Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
        // having it.
        TelephonyManager manager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

        if ( manager != null )
        {
            switch ( manager.getPhoneType() )
            {
                // device does not support telephony
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }

        return true;
    }

    private SharedPreferences getAudioPreferences()
    {

        // Holds the shuffle and repeat modes, apart from the activity-private getPreferences store
        // used for list position, player state and current track.
        return getSharedPreferences( "net.mivorio.dev710560.app831901.AudioActivity", Context.MODE_PRIVATE );
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {

        // Reads the stored constant name, SEQUENTIAL when none was stored; valueOf throws for a
        // name that is no constant. The playlist, service and SEQUENTIAL fallbacks apply only when
        // no preferences object comes back.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null )
        {
            String shuffleName = prefs.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf( shuffleName );
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {

        // Same scheme with OFF as the stored default and the playlist, then the service, then OFF
        // as fallbacks.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null )
        {
            String repeatName = prefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf( repeatName );
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if ( audioService != null )
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private void savePlaybackPosition()
    {

        // save the list position for recovery later
        if ( layoutManager != null )
        {
            // No fully visible row (-1, e.g. an empty list) stores 0. The playlist's player state,
            // which must be non-null, and current index go along; refreshPlaylistView reads
            // listIndex and currentTrack back.
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( completelyVisiblePosition == -1 )
            {
                completelyVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );

            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", completelyVisiblePosition );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );

                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {

        // True whenever the service object holds a playlist that isSameAs ours, whether it is
        // playing, paused or stopped; many controls and receivers are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    private void expandPlaylist()
    {

        // Seeds the manager with a playlist built without tracks that carries this screen's title,
        // id and saved modes, then sends the four resource array ids and the file name and asks
        // for a save after expansion; the spinner starts now and stops on EXPANDED or an expansion
        // error.
        Intent expand = new Intent( "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio365075_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.title = "Audio365075/playlist_831901_710560_365075";

        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();

        expander.id = getClass().getName();

        Audio365075_PlaylistManager.setCurrentPlaylist( expander.build() );

        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365075_track_files );
        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365075_track_titles );
        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365075_track_descriptions );
        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365075_track_types );
        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365075_playlist.json" );
        expand.putExtra( "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expand );

        startRefreshSpinner();
    }

    private void refreshPlaylistView()
    {

        PlaylistAdapter adapter;

        // Attaches the playlist to the list, restores the current track and the scroll row saved
        // by savePlaybackPosition, then performs any pending auto-play once a service exists.
        if ( trackList == null )
        {
            return;
        }

        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences( Context.MODE_PRIVATE ).getInt( "currentTrack", -1 );
        // Example: a saved currentTrack of 4 on a playlist with no current index and at least five
        // items makes item 4 current; an out-of-range value is ignored.
        if ( playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex( currentTrack ) )
        {
            playlist.setCurrentIndex( currentTrack );
        }

        if ( trackList.getAdapter() == null )
        {
            // The adapter is built once, with this activity in three argument positions and the
            // row layout; later calls only swap its playlist.
            adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio365075 );

            trackList.setAdapter( adapter );
        }
        else
        {
            adapter = ( PlaylistAdapter ) trackList.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // restore the current position in the list
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            int completelyVisiblePosition = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( completelyVisiblePosition );
            }
        }

        if ( playlist != null && audioService != null )
        {

            // Same rule as onServiceConnected: start only when stopped or paused on another
            // playlist; the request is consumed either way.
            if ( autoPlayTrack >= 0 )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistsAreSame = playlist.isSameAs( servicePlaylist );

                if ( audioService.isStopped() || ( audioService.isPaused() && !playlistsAreSame ) )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending first-track request nothing more happens.
                if ( !shouldAutoPlayFirst )
                {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistsAreSame = playlist.isSameAs( servicePlaylist );

                if ( audioService.isStopped() || ( audioService.isPaused() && !playlistsAreSame ) )
                {
                    playTrack( 0 );
                }
            }

            shouldAutoPlayFirst = false;
        }
    }

    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {

        ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( shuffle != null )
        {
            // SHUFFLE only retints the current drawable with the accent; other modes restore the
            // shuffle drawable in the inactive colour.
            switch ( mode )
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {

        ImageView repeat = ( ImageView ) findViewById( R.id.indicator_repeat );

        if ( repeat != null )
        {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the
            // accent, OFF the inactive colour.
            switch ( mode )
            {
                case OFF:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    // stops the blinking and leaves the current time visible
    private void startCursorBlink()
    {
        // Acts only once setCurrentTimeText has looked up currentTimeView; before that the call
        // does nothing.
        if ( cursorBlinkTimer != null && currentTimeView != null )
        {
            cursorBlinkTimer.stop();

            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updatePlaybackControls()
    {

        // controls are available if the service is playing this playlist
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        // Without a seek bar in the layout nothing is updated. With the service on this playlist
        // the bar is enabled and, once prepared, sized to the duration with both times shown and
        // the progress loop started; otherwise the bar is disabled and zeroed, the title reads
        // no_track and the rows redraw.
        if ( seekBar != null )
        {
            if ( audioService != null && isPlaylistPlaying() )
            {

                seekBar.setEnabled( true );

                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The service text replaces the title only when no title view is cached, no
                    // text is set or no_track is shown, so an error message stays visible.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    String currentTime;
                    String totalTime;

                    int time = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition or getDuration shows 0:00.
                    if ( time != -1 )
                    {
                        seekBar.setProgress( time );

                        currentTime = TimeFormatter.format( time );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );

                        currentTime = "0:00";
                    }

                    setCurrentTimeText( currentTime );

                    time = audioService.getDuration();

                    if ( time != -1 )
                    {
                        totalTime = TimeFormatter.format( time );
                    }
                    else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTimeText( totalTime );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // The listener is replaced on every call; it seeks only for user drags while the
                // service still holds this playlist, but moves the label for any user drag.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {

                        if ( fromUser && audioService != null )
                        {
                            if ( isPlaylistPlaying() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // isPlaying decides which of play and pause is visible.
                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            seekBar.setEnabled( false );

            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );

            setTrackTitle( getString( R.string.no_track ) );

            startCursorBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();

            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle( String title )
    {
        // statusText changes even when the view is missing, so later checks and the saved state
        // see the intended text.
        statusText = title;

        if ( trackTitleView == null )
        {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    private void setCurrentTimeText( String time )
    {

        // The cached view is also what startCursorBlink and the blink runnable act on, so they do
        // nothing until this has run once.
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    private void setTotalTimeText( String time )
    {

        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    private void updatePlayPauseButtons( boolean playing )
    {

        // A true argument counts only while the service holds this playlist; when both buttons
        // exist, exactly one of them is visible.
        playing = playing && isPlaylistPlaying();

        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void showToast( String text )
    {

        // Null or empty text shows nothing.
        if ( text != null && text.length() > 0 )
        {

            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    private void startRefreshSpinner()
    {

        // With the menu item present the spinner starts now and the pending flag clears; otherwise
        // the flag waits for onCreateOptionsMenu.
        if ( refreshItem != null )
        {
            MenuItemCompat.b( refreshItem );
            refreshSpinnerPending = false;
        }
        else
        {
            // menu not ready yet, start once it is created
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.a( refreshItem );
        }

        // The pending flag is cleared whether or not the menu exists.
        refreshSpinnerPending = false;
    }

    private void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {

        // Clears the task and pending item at once, then on the main thread removes the progress
        // dialog, fills the trackInfo fields and shows the result dialog.
        trackInfoTaskRef = null;

        pendingTrackInfoItem = null;

        Handler main = mainHandler;

        if ( main != null )
        {
            main.post( new Runnable(){

                @Override
                public final void run()
                {

                    removeDialog( DIALOG_GET_TRACK_INFO );

                    String shoutcast = "";

                    // Stream figures appear only for a real result; null or the empty() instance,
                    // compared by reference, shows just the item title and description.
                    if ( info != null && info != TrackInfo2.empty() )
                    {
                        String lineSeparator = System.getProperty( "line.separator" );

                        if ( info.getSongTitle().length() > 0 )
                        {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Status reads online for any non-zero status and offline for 0, followed
                        // by lines for current and unique listeners, peak, maximum and bitrate,
                        // joined by the platform line separator.
                        shoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners ) + lineSeparator + getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSeparator + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners ) + lineSeparator + getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Tag sections are emptied so values from an earlier file lookup do not
                    // linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    isDifferentFromLastTrackInfoHtml( item.uri );
                }
            } );
        }
    }

    private boolean isDifferentFromLastTrackInfoHtml( String itemHtml )
    {
        // False for a null address or one equal to the remembered failed address; true otherwise,
        // which is when a stream lookup is started.
        return itemHtml != null && !itemHtml.equals( lastTrackInfoHtml );
    }

    // ====================================================================================
    //
    //     background tasks
    //
    // ====================================================================================

    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set before execute; the task reaches playlist, services and trackList through it from
         * the background thread.
         */
        Audio365075 owner;

        @Override
        protected final Object doInBackground( Object[] params )
        {

            Playlist currentPlaylist = owner.playlist;

            boolean anythingChanged = false;

            // Works only with a playlist and a bound cache service; otherwise it reports no
            // change.
            if ( currentPlaylist != null && owner.cacheService != null )
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the player service the pass also updates play states; without it only file
                // presence is checked.
                if ( owner.audioService != null )
                {

                    boolean playlistsAreSame = owner.playlist.isSameAs( owner.audioService.getPlaylist() );

                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as the one playing.
                    AudioItem currentItem = playlistsAreSame ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // Stops early once cancelled; a cancelled task's result goes to onCancelled,
                    // which does nothing.
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {

                        AudioItem item = owner.playlist.getItem( i );

                        if ( item == null )
                        {
                            continue;
                        }

                        String key = item.uri;

                        boolean playingItem = item.isSameAs( currentItem );

                        if ( owner.cacheService.isTracked( key ) )
                        {

                            CacheItem status = owner.cacheService.getItem( key );

                            // A cached flag survives only while caching is enabled and the file
                            // exists; otherwise it is cleared.
                            if ( status.cached )
                            {
                                if ( !( cacheEnabled && owner.isCacheFilePresent( status.fileName ) ) )
                                {
                                    // cached file went missing
                                    owner.cacheService.setItemFlag( key, false );

                                    anythingChanged = true;
                                }
                            }
                            else if ( status.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // A finished download becomes cached when its file is present and
                                // drops to NONE otherwise; both count as a change.
                                if ( cacheEnabled && owner.isCacheFilePresent( status.fileName ) )
                                {
                                    owner.cacheService.setItemFlag( key, true );
                                }
                                else
                                {
                                    // download file was missing
                                    owner.cacheService.setItemStatus( key, CacheItem.CacheState.NONE );
                                }

                                anythingChanged = true;
                            }

                            // state comes from the record fetched above, before these updates, so
                            // the checks below use the earlier value.
                            CacheItem.CacheState state = status.state;

                            // Queued items are passed on for download when auto download is on and
                            // the item is downloadable and not live.
                            if ( autoDownload && state == CacheItem.CacheState.QUEUED )
                            {
                                if ( item.isDownloadable() && !item.type.isLiveStream() )
                                {
                                    owner.cacheService.enqueueDownload( item.uri );
                                }
                            }
                            else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                && ( !playlistsAreSame || !playingItem ) )
                            {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item on this playlist becomes STOPPED.
                                owner.cacheService.setItemStatus( key, CacheItem.CacheState.STOPPED );

                                anythingChanged = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves it
                        // untouched.
                        if ( playlistsAreSame && playingItem )
                        {
                            CacheItem.CacheState state;

                            if ( owner.audioService.isPlaying() )
                            {
                                if ( owner.audioService.isStreaming() )
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if ( !owner.audioService.isPaused() )
                                {
                                    continue;
                                }

                                state = CacheItem.CacheState.PAUSED;
                            }

                            owner.cacheService.setItemStatus( key, state );

                            anythingChanged = true;
                        }
                    }
                }
                else
                {
                    // No player service: only cached flags and finished downloads are checked
                    // against the files.
                    int count = owner.playlist.size();

                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {

                        AudioItem item = owner.playlist.getItem( i );

                        if ( item == null )
                        {
                            continue;
                        }

                        String key = item.uri;

                        if ( owner.cacheService.isTracked( key ) )
                        {

                            CacheItem status = owner.cacheService.getItem( key );

                            if ( status.cached )
                            {
                                if ( cacheEnabled && owner.isCacheFilePresent( status.fileName ) )
                                {
                                    continue;
                                }

                                // cached file went missing
                                owner.cacheService.setItemFlag( key, false );
                            }
                            else
                            {
                                if ( status.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }

                                if ( cacheEnabled && owner.isCacheFilePresent( status.fileName ) )
                                {
                                    owner.cacheService.setItemFlag( key, true );
                                }
                                else
                                {
                                    // download file was missing
                                    owner.cacheService.setItemStatus( key, CacheItem.CacheState.NONE );
                                }
                            }

                            anythingChanged = true;
                        }
                    }
                }
            }

            // Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
            return new Boolean( anythingChanged );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean success = ( Boolean ) result;

            // Rows redraw only when a record changed, the task was not cancelled and the screen
            // still has its list.
            if ( !isCancelled() && success && owner.trackList != null )
            {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
