/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with action_prefix plus
 * "broadcast.". Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus and is* helpers can check progress from any
 * ContextWrapper without binding to the service. The loaded or expanded playlist lives in a static
 * field that getCurrentPlaylist and setCurrentPlaylist share, and a SAVE request writes whatever
 * that field holds when the request is handled. A CANCEL request is acted on in onStartCommand on
 * the main thread, which sets the volatile cancelled flag and cancels the active loader or
 * expander while onHandleIntent may still be running.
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

public class Audio365078_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
	 * setStatus keeps it equal to the value last persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; onHandleIntent replaces it only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcasts;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches once
	 * their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept here so onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	final private static String class_name = "Audio365078.PlaylistManager"; 
	final private static String action_prefix = "net.mivorio.dev710560.app831901.Audio365078.PlaylistManager.";
	final private static String intent_prefix = "net.mivorio.dev710560.app831901.";
	
	public Audio365078_PlaylistManager() {
		super("Audio365078_PlaylistManager");
	}

    /** 
     *  Creates an Intent with ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(action_prefix + "action.LOAD", null, context, Audio365078_PlaylistManager.class);
    	intent.putExtra(intent_prefix + "PlaylistManager.extra.FILENAME", filename);
    	// A MAX_AGE of 0 turns off the age check in loadPlaylist, which compares only positive
    	// limits; without this extra, onHandleIntent would apply its one-day default.
    	intent.putExtra(intent_prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    public static String getActionPrefix() { return(action_prefix); }
    
	
	/*
	 * Loads the playlist with the provided filename.
	 * Returns null if it could not be loaded, or if maxAgeMillisecs is positive
	 * and the stored playlist is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return(null);
		
		try {
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the cached playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returning here sets no status, so LOADING stays recorded and onHandleIntent decides
			// whether to report a cancel or a plain failure.
			if (loader.isCancelled() || loader.hasFailed()) {
				// loading did not complete, so leave playlist as null
				return(playlist);
			}
			long cacheAge = now - loader.timestamp;
			// With the one-day default of 86400000 ms, a timestamp 90000000 ms before now gives
			// cacheAge 90000000, which is over the limit, so the result is STALE; a negative age
			// (timestamp ahead of the clock) is also treated as stale.
			if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
				// stored playlist is older than allowed, so leave playlist as null
				setStatus(PlaylistStatus.STALE); 
				return(playlist);
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}
	
    
	/*
	 * Retrieves the current status from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and "STATUS" key that setStatus writes.
		SharedPreferences settings = activity.getSharedPreferences(intent_prefix + class_name, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
    		String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// Enum valueOf throws IllegalArgumentException if the stored text matches no
    		// PlaylistStatus name.
    		status = PlaylistStatus.valueOf(statusStr);
    	}
		return(status);
	}
	
	
	/**
	 * Sends the current status name, so receivers can tell which kind of failure happened; the
	 * filename and ID extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action_prefix + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcasts.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sets the current playlist to the provided playlist 
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		// Changes only the static field: no status is written and no broadcast is sent.
		currentPlaylist = aPlaylist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and never
		// touches storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so a CANCEL arriving on the main thread can reach this save.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			// SAVED is persisted before PLAYLIST_SAVED is sent, so a receiver calling readStatus
			// already sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action_prefix + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.FILENAME", filename);
			broadcasts.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/*
	 * Sets the current status and writes it to SharedPreferences
	 */
	private void setStatus(PlaylistStatus status) {
		// set the field
		this.status = status;
		// write it to Shared Preferences
		SharedPreferences settings = getSharedPreferences(intent_prefix + class_name, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/*
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() { 
		return(currentPlaylist); 
	}
	
	
	/**
	 * Returns true if the last recorded status was EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted value, not the field, so they report the last recorded
		// step even when no service instance is running.
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the last recorded status was either LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the last recorded status was either SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set here, before any onHandleIntent call uses it to send.
		broadcasts = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop unfinished work unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((action_prefix + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(intent_prefix + "PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(intent_prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist backGroundPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the result, so a cancelled request is reported as
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// cancelled by user
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (backGroundPlaylist != null) {
				// success
				if (backGroundPlaylist != null) {
					//send broadcast that playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(action_prefix + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = backGroundPlaylist;
					broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.PLAYLIST_ID", backGroundPlaylist.id);
					broadcasts.sendBroadcast(broadcastIntent);
				}
			} else {
				// failure: send broadcast that playlist has not been loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(action_prefix + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed or was cancelled without throwing.
				broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.FILENAME", filename);
				broadcasts.sendBroadcast(broadcastIntent);
			}
		} else if ((action_prefix + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so every later step uses the same playlist even if
			// setCurrentPlaylist replaces it meanwhile.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistID = oldPlaylist.id;
			// Each resource ID defaults to 0 when its extra is missing.
			int filesResID = intent.getIntExtra(intent_prefix + "PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra(intent_prefix + "PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra(intent_prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra(intent_prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(intent_prefix + "PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test; with the flag set, savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(intent_prefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the old ID and name, and copies the old track
					// lists.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						expander.files = oldPlaylist.files;
						expander.titles = oldPlaylist.titles;
						expander.descriptions = oldPlaylist.descriptions;
						expander.trackTypes = oldPlaylist.trackTypes;
						// addTracks is given the four arrays read from resources, on top of the
						// old lists, and build produces the new playlist.
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after building, because a CANCEL can reach the expander while addTracks or
			// build is running.
			if (expander != null && expander.isCancelled()) {
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistID);
				return;
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the previous playlist, before the static field is
				// replaced.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					//send broadcast that playlist has been expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(action_prefix + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(intent_prefix + "PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcasts.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistID);
			}
			
			return;
		} else if ((action_prefix + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the static field holds now; if it is null, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(intent_prefix + "PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((action_prefix + "action.CANCEL").equals(action)) {
			// ignore here, cancel checked only in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread for each start request, so a cancel can take
			// effect while the worker is still busy in onHandleIntent.
			if ((action_prefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return(super.onStartCommand(intent, flags, startId));
	}

}
