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
 * Acts as the click listener for the transport and mode buttons, and is passed to PlaylistAdapter
 * as both its row click listener and its row menu listener, so row taps arrive in onTrackClick and
 * menu building in onCreateTrackMenu.
 */
public class Audio365079 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Ids for the two managed dialogs: onContextItemSelected shows the progress dialog first,
     * onPrepareDialog starts the lookup for it, and the lookup's result removes it and shows the
     * track info dialog in its place.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_INFO_GROUP = 6;
    /**
     * In every entry added to the row context menu, the group id picks the action and the item id
     * holds the row position, which onContextItemSelected reads back with getItemId.
     */
    private static final int DOWNLOAD_OFFLINE_GROUP = 11;
    private static final int DOWNLOAD_QUEUE_GROUP = 12;
    private static final int DOWNLOAD_CANCEL_GROUP = 13;
    private static final int RESTART_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int DELETE_OFFLINE_GROUP = 19;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set from Playlist.isExpandable in onCreate and kept across recreation in the saved state; it
     * decides whether onRestart reloads or expands the list and whether onStop asks the manager to
     * save it.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot request to start track 0 once both the service and the playlist exist;
     * onServiceConnected and refreshPlaylistAdapter consume it and then clear it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;  // True while the state is retained for a configuration change
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved in the instance state so the request survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for a playlist
     * that can be expanded.
     */
    private boolean refreshEnabled;
    boolean showingTrackInfo;  // True if we're showing the track info dialog
    int trackInfoScrollY;  // Saved vertical scroll position of track info dialog info text
    String trackInfoTitle;  // Current track info for the track info dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is still running, or waiting to start in onPrepareDialog; it is
     * parceled into the saved state so a recreated screen can start the lookup again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null once its result is delivered.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the uri of the last stream whose lookup returned no data, and is saved and restored
     * with the instance state; volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * Passed to SourceNames.getName to build the share text when the item's own share text comes
     * out empty.
     */
    int shareFallbackId = -1;
    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    private CacheStatus cacheCallback;
    private int toolbarColor;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled in onServiceConnected and cleared in onDestroy; it is not cleared when the service
     * disconnects, so code tests it for null rather than trusting serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Together with pendingTrackPosition, records which sound type and row a permission request
     * belongs to while the request waits on a dialog, the settings screen or the system prompt; -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private int accentColor = -536870913;
    private int controlColor = -536870913;
    /**
     * serviceBound marks a live connection and serviceBinding marks a bind request already sent;
     * onStart checks both so it does not bind twice, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean titleVisible = false;
    private final Handler uiHandler = new Handler();
    private String statusText;
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a service and a playlist uses
     * it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service binds: it stores the service, brings the controls up to date,
     * then settles which playlist object the screen and the service share before any auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
            IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title first, so the controls reflect the service
            // even when no playlist has been loaded yet.
            refreshPlaybackUi();
            // When the service is paused on this screen's playlist, the current time label starts
            // blinking, matching what the Paused broadcast does.
            if ((audioService != null) && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist and
                // starts from the beginning with auto-resume off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service already holds the same list, the screen adopts the
                    // service's instance, so the current index and player state the service moves
                    // are the ones the adapter draws.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so a track already playing or paused in this list is not
                    // interrupted; the request is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are read from the stored preferences, as the service's modes may have
            // been changed from another screen.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
            IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // The current cache file name is set before this screen's own cache file is preloaded.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preload("Audio365079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The cache callback is dropped together with the binding, as it belongs to the
            // connection that ended.
            cacheCallback = null;
        }
    };
    /**
     * Each run shows or hides the current time label and flips titleVisible, so repeated runs make
     * it blink; resetTitleBlink stops it and leaves the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Ticks the seek bar and current time once a second while the service plays; a position of -1
     * shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService == null) ||
                (seekBar == null)) return;
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            // The chain reposts itself only while the service reports playing, so it stops by
            // itself after a pause or stop; refreshPlaybackUi starts it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the uri for
     * a remote item, and wraps the result in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
                // with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // A remote item also gets its uri after a space, for example "Song (A) " followed
                // by the item's uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemText = title;
            }
            else
            {
                // Without a title the uri alone is used; when the uri is empty too, itemText stays
                // "" and the formatted string gets an empty argument.
                String sourceName = item.uri;
                if ((sourceName != null) && (sourceName.length() > 0))
                    itemText = item.uri;
            }
        }
        // Even when itemText is empty the result is the formatted resource string, never "". The
        // callers' text.length() == 0 fallback only triggers if that resource itself formats to
        // nothing.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound; the code
     * and row are stored first so that the dialog callbacks and onRequestPermissionsResult can
     * finish the request later.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the user has already refused once, a rationale dialog explains the need before
            // asking again; otherwise the system prompt is shown straight away with the same
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:  // Ask again
                                // Asking again reuses the stored code, and
                                // onRequestPermissionsResult then calls setTrackAsRingtone with
                                // the stored row.
                                ActivityCompat.requestPermissions(Audio365079.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else // Already have permission
        {
            // With storage permission granted the sound is set at once, then the pending request
            // is cleared, as no callback will follow.
            switch (requestCode)
            {
                case 1:  // Ringtone
                    setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:  // Notification sound
                    setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:  // Alarm sound
                    setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.action.LOAD",
            null, this, Audio365079_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME",
            "Audio365079_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener is handed to the builder chain twice, and its own switch on the
     * button code decides between asking again and cancelling; dismissing the dialog goes to
     * cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.b(message).a(listener).b(listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.a();
        dialog.show();
    }

    /**
     * Fills the track info fields for a stream: without metadata only the item's title and
     * description are kept; with metadata a status block of online state, listeners, peak, maximum
     * and bitrate goes into trackInfoShoutcast.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // The no-data case is detected by reference to the shared TrackInfo2.empty() value as well
        // as by null.
        if ((info == null) || (info == TrackInfo2.empty()))
        {
            // No stream metadata available
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            String extraInfoTitle = info.getSongTitle();
            // Example: item title "Radio" with song title "News" gives "Radio", two line
            // separators, then "News"; an empty song title leaves just "Radio".
            if (extraInfoTitle.length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = getString((info.status != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
            // Artist, album and year stay empty for streams, so onPrepareDialog hides those three
            // rows.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Clears the running task and pending item at once, then does the dialog work through the main
     * thread's handler, so it can be called from a task listener.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one on the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    showTrackInfo(item, info);
                    // The scroll position is reset so a new result starts at the top of the info
                    // text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle keeps the current drawable and only tints it with the accent colour; sequential and
     * any other mode restore the normal icon tinted with the control colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on, then updates the indicator, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE))
            {
                // The service's list is shuffled only when its order differs from the local list
                // just shuffled; when both fields hold the same object, the order matches and the
                // list is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null)
        {
            // Stored under PLAYLIST_MODE in the shared preferences file, where getShuffleMode
            // reads it back; commit writes synchronously.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        // Options menu callers pass null, so only the shuffle button shows a toast.
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Repeat-one swaps in its own drawable; all-tracks tints the repeat icon with the accent
     * colour and off tints it with the control colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator and stores the
     * mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * The pause button shows only while the service plays this screen's playlist; in any other
     * case the play button shows, so playback of another list still offers play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean service = isPlaying && isPlaylistActive();
        // The buttons are looked up lazily, as the fields may still be null when this runs before
        // onCreate has found them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (service)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (service)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when a URI is present and differs from the last recorded error, the last stream whose
     * status page told nothing.
     */
    private boolean isNewErrorHtml(String error)
    {
        boolean newError = ((error != null) &&
            !error.equals(lastErrorHtml));
        return newError;
    }

    /**
     * Opens the system screen that grants write-settings access, using request code 50;
     * onActivityResult retries the stored request when access was granted and clears it otherwise.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:  // Open Settings app
                        Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this application directly
                        // instead of the full list.
                        openSettingsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app831901"));
                        startActivityForResult(openSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, and the Toast is created only on first use.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied, and the toolbar theme's primary text colour is used;
     * accentColor tints play, pause, prev, next, the title and both time labels, while
     * controlColor, the theme's secondary colour, tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the colour is -1 and the theme gives no toolbar theme, accentColor keeps its
            // earlier value.
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
            accentColor = color;
        controlColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The secondary colour is derived from the theme together with the accent colour, so
            // the indicators stay a muted shade of the accent.
            toolbarTheme = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
            controlColor = toolbarTheme;
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Checks run in order — external storage mounted, playlist present, row valid, not a live
     * stream, and a phone radio for ringtones — each failure showing a long toast; only when all
     * pass is SetRingtoneService started, and its result returns to SetRingtoneReceiver.
     */
    private void setTrackAsRingtone(int position, int ringtoneType)
    {
        // Check if external storage is available for read and write
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // The phone radio check applies only to the ringtone type, so notification and
                // alarm sounds can still be set on a device without one.
                if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM", item);
                // The playlist's folder goes with the item so the service can find the file under
                // it.
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the label lazily and skips quietly when the layout has no such view.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the row as current, hands the whole playlist to the service and starts the track by
     * index through a play intent; nothing happens without a bound service or when the adapter has
     * no item at that row.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(itemIndex);
        if ((item != null) &&
            (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title with the
            // service's now-playing text.
            trackTitleView = null;
            // When the service is not yet bound, the same intent is used to bind it, and
            // onServiceConnected then refreshes the screen.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getAnalyticsEvent()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The text is kept in statusText as well, because refreshPlaybackUi and the broadcast handlers
     * compare it with the no_track string, and it is saved in the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Sets the manager's current playlist to an empty one carrying this screen's title, modes and
     * id, then asks the manager to fill it from the four resource arrays and save it; the answer
     * comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio365079_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio365079/playlist_831901_710560_365079";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio365079_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio365079_track_files);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio365079_track_titles);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio365079_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio365079_track_types);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME",
            "Audio365079_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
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
        // The activity is passed for all three adapter callbacks; later calls only swap the
        // playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio365079));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The list scrolls back to the first fully visible row stored by savePlaybackState, or
            // to 0 when none is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // The same auto-play rule as onServiceConnected applies, so whichever of the two sees both
        // service and playlist first plays the track.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request it returns early, leaving playback as it is.
                if (!autoPlayPending)
                    return;
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; list position and current track are kept
     * separately in the activity's own preferences, from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app831901.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; Enum.valueOf throws on a stored
     * name that is not a constant, and the playlist and service are asked only when no preferences
     * object exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the player state
     * name and current track index when a playlist exists, for refreshPlaylistAdapter to restore.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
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

    /**
     * True only when the service is bound, a playlist exists and the service holds the same list;
     * buttons, seeking and broadcasts depend on this test.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so only newer versions need the
     * check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony service counts as having a radio; only a phone type of NONE reports no
     * radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, the request is stored in refreshSpinning and onCreateOptionsMenu
     * replays it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;  // Start once the menu item exists
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.a(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Two paths: when this screen's playlist is active, the seek bar, times and title follow the
     * service; otherwise everything resets to zero and the no_track title.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if ((audioService != null) && isPlaylistActive())
        {
            seekBar.setEnabled(true);
            // Until the service is prepared, the duration is not known, so the bar only resets to
            // 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when it was never set or shows no_track, so an error
                // or status text set by a broadcast is not overwritten.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                // A duration of -1 shows as "0:00".
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);
            // The listener is set again on each active refresh; user drags seek the service only
            // while the playlist is still active, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // The inactive path also stops any blinking and redraws the rows so no row stays marked as
        // playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then starts the save;
     * the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.action.SAVE",
            null, this, Audio365079_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME",
            "Audio365079_playlist.json");
        Audio365079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetTitleBlink()
    {
        // Without the time label nothing is stopped, as the blinker only affects that view.
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;
        // A service without a playlist just receives the new one; otherwise the new list's current
        // index is set to the service's current item before handing it over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // Index matching runs only when the service's list differs from the old local list and
            // is the same list as the new one; in any other case the new list keeps its own index.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                int serviceItemIndex = servicePlaylist.getCurrentIndex();
                // When the service's index is -1, or its entry is not the service's current item,
                // the current item is searched for in the new list, first by item and then by uri.
                if ((serviceItemIndex == -1) ||
                    !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        serviceItemIndex = newPlaylist.indexOf(item);
                        if (serviceItemIndex == -1)
                            serviceItemIndex = newPlaylist.indexOfUri(item.uri);
                    }
                    else
                        serviceItemIndex = -1;
                }
                // An index of -1 from a failed search is only applied when isValidIndex accepts
                // it, so the new list keeps its own current index otherwise.
                if (newPlaylist.isValidIndex(serviceItemIndex))
                    newPlaylist.setCurrentIndex(serviceItemIndex);
            }
            // The new list takes the service's player state whenever the service has a playlist,
            // so rows drawn from it show the right state.
            newPlaylist.playerState = audioService.getState();
        }
        // The service always ends with the new list and a start position of 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio365079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // One static checker is shared by all instances of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored, so a tap that no longer maps to a row does nothing.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Titles the menu with the item's title and adds a track info entry when the row holds an
     * item, then adds each sound-setting and share entry only when its flag allows it; the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed && hasCellularRadio())
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 matches the settings screen started by requestWriteSettingsPermission; on
            // success the request continues to the storage permission step with the stored code
            // and row.
            case 50:  // Returned from the write settings screen
                if (canWriteSettings())
                {
                    // Try again
                    if ((pendingRequestCode != -1) && (pendingTrackPosition != -1))
                        setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches by view id: play and pause go to the service, prev and next go to the service
        // only when its playlist is this one, and the two indicators cycle the modes.
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over this screen's playlist each time and starts at its current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // With the playlist active the service moves to the previous track; otherwise only the
            // local current index moves back and the rows are redrawn, without starting playback.
            if (isPlaylistActive())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes, each toggle showing a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, and -1 marks entries that belong to other menus,
        // which go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent;
        switch (item.getGroupId())
        {
            case RINGTONE_GROUP:
                // Each sound type first needs write-settings access and then storage permission;
                // codes 1, 2 and 3 follow the item through both steps.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setTrackAsSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case NOTIFICATION_GROUP:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setTrackAsSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case ALARM_GROUP:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setTrackAsSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            case SHARE_GROUP:
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildShareText(audioItem);
                            // The share text is built from the item, with the fallback source name
                            // used only when it comes out empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, SourceNames.getName(this, shareFallbackId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case DOWNLOAD_OFFLINE_GROUP:
                if (playlist != null)
                {
                    // Offline download works only for downloadable items that are not live
                    // streams.
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) &&
                        downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents with equal intents and the same code are merged and the
                        // extras would be shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String displayName = downloadItem.title;
                        // The play intent carries the row, player type, playlist id, manager
                        // action prefix, optional title and a PendingIntent for reloading the
                        // playlist file, so the service can start the track after the download.
                        Intent playerIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", currentPlaylist.id);
                        playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_MANAGER_PREFIX", Audio365079_PlaylistManager.getActionPrefix());
                        if ((displayName != null) && !displayName.isEmpty())
                            playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.TITLE", displayName);
                        Intent loadIntent = Audio365079_PlaylistManager.createLoadIntent(this, "Audio365079_playlist.json");
                        playerIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (playIntent != null)
                        {
                            // When bound, the cache service downloads directly; otherwise a
                            // DOWNLOAD intent with autoplay set to true starts it.
                            if (audioCacheService != null)
                                audioCacheService.download(downloadItem.uri, false, true, playIntent);
                            else
                            {
                                intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // The entry counts as handled even when nothing was started, so the superclass
                // never sees it.
                return true;

            case DOWNLOAD_QUEUE_GROUP:
                if (playlist != null)
                {
                    AudioItem queueItem = playlist.getItem(position);
                    if ((queueItem != null) &&
                        queueItem.isDownloadable() &&
                        !queueItem.type.isLiveStream())
                    {
                        // Queued downloads take the same path without autoplay: a direct call when
                        // bound, or a DOWNLOAD intent with autoplay set to false.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(queueItem.uri);
                        else
                        {
                            intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", queueItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case DOWNLOAD_CANCEL_GROUP:
                // Cancelling needs a bound cache service; without one the entry is consumed
                // silently.
                if ((playlist != null) &&
                    (audioCacheService != null))
                {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;

            case DELETE_OFFLINE_GROUP:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        // Deleting uses the bound service when present, else a DELETE intent.
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(deleteItem.uri);
                        else
                        {
                            intent = new Intent("net.mivorio.dev710560.app831901.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Restart and play both start the row from the top through playTrack.
            case RESTART_GROUP:
            case PLAY_GROUP:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_GROUP:
                // Pause acts only when the service holds this playlist and the row is its current
                // track, so pausing another row does nothing.
                if ((audioService != null) && (playlist != null))
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            case STOP_GROUP:
                // Stop follows the same rule as pause: only the current row of the active playlist
                // stops.
                if ((audioService != null) && (playlist != null))
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            // On the current row of the active playlist the service seeks to 0 and the stored
            // progress is reset; on any other row only the stored progress in the cache service is
            // reset, which needs a bound cache service.
            case RESET_POSITION_GROUP:
            {
                boolean changed = false;
                if ((audioService != null) && (playlist != null))
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when a reset happened, so the progress shown in them
                    // updates.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case AUDIO_INFO_GROUP:
                if (playlist == null) return true;
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null)
                {
                    infoItem.type.isLiveStream();
                    // Only the item is stored here; showing the progress dialog calls
                    // onPrepareDialog, which starts the lookup.
                    pendingInfoItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The toolbar title is set right after the superclass finishes its own setup.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365079_activity_title);

        // The controls stub is inflated before the view lookups that follow; a null result hides
        // the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setOnClickListener(this);

        // The recycler view has no null check, so the layout must contain it; the layout manager
        // is kept in a field for scrolling and saving the list position.
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoShowing = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled pending item means a lookup was running when the state was saved, and it
            // also forces a fresh playlist load below.
            trackInfoShowing = (pendingInfoItem != null);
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
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent presetIntent = getIntent();
        if (presetIntent != null)
        {
            // The fromNotification extra is read but its value is not kept.
            autoPlayTrack = presetIntent.getIntExtra("AutoPlayTrack",
                -1);
            presetIntent.getBooleanExtra("fromNotification",
                false);
        }

        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, with a maximum age of 0 when an info dialog was involved and 86,400,000 ms (24 ×
        // 60 × 60 × 1000, one day) otherwise; a fixed playlist is built directly from the four
        // resource arrays.
        if (!Audio365079_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365079_track_types, R.array.Audio365079_track_files);
            if (playlistExpandable)
            {
                refreshEnabled = true;
                schedulePlaylistLoad((showingTrackInfo || trackInfoShowing) ? 0 :
                    24 * (60 * (60 * 1000)));
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio365079/playlist_831901_710560_365079";
                builder = builder.addTracks(this, R.array.Audio365079_track_files, R.array.Audio365079_track_titles, R.array.Audio365079_track_descriptions, R.array.Audio365079_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, its pending broadcast will deliver the list; a fresh
            // start only recomputes the expandable flag, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365079_track_types, R.array.Audio365079_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio365079_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colours start from the theme; onToolbarSwatchReady applies them again once the real
        // toolbar colour is known.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:  // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                    null);
                AlertDialog.Builder trackInfoBuilder =
                    new AlertDialog.Builder(this)
                        .a(R.string.track_info_dialog_title).a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                int i)
                            {
                                // Both the button and a cancel clear showingTrackInfo, so the
                                // dialog is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return trackInfoBuilder.a();

            case DIALOG_GETTING_TRACK_INFO_ID:  // Getting track info
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops a running lookup and removes the dialog; when no task
                        // exists yet, the dialog is only cancelled.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return gettingInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown on the action bar with its icon when sharing is shown, and
        // removed from the menu otherwise.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists; a stored spin request is
        // replayed now that the item exists.
        if (refreshEnabled)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled and the service reference dropped, so no later callback
        // acts on a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId())
        {
            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                // Share text comes from the service's now-playing text plus a remote uri when the
                // service is prepared, otherwise from the local current item, and finally from the
                // fallback source name.
                String text = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song title.
                    if ((currentTrack != null) && (currentTrack.length() > 0) &&
                        !currentTrack.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, currentTrack);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, SourceNames.getName(this, shareFallbackId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current row, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        // Items this method did not mark as handled go to the superclass.
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here stores the list position and current track that refreshPlaylistAdapter
        // restores later.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each optional row shows its heading, divider line and text only
        // when its field is non-empty; for the progress dialog, the lookup starts here.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:  // Track info
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;
                TextView fieldView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title string.
                if (fieldView != null)
                    fieldView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                fieldView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (fieldView != null)
                    {
                        fieldView.setText(trackInfoArtist);
                        fieldView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (fieldView != null)
                        fieldView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                fieldView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (fieldView != null)
                    {
                        fieldView.setText(trackInfoAlbum);
                        fieldView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (fieldView != null)
                        fieldView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                fieldView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (fieldView != null)
                    {
                        fieldView.setText(trackInfoYear);
                        fieldView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (fieldView != null)
                        fieldView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                fieldView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (fieldView != null)
                    {
                        fieldView.setText(trackInfoShoutcast);
                        fieldView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (fieldView != null)
                        fieldView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                fieldView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (fieldView != null)
                    {
                        fieldView.setText(trackInfoDescription);
                        fieldView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after layout, when the
                        // text has a height to scroll in.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (fieldView != null)
                        fieldView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:  // Getting track info
                if (pendingInfoItem != null)
                {
                    final AudioItem item = pendingInfoItem;
                    // Streams are queried only when their uri differs from the last one that
                    // returned nothing; a repeat goes straight to an empty info dialog.
                    if (item.type.isLiveStream())
                    {
                        if (isNewErrorHtml(item.uri))
                        {
                            pendingInfoItem = item;
                            ShoutcastInfoTask.Listener shoutcastInfoListener =
                                new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    // A stream whose status page told nothing is recorded, so it is not
                                    // asked again at every lookup.
                                    if ((info == null) || (info == TrackInfo2.empty()))
                                        lastErrorHtml = item.uri;
                                    showTrackInfoDialog(item, info);
                                }
                            };
                            infoTask = new ShoutcastInfoTask(shoutcastInfoListener);
                            ((ShoutcastInfoTask)infoTask).execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingInfoItem = item;
                        TrackInfoTask.Listener audioInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year)
                            {
                                // A file lookup gives the file's tags, which fill the dialog.
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                // An empty tag title falls back to the item's title; description
                                // comes from the item, as the tags do not carry one.
                                trackInfoTitle = title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        };
                        // Asset paths join the playlist folder and the uri, for example folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3"; without a folder the uri
                        // is used alone.
                        if (item.isAsset())
                        {
                            infoTask = new AssetInfoTask(audioInfoListener);
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + uri : uri;
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                ((AssetInfoTask)infoTask).execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup is dropped and the
                                // info dialog opens with whatever the info fields already hold.
                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither streams nor assets are read through their
                            // uri.
                            infoTask = new UrlInfoTask(audioInfoListener);
                            ((UrlInfoTask)infoTask).execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, such as after recreation when the lookup had already
                    // finished, the info dialog opens with the stored fields.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode, then the one for the
        // stored repeat mode, defaulting to repeat off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match setTrackAsSoundWithPermission and act only when the first result is
        // granted; any other code goes to the superclass.
        switch (requestCode)
        {
            case 1:  // Ringtone
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:  // Notification
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:  // Alarm
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale row.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, an EXPANDED status expands the list again, and a SAVED
        // status reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio365079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                schedulePlaylistLoad(24 * (60 * (60 * 1000)));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is parceled only while a lookup runs, and onCreate uses its presence to
        // restart the lookup.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The service is bound with its START action only when no connection exists and none is
        // being made.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev710560.app831901.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here, so it reads and keeps this screen's cache file.
        if (!cacheBound)
            bindService(new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start registers once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app831901.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The controls are refreshed at once, before the service connection arrives, so stale
        // values from a stopped screen do not stay on view.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on the way out unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio365079_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running cache sync is cancelled because the cache service is about to be unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing the views makes the next start look them up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int toolbarColor)
    {
        // A real status colour becomes the controls' background; the toolbar colour, which may be
        // -1, then drives applyToolbarColors.
        if (statusColor != -1)
        {
            this.toolbarColor = statusColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on a background thread, checking each playlist item's cache record against the cache
     * settings, the files on disk and the service's current track; its result tells onPostExecute
     * whether rows need redrawing, and the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio365079 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null))
            {
                boolean cacheOnline = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean havePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is looked up only when the service holds this playlist;
                    // otherwise a placeholder item is used for the comparison.
                    AudioItem currentItem = (havePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a newer sync started by the
                    // cache receiver stops this one early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record keeps its flag only when caching is enabled and
                                // its file exists under the cache path.
                                if (cacheItem.cached)
                                {
                                    boolean keepCache = cacheOnline && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    // Turn off Keep flag if cache is disabled or it doesn't exist
                                    if (!keepCache)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keepCache = cacheOnline && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (keepCache)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued records are put in the download
                                // queue again, but only for downloadable items that are not live
                                // streams.
                                if (queueDownloads && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!havePlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record then takes the service's live state:
                            // streaming or playing while it plays, paused while paused.
                            if (havePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No playback service: only check the cached files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean keepCache = cacheOnline && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    // Turn off Keep flag if cache is disabled or it doesn't exist
                                    if (!keepCache)
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                else
                                {
                                    boolean keepCache = cacheOnline && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (keepCache)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed)
            {
                // Refresh the playlist UI
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from playback service broadcasts; all broadcasts are ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("net.mivorio.dev710560.app831901.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app831901.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, the pause button shows already and the position resets
                        // to 0.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared the
                        // field.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped track blanks the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also starts the
                        // once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                // Rows are redrawn after every state change so the row marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("net.mivorio.dev710560.app831901.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, any other text is
                // blanked unless the title already shows no_track.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the current track changes
            }
            else if ("net.mivorio.dev710560.app831901.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                // Error messages replace the title, so they stay visible until the next title
                // update.
                if (message != null)
                    setTrackTitle(message);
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
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // A running pass is cancelled before a new one starts, so only the newest pass redraws
            // the rows; the activity is set before execute because doInBackground reads it.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio365079.this;
            cacheTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone has been set; nothing to do
            }
            else if ("net.mivorio.dev710560.app831901.SetRingtoneService.ERROR".equals(action))
            {
                // Setting the ringtone failed; nothing to do
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager, or asks it to expand when no saved file exists,
     * and stops the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Handle case of loading a previously-existing playlist
                boolean isCurrent = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ?
                    audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio365079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored shuffle and repeat modes replace those in the loaded file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; the expanded path skips this, as the
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (isCurrent)
                    {
                        // When the service was on the old list, it now gets the loaded one,
                        // starting at 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list starts the time label blinking, as after the
                    // service binds.
                    if ((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Handle case of no old playlist file being found
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handle case of a freshly expanded playlist
                boolean isCurrent = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ?
                    audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio365079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do after saving
            }
            else if ("net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // Only an expansion error needs action here: stopping the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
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
}
