/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query progress through the
 * static helpers without binding. The playlist produced by a load or an expansion goes into a
 * static shared slot, and a save writes out whatever that slot holds. A cancel intent arrives on
 * the main thread through onStartCommand and flags the loader or expander that the worker is
 * using; the worker checks those flags only after each step returns.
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

public class Audio365066_PlaylistManager extends IntentService {    
    
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app831901.Audio365066.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app831901.Audio365066.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev710560.app831901.Audio365066.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, which still fits in an int; it applies only when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_CACHE_PERIOD_MILLISECS = 24*60*60*1000;
    public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Written by the worker and read by onDestroy on the main thread; setStatus keeps the
	 * preferences copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the latest load or save created, so a cancel or onDestroy on the main
	 * thread can set its state.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so every service instance and every caller of getCurrentPlaylist share this one
	 * slot.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a cancel intent sets this, and nothing in this class clears it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Builds an explicit intent that targets this service class, so the request never goes to
     * another component.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio365066_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a max age of 0 accepts any cached playlist regardless of age
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public Audio365066_PlaylistManager() {
		super("Audio365066_PlaylistManager");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work that is
	 * already running on the worker; the cancel intent is still handed to super and later does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore!=null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request, the rejected case included.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxCachePeriodMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_CACHE_PERIOD_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxCachePeriodMillis);
					// Cancellation is checked only after the load returns; any of the three flags
					// gives CANCELLED_LOADING, and even a non-null playlist is then discarded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadCast = new Intent();
								broadCast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadCast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared slot is set before the broadcast, so a receiver that
								// calls getCurrentPlaylist sees the new playlist.
								Audio365066_PlaylistManager.setCurrentPlaylist(newPlaylist);
								broadCast.putExtra(EXTRA_FILENAME, filename);
								broadCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadCast);
							}
						} else {
							// The broadcast carries the status that loadPlaylist left, for example
							// STALE or NOT_FOUND, so receivers can tell why nothing loaded.
							Intent broadCast = new Intent();
							broadCast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadCast.addCategory(Intent.CATEGORY_DEFAULT);
							broadCast.putExtra(EXTRA_STATUS, status.name());
							broadCast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadCast);
						}
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static slot into a local so that a concurrent setCurrentPlaylist
				// cannot change the source partway through the expansion.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String srcPlaylistId = srcPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if the boolean extra is also true,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(saveFilename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, 
									srcPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the source playlist's tracks, and
								// addTracks then adds the arrays read from resources.
								playlistExpander.files = srcPlaylist.files;
								playlistExpander.titles = srcPlaylist.titles;
								playlistExpander.descriptions = srcPlaylist.descriptions;
								playlistExpander.trackTypes = srcPlaylist.trackTypes;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// The expander's cancel flag is tested before the result, so a cancel during
					// building wins even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the source playlist, and this happens before
							// the shared slot is replaced with the expanded one.
							AudioService.onPlaylistExpanded(srcPlaylist);
							if (newPlaylist != null) {
								Intent broadCast = new Intent();
								broadCast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadCast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio365066_PlaylistManager.setCurrentPlaylist(newPlaylist);
								broadCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadCast);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcPlaylistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared slot holds at the moment this intent is handled, which
				// may be null and then ends in ERROR_SAVING.
				savePlaylist(Audio365066_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success sends the saved broadcast and returns early. Invalid input or an IOException falls
	 * through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist srcPlaylist, final String filename) {
		if (srcPlaylist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy skips the loader while
			// the status is SAVING, so a save in progress is not marked cancelled.
			playlistStore = new Playlist.PlaylistLoader(srcPlaylist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadCast = new Intent();
					broadCast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadCast.addCategory(Intent.CATEGORY_DEFAULT);
					broadCast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadCast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Returns null when the cache is stale or missing, when loading fails or is cancelled, or when
	 * an IOException occurs; the status records which case applied.
	 */
	private Playlist loadPlaylist(String filename, long maxCachePeriodMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistStore != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the cache age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long cacheAge = currentTimeMillis - playlistStore.timestamp;
					// With a max of 86,400,000 and a timestamp 90,000,000 ms old, the age is over
					// the limit, so the status becomes STALE. A timestamp in the future gives a
					// negative age, which is also stale. A max of zero or less skips the age test
					// entirely.
					if (maxCachePeriodMillis > 0 && (cacheAge < 0 || cacheAge > maxCachePeriodMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads; stale or failed loads
						// notify nothing.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Reads the status persisted by setStatus from any context and gives UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS)){
			status  = PlaylistStatus.valueOf(prefs.getString(
					SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHARED_PREFS_STATUS, status.name());
				// commit writes the value synchronously, so a status query from another component
				// sees it once this returns.
				edit.commit();
			}
		}
	}	

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio365066_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * The broadcast reads the status field at send time, so callers set the status first; a null
	 * filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadCast = new Intent();
		broadCast.setAction(ACTION_BROADCAST_ERROR);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadCast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadCast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
