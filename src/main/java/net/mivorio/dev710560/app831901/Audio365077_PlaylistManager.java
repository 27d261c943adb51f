/*
 * Loads, expands and saves one playlist on a background worker thread and reports each outcome
 * through app-local broadcasts. onHandleIntent handles one request at a time. A successful load or
 * expansion is stored in the static currentPlaylist, which later expand and save requests read.
 * Every status change goes through setStatus, which keeps it in a field and also writes it to
 * shared preferences, so the static helpers such as getStatus and isLoadingOrExpanding can read it
 * from any context. Cancel requests are caught in onStartCommand on the main thread, because the
 * worker would reach them only after the current job; there they flag this service and the active
 * loader or expander.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365077_PlaylistManager extends IntentService {

    /**
     * Besides building the action and broadcast names, this prefix without its trailing dot names
     * the shared preferences file that setStatus writes and getStatus reads.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev710560.app831901.Audio365077.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev710560.app831901.PlaylistManager.";

    /**
     * Actions and broadcasts are private; outside code can get their common prefix only through
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras are public so that receivers of the broadcasts can read the filename, status and
     * playlist id they carry.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // This is the playlist we most recently successfully loaded or expanded
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for this service instance once a cancel arrives.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError copies this value into its broadcast, so each failure path calls setStatus
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Note that the loader and expander are not synchronized and are also accessed
    // outside the call to onHandleIntent, from onStartCommand and onDestroy
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio365077_PlaylistManager() {
        super("Audio365077_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every result is reported through this
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio365077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, which tests maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load attempts to locate and open a playlist file named according to the extra
            // parameter EXTRA_FILENAME, if it exists and verifies it loads it into memory,
            // creating an in-memory representation of the playlist
            if (ACTION_LOAD.equals(action)) {

                // Persisted first, so isLoadingOrExpanding returns true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist newPlaylist = null;

                if (filename != null && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals throws away a loaded playlist, leaving
                    // currentPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, just before the
                        // broadcast goes out.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    return;

                }

                else {
                    // The status sent here says why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader failed or was cancelled
                    // without throwing, because loadPlaylist sets no status in that case.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;

                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
                // source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    Playlist newPlaylist = null;
                    // The four array ids default to 0, and Resources.getStringArray throws for an
                    // unknown id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If saving was requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started skips building the expander
                    // and reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }

                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {
                                final String[] expanderFiles = resources.getStringArray(filesResId);
                                final String[] expanderTitles = resources.getStringArray(titlesResId);
                                final String[] expanderDescriptions = resources.
                                        getStringArray(descriptionsResId);
                                final String[] expanderTrackTypes = resources.
                                        getStringArray(trackTypesResId);

                                // Transfer the track lists
                                expander.files = sourcePlaylist.files;
                                expander.titles = sourcePlaylist.titles;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.trackTypes = sourcePlaylist.trackTypes;

                                // addTracks gets the four resource arrays after the source lists
                                // copied above, and build produces the new playlist.
                                newPlaylist = expander.addTracks(
                                        expanderFiles,
                                        expanderTitles,
                                        expanderDescriptions,
                                        expanderTrackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that onStartCommand sent while addTracks or build was
                    // running; any result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist as it was before expansion,
                        // before the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers first see that
                        // broadcast, then PLAYLIST_SAVED or an ERROR_SAVING error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFilename);
                        }

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing has been loaded or set to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a job is still running. The intent is still passed to super, and onHandleIntent ignores
        // it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                // The loader is cancelled by setting its state field directly.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the saver that savePlaylist created, so it is left running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception, and sets a status for
     * every case except a failure or cancel without an exception. The time is taken before load,
     * so the age counts from when the load started.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loadFailed = loader.isCancelled() || loader.hasFailed();
                if (!loadFailed) {
                    final long fileAge = currentTime - loader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 25 hours old, fileAge is
                    // 90000000, which is greater than maxAge, so the result is STALE. A timestamp
                    // in the future gives a negative age and is also stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any ContextWrapper, even after
     * this service has stopped. It returns UNKNOWN when nothing is stored, and the stored name
     * must match a PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the write to preferences, so a broadcastError that follows reads
        // the new value.
        this.status = status;

        SharedPreferences prefs =
            getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted value, so a status left at LOADING by a silent load failure
     * keeps isLoadingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the loader field with a saver built from the playlist. A null playlist, a null or
     * empty filename, or an IOException each end in ERROR_SAVING plus an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean notSaved = true;
        if (playlist != null && filename != null && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                notSaved = false;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (notSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
