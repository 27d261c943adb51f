/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Loading goes through loadPlaylist, expanding appends string-array resources to the static
 * currentPlaylist, and saving goes through savePlaylist. Every step records a PlaylistStatus in
 * the volatile field and in SharedPreferences through setStatus, so the static readers such as
 * isExpanding can check progress from any context. A cancel intent is caught in onStartCommand on
 * the main thread before it is queued, so it can mark the active loader or expander cancelled
 * while the worker is still busy.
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

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio365080_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class goes through it, so messages stay inside this
     * app.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand, on the main
     * thread, reads them to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so every later load or expand handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives service instances: a successful load or expand replaces it, expand and
     * save read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "net.mivorio.dev710560.app831901.Audio365080.PlaylistManager.";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "net.mivorio.dev710560.app831901.Audio365080.PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    // Parameter names
    public static final String PLAYLIST_MANAGER_PARAMETER_PREFIX = "net.mivorio.dev710560.app831901.PlaylistManager.";
    public static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_PARAMETER_PREFIX + "extra.PLAYLIST_ID";

    /**
     * SharedPreferences file and key holding the status name, which readStatus turns back into a
     * PlaylistStatus.
     */
    private static final String PREFERENCES = "net.mivorio.dev710560.app831901.Audio365080.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    
    public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }
    
    public Audio365080_PlaylistManager() {
        super("Audio365080_PlaylistManager");
    }

    /**
     * Builds an explicit load request with max age 0, which disables the staleness check in
     * loadPlaylist; an intent without that extra gets a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio365080_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a handle to the broadcaster which allows us to send messages to
        // other Activities and Services within this application
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request before IntentService queues the intent, so a
     * cancel takes effect while a long load or expand is still running. The loader is cancelled by
     * setting its state directly, the expander through cancel(). The cancel intent is still handed
     * to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (playlistLoader != null) {
           			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       			}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels only jobs still pending or running, and leaves the loader alone while status is
     * SAVING so an ongoing save is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself and returns null for a stale, missing,
                    // unreadable, failed or cancelled file.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Three cancellation signals are checked: the service flag and the cancelled
                    // state of the loader or of an expander left over from an earlier expand.
                    if (!cancelled 
                    		&& (playlistLoader == null || !playlistLoader.isCancelled()) 
                    		&& (playlistExpander == null || !playlistExpander.isCancelled())) {
                    	if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                    	} else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                   }
                } else {
                    // A null or empty filename is reported as a loading error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source;
                final String playlistId;
                Playlist playlist = null;
                // read the current playlist, for expanding
                source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    // The caller must supply all four string-array resource ids; a missing extra
                    // reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty; a null filename passes this
                    // test and is then rejected by savePlaylist as a save error.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each request, kept in the field so onStartCommand
                            // and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = playlistExpander;
                                // The track lists are carried over from the source, so the new
                                // tracks are added after them.
                                builder.files = source.files;
                                builder.titles = source.titles;
                                builder.descriptions = source.descriptions;
                                builder.trackTypes = source.trackTypes;
                                // The four resource arrays are added through the builder, and
                                // build yields the expanded playlist that replaces the current one
                                // below.
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a built playlist, so a cancelled
                    // expansion is discarded and currentPlaylist keeps the source.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is when this request is handled; savePlaylist
                // reports an error if there is none or no filename was given.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a new loader kept in playlistLoader so a cancel can reach it, then checks age
     * before reading tracks. Age is the time taken just before loading minus the loader's
     * timestamp: with max age 86400000 and a timestamp 90000000 ms earlier, age 90000000 is too
     * old, so the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and is stale too. A max age of 0 or less skips the check. A cancelled or failed
     * load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Wraps the playlist in a new loader and writes it to filename. Success sends PLAYLIST_SAVED
     * with the filename; an IOException, a null playlist or a null or empty filename sends an
     * error broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy sees it and leaves this
            // save running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status name tells receivers which step failed; filename and playlist id are attached
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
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

    /**
     * Reads the persisted status, so callers outside the service see the last step stored by
     * setStatus, and UNKNOWN when nothing is stored. valueOf throws if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREFERENCES_STATUS)) { 
    		String statusName = settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

    /**
     * commit writes synchronously, so the new status is stored before the request moves on and the
     * static readers see it.
     */
    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
    	SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFERENCES_STATUS, statusIn.name());
    			editor.commit(); // blocks!
    		}
    	}
    }
    
    /**
     * The status is persisted, so a value left at SAVING or EXPANDING stays in force until the
     * next setStatus call.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or an expansion is the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING
	    		|| status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * Lets other code replace the playlist that a later save or expand will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
