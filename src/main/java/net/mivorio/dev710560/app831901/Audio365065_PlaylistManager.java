/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the getActionPrefix
 * string. setStatus writes each step to a private SharedPreferences key, so the static getStatus
 * helpers can read it from any context. The volatile status field holds the same value for the
 * broadcast extras. The last playlist loaded or expanded is kept in the static loadedPlaylist,
 * which EXPAND and SAVE then work on, so a load or setLoadedPlaylist must come first. CANCEL is
 * caught in onStartCommand on the main thread and marks the running loader and expander cancelled,
 * and onHandleIntent checks this after each step.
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

public class Audio365065_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives one service instance; set after a successful load or expand and read
	 * by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and not cleared here, so any later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio365065_PlaylistManager() {
		super("Audio365065_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age test, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.LOAD",
				null, context, Audio365065_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The action and broadcast names start with this string; the extra keys use a prefix without
	 * the Audio365065 part.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled or fails, leaving status as the caller set it, and
	 * also when the file is stale, missing or unreadable, with that reason stored in status.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null; // if load phase was interrupted then return here
				}
				long fileAge = now - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 (one day), a file stamped two days before
				// now has age 172,800,000 and is STALE; a timestamp later than now gives a
				// negative age and is also STALE; maxAgeMillis of 0 or less skips the test.
				if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null; // playlist too old and not loaded
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must come first for
				// NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value persisted by setStatus, so it reflects the last step of any service
	 * instance, even one that has ended; UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus answer = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			answer = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return answer;
	}

	/**
	 * The STATUS extra is the current status, so callers set the specific error status before
	 * calling; a null path or ID just leaves that extra out.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty path with ERROR_SAVING; otherwise the new loader
	 * also becomes the loader field that onDestroy checks.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		Intent broadcastIntent;

		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			// While status is SAVING, onDestroy leaves this loader running instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		// Persisting each change lets the static helpers, which only have a ContextWrapper, see
		// it.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit(); // need to ensure this is a synchronous save
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Each helper reads the persisted status once; EXPANDING counts as busy for both the loading
	 * and the saving checks.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so onCreate must run before any request is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left alone; a running or pending load is marked CANCELLED through
        // its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
				// If the extra is absent the limit is one day (86,400,000 ms); createLoadIntent
				// sends 0 instead.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // 1 day
				if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
					// Cancellation is checked before the result, so even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING if CANCEL arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) ||
									  (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filePath);
							broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra carries the reason left by loadPlaylist: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filePath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist newLoadedPlaylist = null;
				// With no loaded playlist, the request ends in ERROR_EXPANDING with neither path
				// nor ID.
				Playlist playlist = loadedPlaylist;
				String loadedPlaylistId = null;
				if (playlist != null) {
					loadedPlaylistId = playlist.id;
					// Each resource ID extra is 0 when absent; the four arrays are read together
					// and passed to addTracks.
					int filesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID",
                                                        0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID",
                                                         0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                               0);
					int typesResId = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                        0);
					String filePath = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
					// A missing FILENAME is null and !"".equals(null) is true, so the flag alone
					// decides, and savePlaylist then rejects the null path with ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filePath) &&
							intent.getBooleanExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                   false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current ID, title and track lists, and
							// addTracks appends the resource arrays before build returns the new
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] paths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);

								// The track lists are copied so the new tracks are added after
								// the current ones.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								newLoadedPlaylist = expander.addTracks(paths, titles, descriptions, types).build();
							}
						}
					}

					// Checked after the build, so a playlist built while CANCEL arrived is not
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (newLoadedPlaylist != null) {
							// Status becomes EXPANDED, loadedPlaylist is replaced and the
							// broadcast sent before any save, which then moves status on to SAVING
							// and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (newLoadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newLoadedPlaylist;
								broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", newLoadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (savePlaylistAfterExpanding) {
								savePlaylist(newLoadedPlaylist, filePath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds; with nothing loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filePath = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filePath);
			} else if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ("net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending.
                stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
