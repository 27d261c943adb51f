/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist in use sits in a static field; a
 * load or expand replaces it before sending its success broadcast, and a save writes it to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static query methods can read it from any context without a running service. A cancel intent is
 * caught in onStartCommand on the main thread, where it raises a flag and marks the active loader
 * and expander cancelled. The worker checks these after a load, and before and after an expansion.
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

import net.mivorio.dev710560.app831901.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app831901.Playlist.PlaylistLoader;

public class Audio365075_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.action.CANCEL";
	private static final String ACTION_ERROR = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_SAVED = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOADED = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_ITEMS_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_NAME = "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so every instance of the service shares it, other classes reach it through the
	 * getter and setter, and it is kept when the service is destroyed.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus last wrote to shared preferences; broadcasts take their status
	 * extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the request in progress so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;

	public Audio365075_PlaylistManager() {
		super("Audio365075_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
	 * intent lacking this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio365075_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Returns the prefix shared by the action names of this service.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app831901.Audio365075.PlaylistManager.";
	}

	/**
	 * Returns the read playlist or null. On null the status gives the reason: STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed loader sets no status here, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(Audio365075_PlaylistManager.this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped two hours ago has
					// an age of 7,200,000 and loads. One stamped 25 hours ago is rejected as
					// STALE, and so is a timestamp ahead of now, which gives a negative age. With
					// maxAge 0, any age passes.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(Audio365075_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its handler has to come
				// first to give a missing file its own NOT_FOUND status.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so any component holding a context can query
	 * it without the service; when nothing is stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String savedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	/**
	 * The status extra comes from the status field, so callers set the failing status first.
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent fail = new Intent();
		fail.setAction(ACTION_ERROR);
		fail.addCategory(Intent.CATEGORY_DEFAULT);
		fail.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			fail.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			fail.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(fail);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING if the write
	 * throws, and the success broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(ACTION_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(saved);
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
	 * commit writes synchronously, so the static readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers test the persisted status, so they reflect the last setStatus call made by any
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered within this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled, except while the status is SAVING, when
		// it is left alone; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so loads,
	 * expansions and saves handled here never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the max-age extra is missing, one day in milliseconds is used.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
					// A cancel can arrive on the main thread while loadPlaylist runs, so the flag
					// and both workers are checked afterward; a cancel wins over any playlist that
					// was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent loaded = new Intent();
								loaded.setAction(ACTION_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = newPlaylist;
								loaded.putExtra(EXTRA_FILENAME, filename);
								loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(loaded);
							}
						} else {
							// The status extra carries the reason nothing loaded, such as STALE or
							// NOT_FOUND.
							Intent fail = new Intent();
							fail.setAction(ACTION_NOT_LOADED);
							fail.addCategory(Intent.CATEGORY_DEFAULT);
							fail.putExtra(EXTRA_STATUS, status.name());
							fail.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(fail);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
				// left. If there is none, it fails with ERROR_EXPANDING and no id.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					final String playlistId = toExpand.id;
					Playlist expanded = null;
					// Each id reads as 0 when absent, and all four arrays are read below, so the
					// sender must supply every id.
					final int itemsResId = intent.getIntExtra(EXTRA_ITEMS_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and is then turned away by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(toExpand.id, toExpand.title);
							if (expander != null) {
								String[] items = resources.getStringArray(itemsResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's four lists, then
								// addTracks takes the four resource arrays before build produces
								// the new playlist.
								expander.files = toExpand.files;
								expander.titles = toExpand.titles;
								expander.descriptions = toExpand.descriptions;
								expander.trackTypes = toExpand.trackTypes;

								expanded = expander.addTracks(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build so a cancel that lands during expansion throws away the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(toExpand);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as after a load.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast is sent, so its SAVED or
						// error broadcast comes second.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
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
				// SAVING is set before savePlaylist does its checks; savePlaylist then settles on
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels the loader and
				// expander if they are still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
