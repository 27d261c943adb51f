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
 * IntentService handles one intent at a time on a worker thread; only CANCEL is acted on early, in
 * onStartCommand. Status is mirrored into shared preferences so other components can read it
 * without binding.
 */
public class Audio365063_PlaylistManager extends IntentService {
	
	private static final String SP_KEY_STATUS					= "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * and expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus			status				= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander		expander;
	private volatile boolean cancelled;

	/**
	 * Static and shared across service instances, so a playlist set here survives the service
	 * being destroyed and recreated.
	 */
	private static Playlist currentPlaylist;

	public Audio365063_PlaylistManager() {
		super("Audio365063_PlaylistManager");
	}

	/**
	 * Generate an intent to load a playlist from local storage. The max age is 0, so the file age isn't checked.
	 * @param filename : The filename the playlist is stored in.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent	= new Intent(Audio365063_PlaylistManager.actionPrefix() + "action.LOAD", null,			
														context, Audio365063_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the stale check off, unlike the one-day default used when the extra
		// is absent.
		intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String actionPrefix() {
		return "net.mivorio.dev710560.app831901.Audio365063.PlaylistManager.";
	}

	/**
	 * Load playlist from local storage.
	 * If an error occurs during loading, playlist status is set to an error state.
	 * @param filename
	 * @param maxAgeMilliseconds	: If > 0, load fails with a stale file error when the file age (measured from its
	 * last modification) in milliseconds is negative or greater than maxAgeMilliseconds. Otherwise the age isn't checked.
	 * @return				: Playlist loaded or null. Null can mean successful cancel, so check status for this.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist		= null;
		loader					= new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file doesn't add
				// to the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: loaded at 100000 with timestamp 40000 gives an age of 60000 ms. A
				// negative age means a modification time in the future, which also counts as
				// stale.
				long fileAgeMillisecs	= currentTimeMillis - loader.timestamp;
				if(maxAgeMilliseconds > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist			= loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Status becomes FRESH before the audio service is told, so a status read from
				// that callback sees the finished load.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Using context, check shared preferences to see if a playlist is being expanded.
	 * 
	 * @param context
	 * @return : false if it's not expanding or if status can't be found
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Using context, check shared preferences to see if a playlist is being loaded/expanded.
	 * 
	 * @param context
	 * @return : false if neither is happening or if status can't be found
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status	= readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Using context, check shared preferences to see if a playlist is being saved/expanded.
	 * 
	 * @param context
	 * @return : false if neither is happening or if status can't be found
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status	= readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get playlist being managed by the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set playlist being managed by the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get playlist status from shared preferences.
	 * 
	 * @return : UNKNOWN if no status is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status	= PlaylistStatus.UNKNOWN;
		SharedPreferences sp	= context.getSharedPreferences("net.mivorio.dev710560.app831901.Audio365063.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains(SP_KEY_STATUS)) {
			// valueOf throws if the stored text isn't a constant name, so the stored value must
			// always come from setStatus.
			status	= PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast error; intent extras always include status.
	 * @param filename : added as an extra if not null
	 * @param playlistId : added as an extra if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager	= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving is never cancelled, so a write in progress isn't cut off when the service stops.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// Load a playlist
			final String action	= intent.getAction();
			// All actions share the same prefix; a request made with a different action string is
			// ignored.
			if((actionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename				= intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds		= intent.getLongExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS",
																			86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist	= loadPlaylist(filename, maxAgeMilliseconds);
				// This check also covers a cancel that came in after loadPlaylist returned, and it
				// wins over a successful load.
				if(cancelled || (loader != null && loader.isCancelled()) ||
												(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					// Broadcast success to playlist browser and/or other interested parties
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed load keeps the
					// one loaded before.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// Broadcast the fact that the playlist didn't load
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Expand a playlist
			else if((actionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist					= currentPlaylist;
				if(playlist != null) {
					Playlist expandedPlaylist		= null;
					String playlistId				= playlist.id;
					// Resource ids default to 0 when the extra is missing; getStringArray then
					// fails on the worker thread.
					int filesId						= intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId					= intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId				= intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId				= intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename					= intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename doesn't, but
					// savePlaylist then reports a save error.
					boolean saveAfterExpanding		= ("".equals(filename)) ? false :
										intent.getBooleanExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if(playlist != null) {
						Resources resources	= getResources();
						if(resources != null) {
							// Expand the playlist with the tracks from the resource arrays
							expander	= new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files			= resources.getStringArray(filesId);
								String[] titles			= resources.getStringArray(titlesId);
								String[] descriptions	= resources.getStringArray(descriptionsId);
								String[] types			= resources.getStringArray(trackTypesId);
								// The existing track lists are handed to the expander, so the new
								// tracks are added after the current ones.
								expander.files			= playlist.files;
								expander.titles			= playlist.titles;
								expander.descriptions	= playlist.descriptions;
								expander.trackTypes			= playlist.trackTypes;
								expandedPlaylist	= expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the playlist before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast success to playlist browser and/or other interested parties
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist if necessary
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save a playlist : Save operations won't be interrupted with cancels, even if onDestroy() is called
			else if((actionPrefix() + "action.SAVE").equals(action)) {
				// Saving uses whatever playlist is current when this intent is handled, not when
				// it was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist		= currentPlaylist;
				String filename			= intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			// Cancel is handled in onStartCommand
			else if((actionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy sees SAVING status and leaves it
		// running.
		loader				= new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast success to playlist browser and/or other interested parties
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keep the status in the service and store it in shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status	= status;
		SharedPreferences sp	= getSharedPreferences("net.mivorio.dev710560.app831901.Audio365063.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor	= sp.edit();
			if(editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				// commit writes synchronously, so a status read from another component right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Cancel requests are handled here right away, instead of being queued behind running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if((actionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// The flag stays set for the life of this instance, so load and expand requests
				// still queued behind it report a cancel.
				cancelled	= true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed on and queued, so onHandleIntent also receives the CANCEL
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

}
