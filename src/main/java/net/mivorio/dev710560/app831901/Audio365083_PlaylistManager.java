/*
 * Loads, expands and saves the app's current playlist on the IntentService worker thread, one
 * queued intent at a time. The playlist is kept in a static field, and the status is held in
 * memory and also written to SharedPreferences, so other components can poll it through the static
 * readers. Results go out as local broadcasts. A cancel request is caught in onStartCommand on the
 * main thread, where it sets flags and cancels the live loader or expander. onHandleIntent checks
 * those flags once the blocking work returns.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio365083_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError, so it is volatile. It
	 * always matches the value that setStatus last wrote.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onStartCommand and never cleared, so once it is set, every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loading and saving: loadPlaylist and savePlaylist each replace it with a new
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private final static String ACTION_PREFIX = "net.mivorio.dev710560.app831901.Audio365083.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * The action prefix without its trailing dot, used as the preferences file name.
	 */
	private final static String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private final static String PREF_STATUS = "STATUS";
	public final static String EXTRA_FILENAME = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives a single service instance. The worker thread replaces it only after a
	 * successful load or expand, and it is also exposed through the static getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	public Audio365083_PlaylistManager() {
		super("Audio365083_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for LOADING or EXPANDING, as read from preferences rather than from an instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the in-memory field first, then persists it. commit() writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio365083_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return loadIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING, because during a save the field holds the saving
	 * loader. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
    	// Interrupt any loading or expanding
		if ((status != PlaylistStatus.SAVING)	// Don't interrupt saving
				&& (loader != null)
				&& (loader.isPending()
						|| loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null)
				&& (expander.isPending()
						|| expander.isRunning()))
			expander.cancel();

    	super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Each intent is handled serially on the worker thread. Every branch sets a status before it
	 * broadcasts, because broadcasts carry status.name().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing. Intents from createLoadIntent
				// always carry 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((playlistFilename == null)
						|| "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else
				{
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Cancellation wins over any result, so a playlist that loaded just before a
					// cancel is still reported as CANCELLED_LOADING.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else
					{
						// currentPlaylist is assigned before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new playlist.
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else
						{
							// EXTRA_STATUS carries the reason loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader
							// reported failure without throwing.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = null;
				String playlistToExpandId = "";

				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				final Playlist playlistCurrent = currentPlaylist;
				if (playlistCurrent == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (playlistCurrent != null)
				{
					playlistToExpand = playlistCurrent;
					playlistToExpandId = playlistToExpand.id;
				}
				
				// Each of the four ids must name a string array resource, because getStringArray
				// is called on all four.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables saving. A null filename is passed through, and
				// savePlaylist then reports ERROR_SAVING if saving was requested.
				final boolean saveAfterExpanding = ("".equals(playlistFilename))
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else if (playlistCurrent != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Assigned to the field so that onStartCommand and onDestroy can cancel it
						// while addTracks runs.
						expander = new Playlist.PlaylistExpander(playlistCurrent.id, playlistCurrent.title);
						if (expander != null)
						{
							final String[] extraExpandedFilenames = resources.getStringArray(filesResourceId);
							final String[] extraExpandedTitles = resources.getStringArray(titlesResourceId);
							final String[] extraExpandedDescriptions = resources.getStringArray(descriptionsResourceId);
							final String[] extraExpandedTrackTypes = resources.getStringArray(trackTypesResourceId);
							// Seeds the expander with the current playlist's arrays. addTracks
							// appends the resource arrays, and build produces a new Playlist,
							// leaving currentPlaylist itself unchanged until later.
							expander.files = playlistCurrent.files;
							expander.titles = playlistCurrent.titles;
							expander.descriptions = playlistCurrent.descriptions;
							expander.trackTypes = playlistCurrent.trackTypes;
							expandedPlaylist = expander.addTracks(extraExpandedFilenames, extraExpandedTitles, extraExpandedDescriptions, extraExpandedTrackTypes).build();
						}
					}
				}

				// Checked again after build, because a cancel can arrive from the main thread
				// while addTracks is running.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else 
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs in this same call and overwrites EXPANDED with SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, playlistFilename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds at this moment. A null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is then queued too, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. Each of
	 * these except cancellation and a non-throwing failure sets a distinct status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Taken before load(), so the age is measured from the moment loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				boolean loaded = !(loader.isCancelled()
					|| loader.hasFailed());
				
				if (loaded)
				{
					// Example: with the default max age of 86,400,000 ms and a timestamp saved two
					// days earlier, age is 172,800,000, which exceeds the max, so the result is
					// STALE. A negative age, meaning a timestamp in the future, is also treated as
					// stale.
					final long age = now - loader.timestamp;
					// A non-positive maximum age means the saved playlist never goes stale
					boolean tooOld = false;
					if (maxAgeMilliseconds > 0)
						tooOld = age < 0 || age > maxAgeMilliseconds;
					if (tooOld)
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. Otherwise it falls straight through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean successfully_saved = false;

		if ((playlist != null)
				&& (playlistFilename != null)
				&& !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel or destroy that arrives now refers to this
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
        	try {
        		loader.save(this, playlistFilename);
        		successfully_saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (successfully_saved)
			{
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
	        }
		}

		// Reached by every path that did not save, including rejected arguments and an
		// IOException.
		if (!successfully_saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Reports the status field as it stands, so callers must call setStatus before this. Null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String playlistFilename, String playlistToExpandId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistToExpandId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpandId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
