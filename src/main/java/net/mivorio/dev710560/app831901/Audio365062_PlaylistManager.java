/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Progress is
 * kept in a status field that setStatus also commits to shared preferences, so the static
 * getStatus helpers can read it from other components. The playlist moves through a static field:
 * a load sets it, an expand reads and replaces it, and a save writes it out. Each outcome is
 * announced as a local broadcast, and AudioService is told about loaded and expanded playlists.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio365062_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and kept after the service is destroyed; null until
     * a load or expand succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread changes it;
     * change it only through setStatus so the stored copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The task in progress, read by onStartCommand and onDestroy on the main thread to cancel work
     * on the worker thread; savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an EXPAND request and kept afterwards, so a cancelled expand also makes later
     * loads in this instance report as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled; every result path sends through
     * it.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Common prefix of the action strings below, e.g. this prefix plus action.LOAD gives the LOAD
     * action; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {return "net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.";}

    /**
     * Reads the status last committed by setStatus; returns UNKNOWN when the preferences or the
     * STATUS key are missing, and valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusStr = "STATUS";
            if (prefs.contains(statusStr))
                status = PlaylistStatus.valueOf(prefs.getString(statusStr, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these predicates reads the stored status afresh; e.g. after a load ends FRESH all
     * three return false until the next request sets a new status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called on the worker thread after a successful load or expand, before the matching broadcast
     * goes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller broadcasts;
     * broadcasts take their STATUS extra from the in-memory field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * limit is above zero; the 24-hour default is used only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.LOAD", null, context, Audio365062_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
        long maxAgeMillis = 0;
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * The name passed to super names the worker thread; the system needs this no-argument
     * constructor to create the service.
     */
    public Audio365062_PlaylistManager() {
        super("Audio365062_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a reference to the singleton instance of the local broadcast manager
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A loader held while SAVING belongs to a save in progress, so only a load is cancelled
        // here; an expander is cancelled whether pending or running.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            // Cancel a running load
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            // Cancel a running expansion
            this.expander.cancel();
        }
		super.onDestroy();
	}

    /**
     * Handles the load, expand, save, and cancel actions on the specified intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order; a null intent
        // or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.LOAD".equals(action)) {
                // Status becomes LOADING before the filename is checked, so an empty or null name
                // moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                // The default when the extra is missing is 86,400,000 ms; createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hours
				if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals wins over the result: the service flag, this
                    // load's loader, or an expander left from an earlier expand; a cancel gives
                    // CANCELLED_LOADING and an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers that
                                // call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(result);
                                loadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                // Broadcast the completion
                                this.localBroadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // The status sent is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
                            // Broadcast the completion
                            this.localBroadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
				}
				else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
            }
            else if ("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by a load or by setCurrentPlaylist;
                // without one the request fails with ERROR_EXPANDING and no playlist id.
                Playlist srcPlaylist = getCurrentPlaylist();
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // Get the resource IDs and filename
                    int filesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips building the expander and the
                    // expansion.
                    if (this.cancelled) {
                        // If the user has cancelled before we get here, cancel the request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, srcPlaylist.id);
                    }
                    else {
                            // Get the resources holding the track arrays
                            Resources navCtx = this.getResources();
                            if (srcPlaylist != null && navCtx != null) {
                                // The expander starts from the source playlist's files, titles,
                                // descriptions, track types and modes, and addTracks gets the four
                                // resource arrays before build creates the result.
                                this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                                if (this.expander != null) {
                                    // Convert resources to string arrays
                                    String[] files = navCtx.getStringArray(filesResId);
                                    String[] titles = navCtx.getStringArray(titlesResId);
                                    String[] descriptions = navCtx.getStringArray(descriptionsResId);
                                    String[] types = navCtx.getStringArray(typesResId);
                                    this.expander.shuffleMode = srcPlaylist.shuffleMode;
                                    this.expander.files = srcPlaylist.files;
                                    this.expander.titles = srcPlaylist.titles;
                                    this.expander.repeatMode = srcPlaylist.repeatMode;
                                    this.expander.descriptions = srcPlaylist.descriptions;
                                    this.expander.trackTypes = srcPlaylist.trackTypes;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                    }
                    // A cancel during addTracks or build is caught here: nothing is stored as
                    // current, broadcast as expanded or saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // On success AudioService gets the source playlist, the expanded one
                        // replaces it as current and is broadcast, and an optional save follows,
                        // taking the status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Now the expanded playlist is ready
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // Broadcast the completion
                            this.localBroadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCurrentPlaylist();
                this.savePlaylist(playlist, filename);
            }
            else if ("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they are received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches
        // work already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends ERROR with the current status; filename and playlist id are added only when non-null,
     * so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a failure broadcast
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // Broadcast the completion
        this.localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Replaces the loader, loads the file and returns the read playlist, or null when the load is
     * cancelled, failed, too old, missing or unreadable; only the last three of these set a status
     * here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before loading; age is measured from the loader's
                // timestamp up to it.
                long timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    return null;
                }
                else if (this.loader.hasFailed()) {
                    return null;
                }
                // Do not load old cached playlist
                long age = timestamp - this.loader.timestamp;
                // E.g. with 86,400,000 ms allowed and a loader timestamp 90,000,000 ms before the
                // start, age exceeds the limit and STALE is set with null returned; a negative
                // age, from a timestamp in the future, counts as stale too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Create the Playlist object from the loaded file
                result = this.loader.readPlaylist(this);
                // Flag that new playlist is fresh
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader held in the loader field, writes it and broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException each end in one
     * ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the saved intent
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev710560.app831901.Audio365062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    savedOK = false;
                }
            }
            else {
                return;
            }
        }
        else {
            savedOK = false;
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

}
