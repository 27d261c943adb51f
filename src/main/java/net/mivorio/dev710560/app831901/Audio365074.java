/*
 * Shows a playlist of audio tracks with a media control bar, drives playback through a bound audio
 * service, and tracks each track's download state through a bound cache service. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * it; the manager replies by local broadcast, and the receiver installs the new playlist, carries
 * the service's current track over and refreshes the list. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them again, so broadcasts
 * sent while stopped are not seen here. Control taps, list rows, context menu and options menu
 * become intents for the audio, cache, ringtone or playlist manager services, while audio
 * broadcasts update the seek bar, times, title and buttons. Shuffle and repeat modes live in
 * shared preferences and are pushed to the playlist and service whenever they change.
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
 * Activity showing an audio playlist with media controls.
 */
public class Audio365074 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    //region Member Variables

    // helper for checking whether the parent link is reachable
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // receiver for monitoring audio events
    private AudioServiceReceiver audioReceiver;

    // service that manages external file cache
    private AudioCacheService audioCache;
    /**
     * True from the cache connection callback until a disconnect or the unbind in onStop; onStart
     * checks it so the cache service is bound only once per start.
     */
    private boolean cacheBound;
    /**
     * Dropped together with the cache binding when the service disconnects.
     */
    private CacheStatus cacheStatus;

    // receiver for receiving playlist management events
    private PlaylistManagerReceiver playlistReceiver;

    // receiver for ringtone management events
    private SetRingtoneReceiver ringtoneReceiver;

    // receiver for cache loaded events
    private AudioCacheServiceReceiver cacheReceiver;

    // manager for broadcasts (and our receivers)
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // asynchronous task for syncing the cache state
    private CacheSyncTask cacheSyncTask;

    // current playlist
    private Playlist playlist;

    // audio service we will bind to
    private AudioService audioService;
    /**
     * Set by the player connection callback and cleared on disconnect or in onStop. onStart binds
     * only while both this flag and serviceStarting are false, and playTrack binds again when it
     * is false.
     */
    private boolean serviceBound;

    // source ID
    int sourceId = -1;

    // track info
    TrackInfoTask pendingTask;
    // track info item
    AudioItem trackInfoItem;
    // track info fields
    String trackInfoTitle;
    /**
     * Artist, album and year come only from file tags through the TrackInfoTask listener;
     * showTrackInfo sets all three to empty strings, so a stream's dialog hides their rows.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Multi-line stream status built by showTrackInfo; file lookups set it to an empty string so
     * its row stays hidden in the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's own description on every lookup path, not from any lookup result.
     */
    String trackInfoDescription;
    // track info scroll position so we can restore it after restarting
    int trackInfoScrollY;
    // track info dialog
    boolean showingTrackInfo;
    // track info view so we can update it in onPrepareDialog()
    private View trackInfoView;
    // last page we downloaded to try to get metadata
    volatile String lastHtml;

    // pending action to execute when returning from permission request
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode: both are stored before a settings or permission request,
     * because the results come back later carrying only the request code, and both return to -1
     * once the request finishes, is declined or is cancelled. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm.
     */
    private int pendingIndex = -1;

    // whether we need to reload the playlist
    private boolean playlistExpandable;

    // whether to auto-start the first track
    private boolean autoPlayFirst;

    // whether we're retaining the instance during a configuration change
    private boolean retainingInstance;

    // recycler view is our main list view
    protected RecyclerView recyclerView;

    // layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // refresh item so we can animate the icon
    private MenuItem refreshItem;

    // whether to animate the refresh menu action when it's ready
    private boolean progressPending;

    // whether we need a refresh menu item
    private boolean refreshNeeded;

    // text view for updating the title
    private TextView titleView;

    // current status text
    private String statusText;

    // player type
    private PlayerType playerType = PlayerType.STREAM;
    // toast we will use for displaying important messages quickly
    private Toast toast = null;

    // media control view elements
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by setCurrentTime, setTotalTime and setPlayControls and
     * then kept; seekBar is instead looked up again on every updateControls call and cleared in
     * onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // color of icons in the "media controls" bar
    private int accentColor = -1 ^ 0x20000000;
    /**
     * Both colors start as -1 ^ 0x20000000, which is 0xDFFFFFFF. applyTheme, run from onCreate and
     * again when the toolbar swatch is ready, replaces accentColor when a toolbar theme or a
     * primary color is available, and iconColor follows accentColor unless the toolbar theme
     * supplies a secondary text color.
     */
    private int iconColor = -1 ^ 0x20000000;
    /**
     * Primary color from the toolbar swatch, painted as the media controls background; a swatch
     * reporting -1 leaves it unchanged.
     */
    private int toolbarColor;

    // state
    private boolean serviceStarting = false;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the handlers in
     * onContextItemSelected; each handler checks its flag again, so an entry tapped after its flag
     * went false does nothing but still consumes the tap.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so successive ticks
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * listeners make their dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    // used to monitor rotation
    private int lastRotation = -1;

    // if not -1, auto-play this track index
    private int autoPlayTrack = -1;

    // blinker for toggling the current time label when paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is only touched once setCurrentTime has found it; stopBlink forces it
            // visible again because the last tick may have left it hidden.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion Member Variables

    //region Player Controls Service Connection

    // service connection for binding to Audio Service and mini player controls
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over a reference to the service object; every use below checks
            // audioService for null, but serviceBound is set regardless.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled so the seek bar, times and
            // buttons show the service's current state straight away.
            updateControls();
            // Audio broadcasts sent while this screen was stopped are missed, so a service paused
            // on this playlist restarts the blinking time label here.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                // verify that the playlist is current
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist,
                // starting at position zero with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When isSameAs matches, the service's instance replaces the local one, so the
                    // current index and shuffle order the service changes are the ones this screen
                    // shows; the adapter is pointed at the same instance.
                    playlist = servicePlaylist;

                    // since this is a start and not a resume,
                    // go ahead and set the start position to zero
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // update the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // The AutoPlayTrack index from the launching intent plays only if the service is
                // stopped, or paused on a different playlist, so a track already playing or paused
                // here is not restarted. Either way the request is consumed so a later reconnect
                // does not replay it.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // autoPlayFirst starts from index 0 and is cleared once used, whatever the
                    // service state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // update icons because the playlist might be current now
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    //endregion Player Controls Service Connection

    //region Cache Service Connection

    // service connection for binding to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unlike the player connection, this one uses audioCache straight after get() without
            // a null check.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // set the cache file names
            audioCache.setCurrentFilename("audio_cache.dat");
            // The two file names are handed over as soon as the connection exists, before any
            // download, enqueue or delete request from this screen reaches audioCache directly.
            audioCache.preload("Audio365074_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    //endregion Cache Service Connection

    //region Player Commands

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        // Play always pushes this screen's playlist to the service first, so pressing play after
        // another screen's playback switches the service to this playlist, then asks it to play
        // the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // first of all, make sure the playlist is current
                audioService.setPlaylist(playlist);

                // since this is a start and not a resume,
                // go ahead and set the start position to zero
                audioService.startPosition = 0;

                // then tell service to play the current playlist index, or first track if empty
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current track yields -1 from getCurrentIndex, and that value
                // is sent unchanged in the extra.
                intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // pause
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent without checking which playlist the service holds, so
                // they act on whatever the service is doing.
                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
            }
        }

        // stop
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
            }
        }

        // previous
        else if (id == R.id.prev)
        {
            // With the service on this playlist, previous goes through the service; otherwise only
            // the local current index moves back and the list redraws, and playback is untouched.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
            }
            else
            {
                // simply update the list view so the previous track is scrolled into view
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        // next
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
            }
            else
            {
                // simply update the list view so the next track is scrolled into view
                if (playlist != null)
                {
                    // Same split as previous: the service advances only when it holds this
                    // playlist, otherwise just the local index moves and the rows redraw.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        // shuffle indicator
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-way toggle based on the stored mode: SEQUENTIAL becomes SHUFFLE and
            // any other mode becomes SEQUENTIAL; setShuffleMode applies it, saves it and shows the
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // toggle shuffle mode
            String text;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, text);
        }

        // repeat indicator
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles one step per tap, OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
            // example two taps from OFF end on ALL_TRACKS. Each step is saved and announced by
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // toggle repeat mode
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    //endregion Player Commands

    //region Track Commands

    // user clicked a track
    @Override
    public void onTrackClick(int index)
    {
        // if no track index was clicked, do nothing
        if (index < 0)
            return;

        // Row taps and the context menu groups 14 and 15 share playTrack, so both paths hand the
        // playlist to the service the same way.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then, if the adapter yields an item for that index and the
     * service exists, gives the service this playlist from position zero with auto-resume off and
     * sends a PLAY intent naming the index. Without a service nothing is sent and only the local
     * index changes.
     */
    private void playTrack(int index)
    {
        // update the playlist with the item
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // tell audio service to skip to the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, and a null item stops the
        // request before anything reaches the service.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // first, set the playlist
            audioService.setPlaylist(playlist);

            // since this is a start and not a resume,
            // go ahead and set the start position to zero
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // then ask audio service to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null; // to make sure we see the title change when the track starts
            // While unbound, the same intent is used to bind so this screen reconnects and
            // onServiceConnected refreshes the controls; serviceStarting keeps onStart from
            // starting a second bind meanwhile.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the controls can be refreshed now instead of waiting for a
                // connection callback.
                updateControls();
            }
        }
    }

    //endregion Track Commands

    //region Track Context Menus

    // build the context menu for a track
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Each entry carries its action in the group id and the track index in the item id, which
        // onContextItemSelected reads back: 6 is track info, 1 to 3 set sounds and 4 shares. An
        // invalid index adds nothing and leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem song = playlist.getItem(index);
            if (song != null)
            {
                menu.setHeaderTitle(song.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony; notification and
            // alarm entries need only their flags.
            if (ringtoneAllowed && hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // user tapped: in popup menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index placed there by onCreateTrackMenu; -1 marks an item that
        // did not come from a track menu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        int groupId = item.getGroupId();
        // Groups 1 to 3 share one flow: without permission to write system settings the user is
        // first sent to that screen by requestWriteSettings and onActivityResult continues later;
        // with it, requestStoragePermission runs next and finally calls setAsSound. A cleared flag
        // returns true so the tap is consumed with no action.
        switch (groupId)
        {
        // group ID 1, 2, 3, or 4: ringtone, notification, alarm, or share
        case 1:
            // ringtone
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(1, index);
                    break;
                }
                requestWriteSettings(1, index);
                break;
            }
            return true;
        case 2:
            // notification
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(2, index);
                    break;
                }
                requestWriteSettings(2, index);
                break;
            }
            return true;
        case 3:
            // alarm
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(3, index);
                    break;
                }
                requestWriteSettings(3, index);
                break;
            }
            return true;
        case 4:
            // share
            if (shareAllowed)
            {
                // Sharing sends plain text built by describeItem from the track's tags and, for
                // remote items, its URI; an empty description falls back to the listening_to text
                // naming the source.
                intent = null;
                AudioItem song;
                if (playlist != null)
                {
                    song = playlist.getItem(index);
                    if (song != null)
                    {
                        String description = describeItem(song);
                        if (description.length() == 0)
                            description = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
                break;
            }
            return true;
        // The item is stored in trackInfoItem and dialog 3, the indeterminate progress dialog, is
        // shown; onPrepareDialog for id 3 then starts the lookup, which ends by replacing it with
        // dialog 2.
        case 6:
            // track info
            if (playlist != null)
            {
                AudioItem song = playlist.getItem(index);
                if (song != null)
                {
                    song.type.isLiveStream();
                    trackInfoItem = song;
                    showDialog(3);
                }
            }
            break;
        // group IDs above 10
        default:
            // onCreateTrackMenu adds none of the group ids 11 to 19, yet they are handled here;
            // any other id above 6 goes to the superclass.
            switch (groupId)
            {
            // start download and listen
            case 11:
                if (playlist != null)
                {
                    // when the download completes, we will start playback
                    AudioItem song = playlist.getItem(index);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams. A PendingIntent wrapping a PLAY intent for this index, carrying the
                    // playlist id, the manager's action prefix, the title and a nested pending
                    // load intent for the saved playlist file, is handed to the cache with the
                    // download.
                    if (song != null && song.isDownloadable() && !song.type.isLiveStream())
                    {
                        // set up the intent that will start the playback
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = song.title;

                        intent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio365074_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", title);

                        // The load intent names this screen's saved playlist file and travels as a
                        // PendingIntent extra of the PLAY intent, with its own fresh request code
                        // for the same reason as above.
                        Intent loadIntent = Audio365074_PlaylistManager.createLoadIntent(this,
                                                                "Audio365074_" + "playlist.json");
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                                     loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               intent,
                                                                               0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache takes the request directly; otherwise the same download
                        // goes out as a DOWNLOAD intent to the cache service with AUTOPLAY set and
                        // the PLAY PendingIntent attached.
                        if (audioCache != null)
                            audioCache.download(song.uri, false, true, pendingIntent);
                        else
                        {
                            // request cache download service to download the track
                            intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", song.uri);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // enqueue a download to the cache
            case 12:
                if (playlist != null)
                {
                    AudioItem song = playlist.getItem(index);
                    if (song != null)
                    {
                        // Enqueueing uses the same downloadable and not-live test as
                        // download-and-play; the intent path sets AUTOPLAY to false and attaches
                        // no pending intent.
                        boolean canDownload = song.isDownloadable() && !song.type.isLiveStream();
                        if (canDownload)
                        {
                            if (audioCache != null)
                            {
                                audioCache.enqueueDownload(song.uri);
                                break;
                            }
                            // request cache download service to download the track
                            intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", song.uri);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // cancel a download
            case 13:
                // Cancelling needs a bound cache; without one the tap is consumed and nothing is
                // sent.
                if (playlist != null && audioCache != null)
                {
                    AudioItem song = playlist.getItem(index);
                    if (song != null)
                    {
                        audioCache.cancelDownload(song.uri);
                    }
                }
                break;
            // play track
            case 14:
            case 15:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // pause track
            case 16:
                // Pause and stop from a row act only when the service holds this playlist and the
                // row is its current track; any other row does nothing. The start position and
                // auto-resume are reset before the intent goes out.
                if (audioService != null && playlist != null)
                {
                    boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if (sameQueue && playlist.isCurrentIndex(index))
                    {
                        // first, reset the start position to zero
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // then ask audio service to pause the track
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // stop track
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if (sameQueue && playlist.isCurrentIndex(index))
                    {
                        // first, reset the start position to zero
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // then ask audio service to stop the track
                        intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // mark track as unplayed
            case 18:
                if (audioService != null && playlist != null)
                {
                    // Marking unplayed resets the stored progress to 0 in the cache. For the
                    // service's current track it also seeks to the start and counts as done even
                    // with no cache; for any other track it needs the cache. The rows are redrawn
                    // only when something was marked.
                    boolean mark = false;

                    boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if (sameQueue && playlist.isCurrentIndex(index))
                    {
                        // first, reset the start position to zero
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // seek to the beginning of the track
                        audioService.seekTo(0);

                        if (audioCache != null)
                        {
                            audioCache.setItemProgress(playlist.getUri(index), 0);
                        }
                        mark = true;
                    }
                    else
                    {
                        if (audioCache != null)
                        {
                            audioCache.setItemProgress(playlist.getUri(index), 0);
                            mark = true;
                        }
                    }
                    if (mark)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // delete from cache
            case 19:
                // Deleting goes to the bound cache, or, when unbound, as a DELETE intent naming
                // the track URI to the cache service.
                if (playlist != null)
                {
                    AudioItem song = playlist.getItem(index);
                    if (song != null)
                    {
                        if (audioCache != null)
                        {
                            audioCache.deleteCached(song.uri);
                            break;
                        }
                        // request cache service to delete the track
                        intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", song.uri);
                        startService(intent);
                    }
                }
                break;
            // handle all other cases here
            default:
                return super.onContextItemSelected(item);
            }
            // Every handled group, including those that ended up doing nothing, falls through to
            // return true and consumes the selection.
            break;
        }
        return true;
    }

    //endregion Track Context Menus

    //region Helper Methods

    private void setTitleText(String text)
    {
        // statusText is updated even when no title view exists, because updateControls, the
        // Stopped handler and onSaveInstanceState compare or save it. The view is looked up once
        // and cached until playTrack or onStop clears the reference.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // start an animation on the refresh action view
    private void startRefreshAnimation()
    {
        // Before the options menu is created there is no refresh item, so the request is kept in
        // progressPending and replayed by onCreateOptionsMenu once the item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    // stop refresh action view animation
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        // progressPending is cleared on both paths, so a menu built later does not start an
        // animation that has already been stopped.
        progressPending = false;
    }

    // request storage permission if needed
    private void requestStoragePermission(int requestCode, final int index)
    {
        // The pair is stored first because the rationale dialog and the system's permission
        // callback both answer later, and the callback carries only the request code.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // check if the user needs an explanation of the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system asks for a rationale, the user confirms first: the positive
                // button requests the permission under pendingRequestCode, while any other button
                // or a cancel clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(
                                                      Audio365074.this,
                                                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                                              break;
                                          default:
                                              pendingRequestCode = -1;
                                              pendingIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingIndex = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once and the pending pair
            // cleared; a code outside 1 to 3 just clears the pair.
            switch (requestCode)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for ringtones a device with telephony; each failure shows a toast,
     * mostly naming the sound type. SetRingtoneService does the work, receiving the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(soundType)),
                               Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null)
        {
            // An index outside the playlist, such as -1, yields no item and ends in the
            // could-not-get-selected-item toast.
            AudioItem song = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (song != null)
            {
                if (song.type.isLiveStream())
                {
                    // live streams can't be ringtones
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                // Notification and alarm sounds are still allowed on devices without telephony;
                // only the ringtone type stops here.
                if (!hasPhone())
                {
                    // ringtones can't be set on devices without a phone
                    if (soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                             ).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", song);
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; every
     * call in this class passes one of those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    // If the audio service is currently playing this playlist
    private boolean isPlayingThisPlaylist()
    {
        // Seeking, next and previous through the service, the audio broadcasts, updateControls and
        // the pause button all depend on this check, so a service busy with another playlist
        // leaves this screen's controls idle.
        return  audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    // whether we are running on Marshmallow or later
    // and thus need to request Write Settings permission
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so earlier versions report true and go
        // straight to the storage permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    // whether the current device is a phone or wifi-only;
    // used to determine whether the ringtone option is available
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone, so the ringtone option stays; only
        // PHONE_TYPE_NONE counts as a device without telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // whether the cache service has a file for the given cache file name
    private boolean isCachedFilePresent(String fileName)
    {
        // Null or empty names and an unbound cache count as absent; otherwise the cache service
        // turns the name into a path and the file system is asked. CacheSyncTask calls this from
        // its background thread.
        return audioCache != null && fileName != null && fileName.length() > 0 &&
                new File(audioCache.getCachePath(fileName)).exists();
    }

    /**
     * Builds title (album, artist, year) from whichever of the three are non-empty, or the bare
     * title when none are, then adds the URI after a space for remote items; an item without a
     * title falls back to its URI. For example title Song with only artist Band gives Song (Band).
     * The text is always wrapped in the listening_to string, so a null item yields that string
     * with an empty argument.
     */
    private String describeItem(AudioItem song)
    {
        String info = "";
        if (song != null)
        {
            String title, album=null, artist=null, year=null;
            title = song.title;
            if (title != null && title.length() > 0)
            {
                album = song.album;
                artist = song.artist;
                year = song.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // if we have data for the track, use it to describe the track
                if (hasAlbum || hasArtist || hasYear)
                {
                    info = title + " (";
                    // A comma goes only before the second and later parts, so whichever part comes
                    // first there is no leading separator; album with year but no artist gives
                    // Song (Album, Year).
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        info += artist;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }
                    info += ")";
                }
                else
                {
                    info = title;
                }
                if (song.isRemote())
                {
                    if (info.length() > 0)
                        info += " ";
                    info += song.uri;
                }
            }
            else
            {
                String uri = song.uri;
                if (uri != null && uri.length() > 0)
                    info = song.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    // apply current theme
    private void applyTheme(int colorPrimary)
    {
        // -1 means no swatch color: the toolbar theme's primary text color is used if such a theme
        // exists, otherwise accentColor keeps its previous value. iconColor then takes the toolbar
        // theme's secondary text color, computed with accentColor as the second argument, or
        // equals accentColor when there is no toolbar theme.
        if (colorPrimary == -1)
        {
            // get the toolbar theme, if one is defined
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = colorPrimary;
        }
        iconColor = accentColor;

        // apply toolbar theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // apply colors to "media controls" area
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    //endregion Helper Methods

    //region Broadcast Receivers

    // receiver class for AudioService broadcasting
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            // Every audio broadcast is dropped unless the service holds this playlist, so another
            // screen's playback does not touch these controls.
            if (!isPlayingThisPlaylist())
            {
                // if we're not playing this playlist, we can ignore everything
                return;
            }
            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(event))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");

                // update local state based on what the state actually is
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing shows the pause button, stops any blinking and resets the bar and
                // current time to zero before the new track reports its position.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    setPlayControls(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updateControls();
                    setPlayControls(true);
                    stopBlink();
                    break;
                // Paused shows the play button and starts the blinking time label; the other three
                // states stop it.
                case Paused:
                    setPlayControls(false);

                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                // seekBar can still be null here if updateControls has not run, so it is looked
                // up. The title is cleared only when it does not already show the no-track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    setPlayControls(false);
                    stopBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        // clear the title field
                        setTitleText("");
                    }
                    break;
                }
                // Each state change redraws every row so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(event))
            {
                // Position updates are ignored until the seek bar has been found; when applied,
                // the time label shows the same value.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
            {
                String text = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text while the service is
                // stopped becomes an empty title, unless the title already shows no-track, which
                // keeps it consistent with the Stopped handling.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(event))
            {

            }
            // error
            else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(event))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves the title as
                // it was.
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    // receiver class for AudioCacheService broadcasting: a loaded cache map redraws the rows from
    // its records, then a fresh sync pass checks them against the files on disk and the service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // A running sync is cancelled before a new one starts, and cancelled tasks skip
            // onPostExecute, so only the latest pass can redraw the list.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio365074.this;
            cacheSyncTask.execute();
        }
    }

    // receiver class for PlaylistManager broadcasting
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            // playlist loaded
            if ("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event))
            {
                // check to see if the playlist is current
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                           audioService.getPlaylist().isSameAs(playlist));
                // Both modes come from preferences, so the saved repeat and shuffle settings
                // override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio365074_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistPosition runs before refreshList so the carried-over current
                    // index is already set when refreshList restores the saved track and handles
                    // auto-play.
                    applyPlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist, now with the applied modes and index, is written
                    // back to its file.
                    savePlaylistFile();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            // no playlist was loaded, so expand
            else if ("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event))
            {
                // When the manager reports nothing loaded, the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            }
            // playlist expanded
            else if ("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event))
            {
                // check to see if the playlist is current
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio365074_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation started by expandPlaylist ends here, whether or not an
                // expanded playlist arrived; ERROR_EXPANDING stops it too.
                stopRefreshAnimation();
            }
            // playlist saved
            else if ("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event))
            {

            }
            // playlist error
            else if ("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.ERROR".equals(event))
            {
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // PlaylistStatus.valueOf throws for a status name it does not know. Of the
                    // three statuses only an expansion error acts, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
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

    // receiver class for SetRingtoneService broadcasting
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(event))
            {

            }
            else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(event))
            {

            }
        }
    }

    //endregion Broadcast Receivers

    //region Playlist Expansion

    // start expanding a playlist
    private void expandPlaylist()
    {
        // tell the playlist manager to expand
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio365074_PlaylistManager.class);
        // tell manager how to build the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // A skeleton playlist with title, automatic policy, saved modes and id is registered with
        // the manager before the EXPAND intent goes out, so the manager fills that object from the
        // four resource arrays and saves it to the named file afterwards.
        builder.title = "Audio365074/" + "playlist_831901_710560_365074";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Using the class name as id gives every playlist built for this screen the same id, the
        // one the download-and-play intent passes on as PLAYLIST_ID.
        builder.id = getClass().getName();
        Audio365074_PlaylistManager.setCurrentPlaylist(builder.build());
        // tell manager of source for resources
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365074_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365074_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365074_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365074_track_types);
        // tell manager that we do want to save the playlist after expanding
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365074_" + "playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation starts once the request is out and is stopped by the EXPANDED or
        // ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    // refresh the list, probably after playlist was expanded
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        // A playlist that comes without a current track, such as one built again from the track
        // arrays, marks the track that was current when the screen last paused.
        int currentTrack = getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1);
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack))
        {
            playlist.setCurrentIndex(currentTrack);
        }
        // The adapter is created on first use with this activity as context, click listener and
        // menu listener, and afterwards only receives the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist, R.layout.audio_list_row_audio365074));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The list scrolls back to the first fully visible row stored by savePosition, or row
            // 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play mirrors onServiceConnected, except that here autoPlayFirst also requires the
        // service to be stopped, or paused on another playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameQueue))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameQueue))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    // carry the current position of the service's playlist over to the new playlist
    // and hand the new playlist to the audio service
    private void applyPlaylistPosition(Playlist newPlaylist)
    {
        // With a null service playlist the new one is simply handed over. If the service playlist
        // isEqualTo the local one, only the player state is copied. Otherwise, when isSameAs
        // matches, the service's index is kept if it still points at the playing item, else that
        // item is found in the new playlist by identity and then by URI. If isSameAs fails the
        // method returns and the service keeps its playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                // For example the service index is 4 but row 4 no longer matches the playing item;
                // the item is found at 2 in the new playlist, so 2 becomes its current index. With
                // no playing item the index stays -1 and is not applied.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(current.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // save the current playlist to its file
    private void savePlaylistFile()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.action.SAVE", null,
                                this,
                                Audio365074_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365074_" + "playlist.json");
        // The manager reads the playlist from its static current slot rather than from the intent,
        // so the slot is set before the SAVE intent is sent.
        Audio365074_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // get shared preferences for this class
    private SharedPreferences getPrefs()
    {
        // Separate from getPreferences, which holds the list position and current track; this file
        // holds only the repeat and shuffle modes.
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    // get the current repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored value defaults to OFF, so the fallbacks below run only when no
            // preferences object is returned. valueOf throws if the stored string is not a
            // RepeatMode name.
            String repeatStr = prefs.getString("REPEAT_MODE",
                                               Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // set and save repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Service, playlist, icon and preference are updated before the toast; commit writes the
        // file before returning, so the next getRepeatMode reads the new mode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    // get the current shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleStr = prefs.getString("PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // set and save shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // update the current playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local playlist every time, so repeating SHUFFLE
            // gives a new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // if turning shuffle on, re-shuffle the playlist
                playlist.shuffle();
            }
        }

        // if the audio service is using a different playlist, update it as well
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // For example, when the service already holds this same playlist object, hasSameOrder
            // matches and the fresh local order is kept; a different service playlist is
            // reshuffled on its own. With no local playlist it is always reshuffled when switching
            // to SHUFFLE.
            servicePlaylist.shuffleMode = shuffleMode;
            // if the service is using this playlist, we do not re-generate the shuffle;
            // otherwise, we must generate the shuffle if using shuffle mode
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void stopBlink()
    {
        // Does nothing until the current time label has been found; after stopping, the label is
        // forced visible because the last tick may have hidden it.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // save current list position and player state
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0. The player state and current
            // index are written only with a playlist; refreshList reads the index back after a
            // reload.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // displays a short message
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick taps replace the text of the toast on screen instead
            // of queueing several.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //endregion Playlist Expansion

    // display a confirmation dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener is registered twice on the builder; callers treat
        // BUTTON_POSITIVE as confirm and every other button as decline, and a cancel goes to its
        // own listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener);
        builder.a().show();
    }

    // update the shuffle icon with the proper mode and color
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // SHUFFLE only recolors the present image with accentColor; SEQUENTIAL and any other
            // value reset the shuffle drawable and use iconColor.
            switch (shuffleMode)
            {
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // update the repeat icon with the proper mode and color
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
            // both in accentColor; OFF uses the plain drawable in iconColor, so all-tracks and off
            // differ only in color.
            switch (repeatMode)
            {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // update the media controls
    private void updateControls()
    {
        // update seekbar values
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is missing or holds another playlist the controls are reset to a
            // disabled bar, zero times, the no-track title and no blinking, and the method returns
            // before any seek listener is attached.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // update "play" and "pause" buttons
                setPlayControls(false);

                // set time fields
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // set title field
                setTitleText(getString(R.string.no_track));

                // stop blinking paused time
                stopBlink();

                // update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            // From here on the service holds this playlist; the bar takes the track duration as
            // its maximum only once the player is prepared.
            seekBar.setEnabled(true);

            // init seek bar based on current player
            if (audioService.isPrepared())
            {
                // Position and duration are read only from a prepared player; -1 from either shows
                // 0:00. An unprepared player just sets the bar to 0.
                seekBar.setMax(audioService.getDuration());

                // update title field, but only if it's not already set, or if it's been cleared to show no track
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                String text;

                // update current progress
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    text = TimeFormatter.format(seekPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);

                // update current duration time
                int duration = audioService.getDuration();
                if (duration != -1)
                    text = TimeFormatter.format(duration);
                else
                    text = "0:00";
                setTotalTime(text);

                // start runnable so it can update the progress
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekRunnable, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is attached on every call. User drags seek the service only when it
            // holds this playlist, but the time label follows the thumb either way; programmatic
            // progress changes are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if (!fromUser || audioService == null)
                        return;
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // update "play" and "pause" buttons
            setPlayControls(audioService.isPlaying());
        }
    }

    // update the play and pause buttons
    private void setPlayControls(boolean playing)
    {
        // The pause button shows only while playing and on this playlist; when both buttons are
        // found exactly one of them is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // set the control indicating current position in the media
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // set the control indicating total duration of the media
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // builds a standard event name
    private static String getEventName()
    {
        // Lower-casing the literal gives the constant audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // runnable for polling the audio service position to update the seek bar
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted by updateControls while playing, each run reposts itself after 1000 ms as
            // long as the service is playing; it stops once the service or seek bar reference is
            // gone, as after onStop clears seekBar.
            if (audioService == null || seekBar == null)
                return;

            // get the current position
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
            else
            {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }

            // queue next request if playing
            if (audioService.isPlaying())
                seekBar.postDelayed(seekRunnable, 1000);
        }
    };

    // background task for syncing the cache state with the playlist
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the receiver before execute; the background pass reads the activity's playlist,
         * cache and service fields directly.
         */
        Audio365074 activity;

        // do some background processing
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Walks every playlist item, reconciling the cache's record with the files on disk
            // and, when a service exists, with what is playing now; each change sets refreshNeeded
            // so onPostExecute redraws. Without a playlist or a bound cache it returns false at
            // once.
            boolean refreshNeeded = false;
            if (activity.playlist != null && activity.audioCache != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean redownloadQueued = CachePrefs.isAutoDownloadEnabled();
                boolean sameQueue = false;
                AudioItem currentItem = null;
                if (activity.audioService != null)
                {
                    sameQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItem matters only together with sameQueue, so on another playlist the
                    // empty placeholder marks no row as current.
                    currentItem =
                            sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int k = 0; k < size; k++)
                    {
                        // A cancelled pass returns what it found so far, but AsyncTask skips
                        // onPostExecute for cancelled tasks, so nothing is redrawn.
                        if (isCancelled())
                            return new Boolean(refreshNeeded);
                        AudioItem song = activity.playlist.getItem(k);
                        if (song != null)
                        {
                            String uri = song.uri;
                            // check if this is the current item
                            boolean isCurrent = song.isSameAs(currentItem);
                            if (activity.audioCache.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);
                                // verify that flagged items have a cached file
                                if (cacheItem.cached)
                                {
                                    // Flagged items lose their flag when caching is off or the
                                    // file is gone, which keeps rows from claiming a copy that
                                    // cannot be played.
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // clear the flag if the cache was disabled or file doesn't exist
                                        activity.audioCache.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // verify that the cached file exists;
                                    // it may have been deleted manually
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    // For example a DOWNLOADED item whose file was deleted by hand
                                    // falls back to NONE, while one whose file exists gets its
                                    // flag set; both count as a change.
                                    if (fileExists)
                                    {
                                        // set flag to true if the cache was enabled and file exists
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // if we are set up for re-downloading queued items, queue them again now
                                if (redownloadQueued &&
                                        status == CacheItem.CacheState.QUEUED)
                                {
                                    // With auto download on, items left QUEUED are queued again,
                                    // but only when downloadable and not a live stream.
                                    if (song.isDownloadable() && !song.type.isLiveStream())
                                    {
                                        // enqueue for download
                                        activity.audioCache.enqueueDownload(song.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    // cache state shows playing or streaming, but the current queue is
                                    // either different, or this item is not the current one within
                                    // the current queue
                                    if (!sameQueue || !isCurrent)
                                    {
                                        // A row still marked playing or streaming for a track the
                                        // service is not on is set to STOPPED.
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // if this item we're checking is the current service item,
                            // update its status to playing or paused
                            if (sameQueue && isCurrent)
                            {
                                // The current item's status then follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged when
                                // stopped. This runs even for items the cache does not track.
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCache.
                                            setItemStatus(uri, activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    refreshNeeded = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCache.
                                            setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // audio service is not active
                    int size = activity.playlist.size();
                    // Without a service only file presence is reconciled; playing or streaming
                    // states are left alone, and a cancel breaks the loop instead of returning.
                    for (int k = 0; k < size; k++)
                    {
                        if (isCancelled()) break;
                        AudioItem song = activity.playlist.getItem(k);
                        if (song != null)
                        {
                            String uri = song.uri;
                            if (activity.audioCache.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);
                                // verify that flagged items have a cached file
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCache.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists)
                                    {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }
            return new Boolean(refreshNeeded);
        }

        // update the UI
        @Override
        protected final void onPostExecute(final Object result)
        {
            // Cancelled tasks and passes that changed nothing skip the redraw.
            boolean refreshNeeded = ((Boolean) result).booleanValue();
            if (isCancelled() || !refreshNeeded)
                return;
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //region MivorioActivity Overrides

    // whether the parent link is reachable (from toolbar)
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    // get the array of parent class names (from toolbar)
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // get the type of the activity to use for analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // get the title of the activity to use for analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio365074_activity_title);
    }

    // this is not a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // we have a toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // we don't handle a custom window color
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //endregion MivorioActivity Overrides

    //region Activity Overrides

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365074_activity_title);

        // set up the media controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control bar layout replaces the stub in place; -1, View.NO_ID, leaves the
            // inflated layout's own root id untouched.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (null == inflated)
                stub.setVisibility(View.GONE);
        }

        // listen for button click to start
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // listen for button click to pause
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // create recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, adapter changes do not make RecyclerView measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasChangingConfiguration = false;
        // get previous state
        if (savedInstanceState != null)
        {
            // A showing track info dialog, or a lookup item saved mid-lookup, marks this restore
            // as a configuration change, which changes the max age passed to loadPlaylist below
            // from one day to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasChangingConfiguration = showingTrackInfo;
            // last page downloaded for track metadata
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // get the current track info item
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                wasChangingConfiguration = true;

            // get track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // get the scroll position so we can set it later when recreating the view
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the restored screen has text before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack from the launching intent waits for onServiceConnected or refreshList,
            // whichever next has both service and playlist, and is consumed there.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // reaches the receiver registered in onStart and delivers the playlist.
        if (!Audio365074_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio365074_track_types, R.array.Audio365074_track_files);
            // if the playlist is expandable, load it; the list adapter is
            // created once the playlist has been loaded or expanded
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24*60*60*1000 is 86,400,000 ms, one day; a screen recreated with track info
                // showing or being fetched passes 0 instead.
                loadPlaylist(!showingTrackInfo && !wasChangingConfiguration ? 24*60*60*1000 : 0);
            }
            else
            {
                // create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and this class name as id, and the adapter is created
                // straight away.
                builder.title = "Audio365074/" + "playlist_831901_710560_365074";
                builder =
                     builder.addTracks(this,
                               R.array.Audio365074_track_files,
                               R.array.Audio365074_track_titles,
                               R.array.Audio365074_track_descriptions,
                               R.array.Audio365074_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // create the adapter (it requires the playlist)
                refreshList();
            }
        }
        else
        {
            // if the activity is being built, set whether we have an expandable playlist
            if (savedInstanceState == null)
            {
                // Only on a fresh start; a restored state already carried PlaylistIsExpandable and
                // NeedRefreshAction, so the refresh menu item depends on the same expandable test.
                refreshNeeded = playlistExpandable =
                     Playlist.isExpandable(this,
                         R.array.Audio365074_track_types,
                         R.array.Audio365074_track_files);
            }

            // if we're expanding, show the refresh animation
            if (Audio365074_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // the volume controls will modify the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the content ad layout
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // apply theme
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // set up the content ad layout
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // use the primary color for the media controls background
        if (primaryColor != -1)
        {
            // A primary color of -1 keeps the controls background as it was; the accent color
            // reaches applyTheme either way, where -1 falls back to the toolbar theme.
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(accentColor);
    }

    // remember that the instance is being retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // Dialog 2 shows the collected track info; its view is kept in trackInfoView so
        // onPrepareDialog can fill it each time it is shown, and both listeners clear
        // showingTrackInfo so a closed dialog is not restored after recreation.
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                    .a(R.string.track_info_dialog_title)
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                android.support.v7.app.AlertDialog dialog = builder.a();
                return dialog;
            }
        case 3:
            {
                // "getting track info"
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the item and
                // removes dialog 3 so it is built fresh next time; with no task running the cancel
                // only closes it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask == null)
                            return;
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Every field below follows one pattern: a non-empty value shows its heading, line and
            // text, anything else hides all three; only the title falls back to the no-title
            // string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // == regular title
                    String text = this.getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    tv.setText(text);
                }

                // == artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // == album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // == year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // == ShoutCAST
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // == description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is posted so it is applied after the dialog has
                        // been laid out, restoring the position from before recreation.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView scroll = scrollView;
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup. Live streams query their status page unless the URI
            // equals lastHtml; asset files use AssetInfoTask and other files UrlInfoTask. Each
            // path ends by removing dialog 3 and showing dialog 2.
            final AudioItem song = trackInfoItem;
            if (song != null)
            {
                if (song.type.isLiveStream())
                {
                    if (isNewTrackHtml(song.uri))
                    {
                        trackInfoItem = song;
                        final ShoutcastInfoTask.Listener postListener =
                                new ShoutcastInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 result)
                                    {
                                        TrackInfo2 info = result != null ?
                                                result : TrackInfo2.empty();
                                        // A stream with no status page is recorded, so it is not asked again.
                                        if (info == TrackInfo2.empty()) lastHtml = song.uri;
                                        showTrackInfo(song, info);
                                    }
                                };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(postListener);
                        pendingTask = task;
                        task.execute(new String[]{song.uri});
                    }
                    else
                    {
                        // A stream already recorded as having no status page skips the request and
                        // shows just the item's title and description.
                        showTrackInfo(song, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = song;

                    final TrackInfoTask.Listener postListener =
                        new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year)
                            {
                                // A file lookup gives the file's tags, which fill the dialog.
                                pendingTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // An empty tag title falls back to the item's title; the listener
                                // calls length() on it, so the task must not pass null.
                                trackInfoTitle = title.length() > 0 ? title : song.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = song.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                    if (song.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(postListener);
                        pendingTask = task;
                        try
                        {
                            String uri = song.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, prefixes the asset path: folder
                            // music with uri a.mp3 opens music/a.mp3.
                            String filename = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends the lookup: the empty
                            // result is posted so dialog 3 gives way to dialog 2 with the item's
                            // own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                final AudioItem s = song;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        TrackInfo2 info = TrackInfo2.empty();
                                        showTrackInfo(s, info);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(postListener);
                        pendingTask = task;
                        task.execute(new String[]{song.uri});
                    }
                }
            }
            else
            {
                // With no item, as after a restore that saved none, dialog 3 is removed in a
                // posted runnable that runs after onPrepareDialog returns.
                if (handler != null)
                {
                    // since we can't get the current track, remove the dialog
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // whether the url differs from the last page downloaded for metadata
    private boolean isNewTrackHtml(String url)
    {
        // A null URI never counts as new.
        return url != null && !url.equals(lastHtml);
    }

    /**
     * May be called from a task listener; pendingTask and trackInfoItem are cleared at once, while
     * the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(AudioItem song, TrackInfo2 info)
    {
        // done with the task, so release the instance
        pendingTask = null;
        trackInfoItem = null;

        // post the dialog changes to the handler's thread
        if (handler != null)
        {
            final TrackInfo2 i = info;
            final AudioItem s = song;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // SHOUTcast
                    String shoutcast = null;
                    // Real stream info appends its now-playing song to the item title after two
                    // line separators, so title T and song S show T, a blank line, then S, and
                    // builds five status lines: online or offline, current and unique listeners,
                    // peak, max and bitrate.
                    if (i != null && i != TrackInfo2.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // append the "now playing" text to the title
                        String title = i.getSongTitle().length() > 0 ?
                                s.title + newLine + newLine + i.getSongTitle() : s.title;
                        trackInfoTitle = title;

                        shoutcast = getString(i.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners,
                                i.currentListeners, i.uniqueListeners)  + newLine +
                        getString(R.string.metadata_peak_listeners, i.peakListeners)  + newLine +
                        getString(R.string.metadata_max_listeners, i.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, i.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = s.title;
                        shoutcast = "";
                    }
                    // ShoutCAST-specific metadata
                    trackInfoShoutcast = shoutcast;

                    // Tag fields are cleared so values left by an earlier file lookup do not show
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // description
                    trackInfoDescription = s.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(s.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // showShare decides whether the share action stays; refreshNeeded keeps the refresh item
        // only for expandable playlists and lets a pending animation start now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // only show share button if enabled
        if (showShare)
        {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null)
            {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null)
                {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // show shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            // Any mode other than SEQUENTIAL checks the on entry; the submenus are re-checked each
            // time the menu is prepared, so changes made through the indicator buttons show up.
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                // check the current value
                boolean isShuffleMode = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;

                // get the item to check based on the
                // current shuffle mode
                int itemId = isShuffleMode ?
                        R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                item = sub.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        // show Repeat Mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                // check the current value
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // get the item to check based on the
                // current repeat mode
                int itemId;
                // Maps ONE_TRACK to the single entry and ALL_TRACKS to the all entry; OFF and any
                // unknown value check the off entry.
                switch (repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                item = sub.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean processed = false;
        switch (item.getItemId())
        {
            // share
            case R.id.share:
            {
                // share the current track which can be either a track that's playing,
                // or a track selected in the playlist
                String shareMessage = "";

                // is there an audio service playing?
                if (audioService != null && audioService.isPrepared())
                {
                    // use "now playing text" as a track description
                    String description = audioService.getNowPlayingText();

                    // With a prepared service the now-playing text is shared, unless it is empty
                    // or the no-track string, plus the URI for remote items; a prepared service is
                    // used even if it plays another playlist.
                    if (description != null && description.length() > 0 &&
                        !description.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, description);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                }
                // nothing playing; get description from playlist
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }

                // if no message is built, just use source name as description
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                processed = true;
                break;
            }
        case R.id.goto_current_track:
            {
                // Without a current track the user gets a toast instead of a scroll.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        // The list position is saved first because refreshList, run when the expanded playlist
        // arrives, scrolls back to the stored row.
        case R.id.refresh:
            {
                // save the list position and expand the playlist again
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
        case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                processed = true;
                break;
            }
        // shuffle mode off
        case R.id.shuffle_mode_off:
            {
                // The shuffle entries leave processed false, so the superclass also sees the item
                // and its result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        // shuffle mode on
        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        // off repeat mode
        case R.id.repeat_mode_off:
            {
                // The repeat entries need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
        // single-track repeat mode
        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
        // multiple-track repeat mode
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
        }
        if (!processed)
        {
            return !super.onOptionsItemSelected(item) ? false : true;
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                    String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        // Codes 1 to 3 continue with setAsSound only when the first result is granted; an empty
        // result array counts as denied. The pending pair is cleared afterwards for every code.
        case 1:
            // ringtone
            if (grantResults.length > 0 && grantResults[0] ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // notification sound
            if (grantResults.length > 0 && grantResults[0] ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // alarm sound
            if (grantResults.length > 0 && grantResults[0] ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    // request user to allow changing system settings,
    // which is necessary in Android Marshmallow or later
    private void requestWriteSettings(int requestCode, final int index)
    {
        // The pair is stored before the confirmation, then the system write-settings screen opens
        // with request code 50 so onActivityResult can resume the flow when the user returns.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // bring up a confirmation dialog with the option to open the write settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      // The package URI opens that screen on this app's own entry.
                                      intent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                                      startActivityForResult(intent, 50);
                                      break;
                                  default:
                                      pendingRequestCode = -1;
                                      pendingIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingIndex = -1;
                              }
                          });
    }

    // called when returning from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; canWriteSettings is checked again instead, and with the
        // permission granted and a pending pair still set the flow moves on to storage permission.
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if (pendingRequestCode != -1 && pendingIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) keeps AsyncTask from delivering the lookup's result to a destroyed screen.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // reload or expand an expandable playlist depending on its stored status
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status expands again, SAVED
        // reloads a file up to one day old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio365074_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(24*60*60*1000);
            }
        }
    }

    // load a playlist
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // tell the playlist manager to load
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.action.LOAD", null,
                        this,
                        Audio365074_PlaylistManager.class);
        // The manager answers through the playlist receiver with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which triggers expansion.
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", "Audio365074_" + "playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and current track are saved on every pause so a later reload can
        // restore them.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones onCreate reads; trackInfoItem is saved only while a
        // lookup is running, and its presence marks the restore as a configuration change.
        super.onSaveInstanceState(outState);

        // save the item for which we're getting current track info
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // save the track info page we last downloaded
        outState.putString("LastBad7Html", lastHtml);

        // whether we're showing the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if we are currently showing the track info view, get the scroll position
        // so we can reset it when returning from a configuration change
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is captured only while the dialog shows; otherwise no offset
                // is written and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // whether progress needs to be started for refresh action
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // whether a Refresh action is needed
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting covers the gap until onServiceConnected sets serviceBound, so a
            // second onStart or playTrack in between does not start another bind from here.
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound)
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);

        // set up broadcast receivers and filters
        if (audioReceiver == null)
        {
            // Receivers go to the local broadcast manager, so only broadcasts sent within this app
            // reach them; each is created once here and dropped in onStop, so every start
            // registers fresh instances.
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Controls are refreshed now from whatever state is known and again when the service
        // connects.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio365074_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // if a cache sync task is pending, cancel it
        if (cacheSyncTask != null)
        {
            // Cancelling stops the sync loop at its next item check and skips its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from audio service
        if (serviceBound)
        {
            // serviceStarting is reset with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // kill broadcast receivers and filters
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // drop the title field reference
        titleView = null;

        // drop the seekbar reference
        seekBar = null;

        // Clearing the animation also clears progressPending, so a menu built after a restart does
        // not start it by itself.
        stopRefreshAnimation();

    }

    //endregion Activity Overrides
}
