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

/*
 * Background service that loads, expands and saves playlists. Progress is
 * reported through local broadcasts, and the current status is also kept in
 * shared preferences so that other components can query it.
 */

public class Audio365068_PlaylistManager 
extends IntentService {
	/**
	 *	Action to be taken. Used to detect desired logic branch for internal message.
	 */				
	private static final String ACTION_LOAD   =
		getActionPrefix() + "action.LOAD";
	/**
	 *	Action to be taken. Used to detect desired logic branch for internal message.
	 */				
	private static final String ACTION_EXPAND =  
		getActionPrefix() + "action.EXPAND";
	/**
	 *	Cancels the loading or expanding in progress.
	 */				
	private static final String ACTION_CANCEL =  
		getActionPrefix() + "action.CANCEL";
	/**
	 *	Action to be taken. Used to detect desired logic branch for internal message.
	 */				
	static final String ACTION_SAVE =  
		getActionPrefix() + "action.SAVE";
	
	static String getActionPrefix() {
		return "net.mivorio.dev710560.app831901.Audio365068.PlaylistManager.";
	}

	
	/**
	 *	Broadcast Notification that an operation failed or was cancelled.
	 */				
	static final String BROADCAST_ERROR         =
		getActionPrefix() + "broadcast.ERROR";
	/**
	 *	Broadcast Notification that playlist could not be loaded.
	 */				
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 *	Broadcast Notification that playlist has been loaded.
	 */				
	static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 *	Broadcast Notification that playlist has been expanded.
	 */				
	static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 *	Broadcast Notification that playlist has been saved.
	 */				
	static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_FILENAME     = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_STATUS       = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_PLAYLIST_ID  = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_FILES_RES_ID = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * extras for certain operations.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING  = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * extras for certain operations.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS   = 
		"net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";	

	/**
	 * Default maximum age in milliseconds before a cached playlist
	 * is considered stale.
	 */
	private static final long MAX_AGE_MILLISECS   = 
		1000L * 60L * 60L * 24L;	
	
	/**
	 * The last playlist loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The current loader that is being used
	 * to load or save the current playlist. Keeping reference to it
	 * allows it to be cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The current expander that is being used
	 * to expand the current playlist. Keeping reference to it
	 * allows it to be cancelled.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;
	/**
	 *	Broadcast manager which allows service to send broadcast
	 *	messages to other components so they do not have to poll or
	 *	otherwise check on status.
	 */				
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest status. It is also persisted in shared preferences
	 * so that other components can query it.
	 */ 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio365068_PlaylistManager() {
		super("Audio365068_PlaylistManager");
	}
		
	/**
	 * Create an intent that starts playlist loading.
	 * @param context in which operation will take place
	 * @param fileName  name (options to indicate playlist)
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = 
			new Intent(ACTION_LOAD,
					   null, 
					   context, 
					   Audio365068_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check, so a playlist started through this intent
		// is accepted however old it is; the one-day default applies only when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from the on-device file, depending on its age.
	 * @param fileName name used for cache copy.
	 * @param maxAgeMilliseconds playlist considered stale 
	 * 	once more than this in milliseconds old (not checked if 0 or less).
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName,
		long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader    = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {
					// Age is measured from the time taken before loading started, so the load's
					// own duration never counts against the limit. A negative age (file timestamp
					// in the future) is treated as stale too; with maxAgeMilliseconds 0 or less
					// the age is ignored entirely.
					long ageMilliseconds = now - playlistLoader.timestamp;
					if ((maxAgeMilliseconds > 0) &&
						((ageMilliseconds < 0) ||  
						 (ageMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} 
					else {
						playlist      = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @return the status persisted in shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxt.getSharedPreferences(
		    "net.mivorio.dev710560.app831901.Audio365068.PlaylistManager",
		    Context.MODE_PRIVATE);
		if (sp != null) {
		   // Without a stored value the result stays UNKNOWN. valueOf throws if the stored name no
		   // longer matches an enum constant.
		   if (sp.contains("STATUS"))
		   returnValue = PlaylistStatus.valueOf(
		   sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	/**
	 *	Broadcast that an operation failed or was cancelled,
	 *	together with the current status.
	 *	@param fileName playlist file name, may be null
	 *	@param playlistId playlist id, may be null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, 
				status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}

	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String name) {
		// Null or empty inputs are rejected with ERROR_SAVING and an error broadcast before any
		// loader is created.
		if (playlist == null                         ||
			name         == null                     ||
			 "".equals(name))  {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) 
			return;
		try {
			playlistLoader.save(this, name);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, name);
			broadcastManager.sendBroadcast(broadcast);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}
	
	/**
	 * Sets the status and persists it in shared preferences.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory status is set first; commit writes synchronously so static queries from
		// other components read the new value right away.
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(
		    "net.mivorio.dev710560.app831901.Audio365068.PlaylistManager",
		    Context.MODE_PRIVATE);
		if (sp != null) {
		   SharedPreferences.Editor editor = sp.edit();
		   if (editor != null) {
		      editor.putString("STATUS", newStatus.name());
		      editor.commit();
		   }
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return 
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return 
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called when a service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A loader still saving is left to finish so the file is not cut off partway; otherwise
		// pending or running loads are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
		  if (playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			   playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  }
		}
		if ( playlistExpander != null) {
		   if (playlistExpander.isPending() || playlistExpander.isRunning())
			   playlistExpander.cancel();  
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions and broadcasts the result.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName;
		String playlistId;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				fileName       = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					MAX_AGE_MILLISECS);
				if ((fileName != null) && (!"".equals(fileName))) {
						Playlist playlist = loadPlaylist(fileName, maxAge);
						// Any of three cancel signals counts: the service flag, or a cancelled
						// loader or expander. A cancelled run reports CANCELLED_LOADING even if a
						// playlist was returned.
						if (!cancelled &&
						    ((this.playlistLoader == null) 
						      || (!this.playlistLoader.isCancelled())) &&
						    ((this.playlistExpander == null) 
						      ||  (!this.playlistExpander.isCancelled()))
						   )
						   {
							   if (playlist != null) {
								  Intent broadcast = new Intent();
								  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								  // The playlist becomes current before the broadcast goes out, so
								  // receivers that call getCurrentPlaylist see the new one.
								  setCurrentPlaylist(playlist);
								  broadcast.putExtra(EXTRA_FILENAME, fileName);
								  broadcast.putExtra(EXTRA_PLAYLIST_ID, 
								     playlist.id);
								  broadcastManager.sendBroadcast(broadcast);
							   }
							   else {
								 Intent broadcast = new Intent();
								 broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								 // The status here is whatever loadPlaylist left, such as STALE,
								 // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
								 // was loaded.
								 broadcast.putExtra(EXTRA_STATUS, 
										status.name());
								 broadcast.putExtra(EXTRA_FILENAME, fileName);
								 broadcastManager.sendBroadcast(broadcast);
							   }
						   } 
						else {
							 setStatus(PlaylistStatus.CANCELLED_LOADING);
							 broadcastError(fileName, null);
						}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					boolean expansionFailed = true;
					Playlist expandedPlaylist  = null;
					// Expanding works on the last playlist loaded or expanded, held in a static
					// field; without a prior load or set, the expand fails at once.
					Playlist unexpandedPlaylist = currentPlaylist;
					if (unexpandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					playlistId     = unexpandedPlaylist.id;
					Resources resources = this.getResources();
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileToSave     = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test here; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding =  
						((!"".equals(fileToSave)) && 
						 (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
						  false)));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if ((unexpandedPlaylist != null) &&
							 (resources != null)) {
							 playlistExpander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.title);
							 if (playlistExpander != null) {
								// Resource ids default to 0 when the extras are missing, and
								// getStringArray throws for an id that does not exist.
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								playlistExpander.files        = unexpandedPlaylist.files;
								playlistExpander.titles       = unexpandedPlaylist.titles;
								playlistExpander.descriptions = unexpandedPlaylist.descriptions;
								playlistExpander.trackTypes   = unexpandedPlaylist.trackTypes;
								expandedPlaylist =
								playlistExpander.addTracks(files, titles, 
									descriptions, trackTypes).build();
							 }
					}
					// A cancel received while building wins over a built result: no EXPANDED
					// status, broadcast or save happens.
					if ((playlistExpander != null) && 
						 playlistExpander.isCancelled()) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlistId);
						 return;
					} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the unexpanded playlist, not the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						expansionFailed = false;
					}
					}
					if (!expansionFailed) {
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the expanded playlist replaces the current one
							// before the broadcast, so a later save or expand uses it.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileToSave);
						}
					}
					else {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistId);
					}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist     = currentPlaylist;
				String name = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, name);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * 
	 * @param intent Intent from which we read stuff.
	 * @param flags Status flags
	 * @param startId Starting ID
	 * @return as per base class
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		// Cancel is handled here rather than in onHandleIntent,
		// so that it takes effect while another intent is being handled.
		if (intent != null) {
			action  = intent.getAction();
			// An IntentService runs intents one at a time on a worker thread, so cancel must act
			// here on the main thread to reach work already in progress. The cancelled flag stays
			// set for this service instance, so later intents it handles also report cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null) 
					this.playlistExpander.cancel();
				// Stopping the service also drops any intents still queued behind the one being
				// cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
