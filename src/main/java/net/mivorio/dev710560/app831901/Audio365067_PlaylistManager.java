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

/**
 * Manages playlist-related operations, such as loading an XML playlist, expanding the current
 * playlist with track data taken from string-array resources, and saving a playlist to an XML file.
 * An {@link Intent} can be used to initiate these operations:
 * <ul>
 * <li>action {@link #ACTION_LOAD} - load a playlist from an XML file; required extra is
 * {@link #EXTRA_FILENAME}; broadcasts {@link #BROADCAST_ACTION_PLAYLIST_LOADED} if successful,
 * {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED} if not</li>
 * <li>action {@link #ACTION_EXPAND} - expand the current playlist; required extras are
 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
 * and {@link #EXTRA_TRACK_TYPES_RES_ID}; optional extras are {@link #EXTRA_FILENAME} and
 * {@link #EXTRA_SAVE_AFTER_EXPANDING}; broadcasts {@link #BROADCAST_ACTION_PLAYLIST_EXPANDED} if
 * successful</li>
 * <li>action {@link #ACTION_SAVE} - save the current playlist to an XML file; required extra is
 * {@link #EXTRA_FILENAME}; broadcasts {@link #BROADCAST_ACTION_PLAYLIST_SAVED} if successful</li>
 * </ul>
 * Failures and cancellations are broadcast as {@link #BROADCAST_ACTION_ERROR}.
 */
public class Audio365067_PlaylistManager extends IntentService {
    /**
     * Base for the broadcast action names, also returned by getActionPrefix so receivers can build
     * the same strings.
     */
    private static final String PREFIX_ACTION = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager.";

    /**
     * Action indicating that the current playlist should be expanded.
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager.action.EXPAND";

    /**
     * Action indicating that a playlist should be loaded from an XML file.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager.action.LOAD";

    /**
     * Action indicating that the current playlist should be saved to an XML file.
     */
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager.action.SAVE";

    /**
     * Action indicating that the current playlist expansion or loading operation should be
     * cancelled.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager.action.CANCEL";

    /**
     * Extras use a different prefix from the actions (no Audio365067 segment), so extra keys must
     * be built from this constant, not from PREFIX_ACTION.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app831901.PlaylistManager.extra.";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}, {@link #ACTION_LOAD}, and broadcast items.
     * String: the filename from which to load a playlist, or to which a playlist should be saved.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Intent extra, used with {@link #ACTION_LOAD}: The maximum age allowed for a playlist file
     * (0 or less to disable). default: 1 day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}: The resource ID for the String[] listing
     * the track files.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}: The resource ID for the String[] containing
     * the track titles for the album.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}: The resource ID for the String[]
     * specifying the track descriptions for the album.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}: The resource ID for the String[] giving
     * the track types for the album.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Intent extra, used with {@link #ACTION_EXPAND}: Whether or not to save the current
     * playlist after expanding. default: false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PREFIX = PREFIX_ACTION + "broadcast.";

    /**
     * Broadcast action: An error occurred during some operation, or the operation was cancelled.
     * Intent extras:
     * {@link Audio365067_PlaylistManager#EXTRA_STATUS Audio365067.PlaylistManager.EXTRA_STATUS},
     * {@link Audio365067_PlaylistManager#EXTRA_FILENAME Audio365067.PlaylistManager.EXTRA.FILENAME},
     * {@link Audio365067_PlaylistManager#EXTRA_PLAYLIST_ID Audio365067.PlaylistManager.EXTRA_PLAYLIST_ID}
     * .
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Broadcast action: A playlist has been expanded. Intent extras:
     * {@link Audio365067_PlaylistManager#EXTRA_PLAYLIST_ID PlaylistManager.EXTRA.PLAYLIST_ID}
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action: A playlist has been loaded from an XML file. Intent extras:
     * {@link Audio365067_PlaylistManager#EXTRA_FILENAME PlaylistManager.EXTRA.FILENAME},
     * {@link Audio365067_PlaylistManager#EXTRA_PLAYLIST_ID PlaylistManager.EXTRA.PLAYLIST_ID}
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast action: A request to load a playlist from an XML file gave no playlist.
     * Intent extras:
     * {@link Audio365067_PlaylistManager#EXTRA_FILENAME PlaylistManager.EXTRA.FILENAME},
     * {@link Audio365067_PlaylistManager#EXTRA_STATUS PlaylistManager.EXTRA_STATUS}
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: A playlist has been saved to an XML file. Intent extras:
     * {@link Audio365067_PlaylistManager#EXTRA_FILENAME PlaylistManager.EXTRA.FILENAME}
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast extra carrying the id of the playlist a result or error refers to.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast extra carrying the PlaylistStatus name in force when the broadcast was sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * SharedPreferences file where the status is persisted, so activities can query it through
     * getStoredStatus without binding to the service.
     */
    private static final String P_PREFS = "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager";

    // Preference key holding the current playlist status
    private static final String P_STATUS = "STATUS";

    /**
     * The loader or saver used by the current playlist file operation, if any.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder used by the running expand operation; kept in a field so onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether or not a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast goes through it, so none may be sent before onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written by setStatus; error broadcasts report this value, so set the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist, if any.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     *
     * @param context the context starting the service
     * @param filename the playlist file to load
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this start this service and not any other handler of the
        // action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio365067_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio365067_PlaylistManager() {
        super("Audio365067_PlaylistManager");
    }

    /**
     * @return "net.mivorio.dev710560.app831901.Audio365067.PlaylistManager."
     */
    public static String getActionPrefix() {
        return PREFIX_ACTION;
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale file; the
     * status says which case occurred.
     */
    @SuppressWarnings({ "JavaDoc", "SameParameterValue" })
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading so the age is measured against the start of the request.
                long timeStamp = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns without setting a status, so the caller sees whatever status was set
                // before this call.
                if (loader.isCancelled() || loader.hasFailed()) {
                    //Loading did not complete
                    return null;
                }

                // A negative age means the file's timestamp is in the future; it is treated as
                // stale together with files older than the limit, e.g. limit 86400000 and age
                // 90000000 gives STALE.
                long ageInMilliseconds = timeStamp - loader.timestamp;
                if ((maxAgeMilliseconds > 0) && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Get the stored playlist status for the supplied context.
     *
     * @param context either an Activity or Service
     * @return the playlist status or UNKNOWN
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sp = context.getSharedPreferences(P_PREFS, 0);

        if (sp != null && sp.contains(P_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sp.getString(P_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Null filename or playlistId leaves that extra out of the broadcast, and the receiver sees no
     * value for it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new playlist, or null
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing name or no playlist fails at once with ERROR_SAVING, without
        // touching the file system.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, so a cancel during saving could target this saver;
        // onDestroy skips cancelling while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Every status change is written synchronously with commit, so getStoredStatus in another
     * component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        //Store the playlist status
        SharedPreferences sp = getSharedPreferences(P_PREFS, 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(P_STATUS, s.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether or not the stored status says a playlist is being expanded.
     *
     * @param cw the ContextWrapper (Activity or Service)
     * @return True if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not the stored status says a playlist is being loaded or expanded.
     *
     * @param cw the ContextWrapper (Activity or Service)
     * @return True if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not the stored status says a playlist is being saved or expanded.
     *
     * @param cw the ContextWrapper (Activity or Service)
     * @return True if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Signal background tasks to stop processing
        if (status != PlaylistStatus.SAVING) { //Don't interrupt saving!
            // Cancellation only sets the loader state; the load itself has to notice it and stop.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on a single worker thread, one intent at a time, so load, expand and
     * save requests never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                //By default load only if playlist no more than 1 day old
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel overrides any status it set and
                // a cancelled load reports an error, not PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        //Signal that playlist has been loaded successfully
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers reading getCurrentPlaylist see the
                        // new playlist.
                        setCurrentPlaylist(playlist);

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent
                                .putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    //Playlist was unable to be loaded for some other reason
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds a new playlist from the current one; without a current playlist
                // there is nothing to expand.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = oldPlaylist.id;

                //String-array resources holding the track data
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                //Optional filename for saving after expanding
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //Playlist should already be available as currentPlaylist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    playlist = null;
                } else if (oldPlaylist != null) {
                    final Resources r = getResources();

                    if (r != null) {
                        // The new playlist keeps the old id and title, so receivers can match the
                        // expanded playlist to the earlier one.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            //Expand the partial playlist
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            expander.files = oldPlaylist.files;
                            expander.titles = oldPlaylist.titles;

                            //Copy the track lists over to the expander
                            expander.descriptions = oldPlaylist.descriptions;
                            expander.trackTypes = oldPlaylist.trackTypes;

                            Playlist newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            playlist = newPlaylist;
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // A cancel that arrives during expansion is caught here via the builder and
                // reported as CANCELLED_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the old playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            //Signal that the playlist has been expanded
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Runs on the same worker thread, so the save finishes before the next
                        // queued intent starts.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent would only see it
            // after the current operation ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels the loader and expander as
                // well.
                stopSelf();
            }
        }

        // The cancel intent is still passed to IntentService and queued; onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
