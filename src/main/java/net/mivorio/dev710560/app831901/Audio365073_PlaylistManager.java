/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so other components can poll progress
 * through the static helpers without a service instance. A successful load stores its result in
 * the static currentPlaylist. A later expand request builds on that playlist and replaces it, and
 * a save writes whichever playlist is current. Cancel requests are acted on in onStartCommand,
 * before queuing, by flagging the active loader or expander.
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

public class Audio365073_PlaylistManager extends IntentService {
	/**
	 * expander, loader, status and cancelled are volatile because the worker thread running
	 * onHandleIntent writes them, while onStartCommand and onDestroy read or change them on the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist; an expand request fails unless
	 * something has set it first.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset within this instance, so every later load or expand
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio365073_PlaylistManager() {
		super("Audio365073_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the SAVING phase is left alone, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// Cancel is acted on here, on the calling thread, because IntentService would
			// otherwise queue it behind the very request it is meant to stop; the intent still
			// goes to super and reaches onHandleIntent, where it does nothing.
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				// Cancel the expansion/loading/saving if in progress
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECONDS);
				// A missing or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
				// Cancellation takes priority over the result: even a playlist that was read is
				// discarded if a cancel arrived meanwhile.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					Intent broadcastIntent = null;
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current only on success, so a failed load leaves
						// any earlier playlist in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The not-loaded broadcast carries the last recorded status, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so the whole expansion works on one snapshot even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = initialPlaylist.id;
				// Each resource id must name a string-array resource; the 0 default names none,
				// and Resources.getStringArray throws Resources.NotFoundException for an id it
				// cannot find.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag set and a name other than the empty
				// string; savePlaylist separately refuses a null or empty name with ERROR_SAVING.
				final boolean saveAfter = !"".equals(saveAs) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, initialPlaylist.id);
				} else if (initialPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Build the expanded playlist from the resource arrays
						this.expander =
								new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (this.expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// The expander is seeded with the current playlist's track arrays
							// before the resource arrays are passed to addTracks.
							this.expander.files = initialPlaylist.files;
							this.expander.titles = initialPlaylist.titles;
							this.expander.descriptions = initialPlaylist.descriptions;
							this.expander.trackTypes = initialPlaylist.trackTypes;
							playlist =
									this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during addTracks or build is detected here, after the
				// work, and wins over any playlist produced.
				if (this.expander != null && this.expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, initialPlaylist.id);
					return;
				}
				if (playlist != null) {
					this.updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is given initialPlaylist, the playlist before expansion, and
					// this happens before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(initialPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after the expanded broadcast, so receivers see EXPANDED
					// before the status moves to SAVING.
					if (saveAfter) {
						// Now write out the playlist
						this.savePlaylist(playlist, saveAs);
					}
				} else {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, whether loaded or expanded; with none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelled in OnStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * its checkpoint passed the age test. On stale or exception paths it returns null and records
	 * why; a cancelled or failed loader returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String base, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
		this.loader = playlistLoader;
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the checkpoint's age.
				final long nowMilliseconds = System.currentTimeMillis();
				this.loader.load(this, base);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long ageMilliseconds = nowMilliseconds - this.loader.timestamp;
					// If we require a recent checkpoint, see
					// how old it is, and reject it if too old
					if (maxAgeMilliseconds > 0 && ((ageMilliseconds < 0) ||
							(ageMilliseconds > maxAgeMilliseconds))) {
						this.updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.readPlaylist(this);
					this.updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (final FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			this.updateStatus(status);
		}
		return playlist;
	}

	/**
	 * Replaces the shared loader with one holding the playlist, so the cancel paths now see this
	 * loader. Any early rejection or IOException ends in ERROR_SAVING plus an error broadcast;
	 * success sends the saved broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again even when the caller already did, because the expand path reaches here
			// while the status is EXPANDED.
			this.updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					saved = true;
					this.updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, final String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and id are added only when known, so
		// receivers must allow them to be missing.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously before returning, so the stored value is in place before the
	 * caller's next step runs.
	 */
	private void updateStatus(final PlaylistStatus aStatus) {
		this.status = aStatus;
		SharedPreferences settings =
			this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; it reads only the persisted value, so it
	 * works from any component with a context and needs no running service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    /**
     * These helpers compare one persisted status, so they reflect only the current step; a save
     * that follows an expansion switches the value from EXPANDING to SAVING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING;
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static private final long DAY_MILLISECONDS = 24L*60L*60L*1000L;

	static private final String EXTRA_FILENAME = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_STATUS = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = 
			"net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static private final String LOAD_ACTION = 
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.action.LOAD";
	static private final String EXPAND_ACTION = 
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.action.EXPAND";
	static private final String SAVE_ACTION = 
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.action.SAVE";
	static private final String CANCEL_ACTION = 
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.action.CANCEL";

	static public final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String PLAYLIST_LOADED_BROADCAST_ACTION =
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String PLAYLIST_SAVED_BROADCAST_ACTION =
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String PLAYLIST_ERROR_BROADCAST_ACTION =
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.broadcast.ERROR";
	
	static private final String KEY_STATUS = "STATUS";
	static private final String PREFS_NAME = 
			"net.mivorio.dev710560.app831901.Audio365073.PlaylistManager";

	/**
	 * Matches the start of the action and broadcast constants, which include Audio365073, but not
	 * the extra keys, which do not.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app831901.Audio365073.PlaylistManager.";
	}

	/**
	 * Uses a max age of 0, so a load from this intent accepts a checkpoint of any age; the
	 * filename is not checked here, and a missing or empty one yields ERROR_LOADING when handled.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio365073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
