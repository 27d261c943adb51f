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
 * IntentService runs each queued intent one at a time on a single worker thread, so load, expand
 * and save never overlap each other; only cancellation is seen earlier, in onStartCommand on the
 * main thread.
 */
public class Audio365074_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app831901.PlaylistManager.";
	/**
	 * EXTRA_PREFIX and ACTION_PREFIX differ, so extras and actions carry different prefixes;
	 * receivers must use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app831901.Audio365074.PlaylistManager.";
	protected static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot, so it ends in
	 * "PlaylistManager".
	 */
	private final static String PREFERENCES_NAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the current playlist outlives any one service instance and is shared by every
	 * caller in the process.
	 */
	private static Playlist currentPlaylist = null;

	// These are marked volatile as they are also accessed from the main
	// thread in onStartCommand and onDestroy.

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * The default maximum age for a saved playlist is 1 day. If it is older
	 * than this, it will be considered to be stale and will not be loaded.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * A zero maximum age for a saved playlist indicates that there should be
	 * no check on age of the saved playlist.
	 */
	private static final long NO_AGE_LIMIT = 0;


	/**
	 * A subclass of {@link android.app.IntentService} which loads, expands
	 * and saves playlists.
	 */
	public Audio365074_PlaylistManager() {
		super("Audio365074_PlaylistManager");
	}

	/**
	 * This creates an intent which asks the PlaylistManager service to load a playlist.
	 * The results are published as broadcasts prefixed with {@link #ACTION_BROADCAST}
	 * @param context The context in which the intent will be created.
	 * @param playlistName Name of playlist file to be loaded
	 * @return A new intent which can be passed to the PlaylistManager service to load
	 * the specified playlist
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio365074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// With no max age, will always load saved playlist if available
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_AGE_LIMIT);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load the specified playlist. Returns null if it could not be loaded, or if
	 * a positive maximum age is given and the saved playlist is older than that.
	 * @param playlistName The name of a playlist file
	 * @param maxAgeMillisecs Maximum age of the saved playlist, or {@link #NO_AGE_LIMIT}
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long beginTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistName);
				// On failure or cancellation the status is left as it was (LOADING) and null is
				// returned.
				if (loader.hasFailed() || loader.isCancelled()) {
					// No playlist is returned; the caller checks the loader state
				} else {
					// Build the playlist. The playlist will only be returned if it is NOT stale.
					long loadTimeMillis = loader.timestamp;
					// A negative age means the saved timestamp is later than now; with an age
					// limit set this is treated as stale rather than fresh.
					long playlistAgeMillis = beginTimeMillis - loadTimeMillis;
					// A limit of zero or less skips the age check entirely. For example, with the
					// default of 86,400,000 ms, a file saved 90,000,000 ms ago is stale.
					if (((maxAgeMillisecs > NO_AGE_LIMIT) && ((playlistAgeMillis < 0) ||
						(playlistAgeMillis > maxAgeMillisecs)))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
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
	 * Get the stored status of the PlaylistManager. Note currently this only
	 * stores the status of the last operation
	 * @param context Application context
	 * @return PlaylistStatus indicating the stored status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Broadcast an error status plus any of the extra
	 * parameters which might be supplied
	 * @param playlistName name of playlist file, if any
	 * @param playlistId id of playlist loaded, if any
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it stands when sent, so setStatus must be called before
		// this.
		broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_STATUS, status.name());
		if (playlistName != null) {
			broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Set the current playlist
	 * @param playlist The playlist to become current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Save the specified playlist as the specified playlist name. This does
	 * NOT modify the contents of the playlist. Note that this method should not
	 * be called from the UI thread
	 * @param playlist The playlist to be saved
	 * @param playlistName The name under which it should be saved
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		// A null or empty name or a null playlist is rejected before any file is touched and
		// reported as ERROR_SAVING.
		if (playlist == null || playlistName == null || "".equals(playlistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below, which is reached only when save
				// throws.
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	/**
	 * Set the playlist manager status and store it in the shared preferences
	 * @param status Current state of the playlist manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so callers of getStoredStatus in other components
				// see the new status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Return whether the playlist is in the process of being expanded
	 * @param context Application context
	 * @return {@code true} if the playlist should be in the process of being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the playlist is in the process of being loaded or expanded.
	 * @param context Application context
	 * @return {@code true} if the playlist should be in the process of being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether the playlist is in the process of being saved or expanded.
	 * @param context Application context
	 * @return {@code true} if the playlist should be in the process of being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create a local broadcast manager to allow any UI activity to receive progress
		// updates from the PlaylistManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any pending load operation unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel any pending expand operations
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This handles any intent sent to the PlaylistManager from its clients. This
	 * may be to load, expand or save a playlist
	 * @param intent The request, with its parameters in the extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Nothing to do for a null intent
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Load the playlist into memory
			String playlistName = intent.getStringExtra(EXTRA_FILENAME);
			// Intents built by createLoadIntent always carry NO_AGE_LIMIT; the one-day default
			// applies only when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			if (playlistName == null || "".equals(playlistName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistName, null);
			} else {
				playlist = loadPlaylist(playlistName, maxAgeMillis);

				// Report cancellation, a loaded playlist, or a playlist which was not loaded
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistName, null);
				} else if (playlist != null) {
					// Notify that the playlist has been loaded successfully
					Intent broadcastIntent = null;
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_FILENAME, playlistName);
						broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio365074_PlaylistManager.EXTRA_FILENAME, playlistName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist != null) {
				playlistId = loadedPlaylist.id;
				// A missing resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check, so saving then depends on the extra flag and
				// savePlaylist rejects the null name.
				boolean saveAfterExpanding = (!"".equals(playlistName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// copy fields from the loaded playlist
							expander.trackTypes = loadedPlaylist.trackTypes;
							expander.titles = loadedPlaylist.titles;
							expander.files = loadedPlaylist.files;
							expander.descriptions = loadedPlaylist.descriptions;

							// Set which resources are to be combined to build the playlist
							// and then build the expanded playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This passes the playlist as it was before expansion, not the newly built one
					// that becomes current below.
					AudioService.onPlaylistExpanded(loadedPlaylist);

					// Notify that the playlist has been expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs only after the expanded playlist has been made current and
					// broadcast.
					if (saveAfterExpanding) {

						// Save the expanded playlist
						savePlaylist(playlist, playlistName);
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
			savePlaylist(currentPlaylist, intent.getStringExtra(Audio365074_PlaylistManager.EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handle cancellation here so it is not queued behind the current work
			if (ACTION_CANCEL.equals(action)) {
				// Sticky flag: once set it is never cleared in this instance, so later loads and
				// expands in the same instance report as cancelled.
				cancelled = true;

				// Cancel any pending load operations
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel any pending expand operations
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once its queue is processed, and onDestroy cancels any
				// remaining work.
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
