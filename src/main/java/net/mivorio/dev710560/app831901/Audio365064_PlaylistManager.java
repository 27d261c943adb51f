/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request arrives as an intent whose action is built from the private constants at the end of
 * the class. Loading and expanding store their result in a static current playlist, and later
 * expand and save requests read it, so they depend on an earlier successful load or expand. Each
 * status change is written both to a volatile field and to shared preferences, so other components
 * can poll it through the static helpers without binding to the service. Results and failures go
 * out as local broadcasts carrying the filename, playlist id or status name.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import net.mivorio.dev710560.app831901.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app831901.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365064_PlaylistManager extends IntentService 
{

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onStartCommand or
     * onHandleIntent, so every broadcast below can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so for the rest of this instance's life,
     * loads report CANCELLED_LOADING and expands report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty. Successful loads and expands replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------

    public Audio365064_PlaylistManager() 
	{
        // IntentService uses this name for the worker thread it creates to run onHandleIntent.
        super("Audio365064_PlaylistManager");
    }

    //------------------------------------------------------------------
    // Life cycle methods
    //------------------------------------------------------------------

    @Override
    public void onCreate() 
	{
        super.onCreate();
        // Get a reference to broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
	{
        // The loader field is also reused by savePlaylist, so a pending or running loader is
        // marked cancelled only when the status is not SAVING. This leaves a save in progress
        // untouched.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
		{
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        // Cancel is handled here on the main thread because onHandleIntent sees an intent only
        // after the earlier queued ones have finished, by which time the work would already be
        // done.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
            cancelled = true;
            if(loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        // Passing the cancel intent on queues it like any other intent, which is why
        // onHandleIntent has an empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
	{
        String action;
        String filename;
        String playlistId;
        long maxAge;

        if(intent != null)
		{
            action = intent.getAction();
            if(ACTION_LOAD.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent sends 0 instead, which makes loadPlaylist skip the age check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);  // 24 hours

                // An empty filename is put in the error broadcast, while a null one is left out,
                // so receivers may see only the ERROR_LOADING status.
                if(filename == null || "".equals(filename))
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns, so a playlist that was read while
                // a cancel arrived is discarded rather than published.
                if (cancelled || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled()))
				{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers stale, missing and unreadable files, and loaders that
                // reported cancellation or failure. The status sent below tells these cases apart.
                if(playlist != null)
				{
                    // Notify via a local broadcast that
                    // a new playlist is loaded and ready for use.
                    if(playlist != null)
					{
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
				else
				{
					// broadcast that we could not load the desired playlist
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING when
					// the loader reported failure without throwing.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errorIntent);
				}
            }
			else if(ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Taking a local copy of the static field keeps the whole expansion working on one
                // playlist, even if the field is replaced meanwhile.
                Playlist loaded = currentPlaylist;

                if (loaded != null) 
				{
                    playlistId = loaded.id;

                    // Callers must supply all four string-array resource ids. A missing extra
                    // yields 0, which getStringArray cannot resolve.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracks = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this check, so save may still be true. savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(expandedFilename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    }
                    else if (loaded != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder starts from the current playlist's id and title and
                            // copies its track lists, so the expanded playlist keeps the same
                            // identity.
                            expander = new PlaylistExpander(loaded.id, loaded.title);
                            if (expander != null)
                            {
                                String[] sFiles = resources.getStringArray(files);
                                String[] sTitles = resources.getStringArray(titles);
                                String[] sDescs = resources.getStringArray(descs);
                                String[] sTracks = resources.getStringArray(tracks);

                                // These assignments hand the expander the loaded playlist's own
                                // list objects instead of copies, and addTracks then appends the
                                // four resource arrays to them.
                                expander.files = loaded.files;
                                expander.titles = loaded.titles;
                                expander.descriptions = loaded.descriptions;
                                expander.trackTypes = loaded.trackTypes;

                                playlist = expander.addTracks(sFiles, sTitles, sDescs, sTracks).build();
                            }
                        }
                    }

                    // Checked after build returns, because a cancel from the main thread can land
                    // while the expander is running.
                    if(expander != null && expander.isCancelled())
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null)
					{
                        // Notify that the expanded playlist is ready for play.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and this
                        // happens before setCurrentPlaylist replaces it.
                        AudioService.onPlaylistExpanded(loaded);
                        if(playlist != null)
						{
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        if (save) 
						{
                            // Saving happens after the expanded broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, expandedFilename);
                        }
                    }
					else
					{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
				else
				{
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if(ACTION_SAVE.equals(action))
			{
                setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded or expanded, this is null and savePlaylist reports
                // ERROR_SAVING.
                Playlist loaded = currentPlaylist;
                String saveFilename =  intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loaded, saveFilename);
            }
			else if(ACTION_CANCEL.equals(action))
			{
                // Do nothing. Handled in onStartCommand.
            }
        }
    }

    /**
     * Shared by the save action and save-after-expand. It replaces the loader field with a saving
     * loader, which is why onDestroy checks for SAVING before cancelling the loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if(loader == null) return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            }
            catch (IOException e)
            {
                // A write failure is reported as ERROR_SAVING with the filename, and the current
                // playlist is left unchanged.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //------------------------------------------------------------------
    // Utility methods
    //------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAge)
	{
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if(loader == null) return playlist;

        try
		{
            // The clock is read before loading, so a file's age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed loader returns null without changing the status, which
            // therefore stays LOADING.
            if (loader.isCancelled() ||
                 loader.hasFailed()) return playlist;

            // For example, a timestamp 30 minutes old gives an age of 1,800,000 ms, which is
            // within the 86,400,000 ms default. A timestamp in the future gives a negative age,
            // which also counts as stale. A maxAge of 0 or less skips this check.
            long age = (now - loader.timestamp);
            if (maxAge > 0L && (age <0 || age > maxAge))
			{
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
		catch(FileNotFoundException e)
		{
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // other order, the general handler would turn NOT_FOUND into ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
		catch(IOException e)
		{
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The field serves this instance, and the preference serves the static readers, which may run
     * in any component.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, so they work when no service instance is running
     * and reflect the last status this service wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
	{
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status field, so callers set the status first. A null filename or id is
     * left out of the intent.
     */
    private void broadcastError(String filename, String id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns the same string that ACTION_PARCEL and BROADCAST_LOCAL start with, without their
     * "action." or "broadcast." endings.
     */
    static public String getActionPrefix() {
        return "net.mivorio.dev710560.app831901.Audio365064.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio365064_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Ignore staleness
        return intent;
    }

    /**
     * Package-level static access lets other components replace the playlist that expand and save
     * will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio365064_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //------------------------------------------------------------------
    // Static constants
    //------------------------------------------------------------------

	private static final String PACKAGE = "net.mivorio.dev710560.app831901.";
	private static final String GUID_PREFIX = "Audio365064.PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE + "Audio365064.PlaylistManager";

	/**
	 * Actions and broadcasts share PACKAGE + GUID_PREFIX, while extras use a shorter prefix, so
	 * these two families of names never overlap.
	 */
	private static final String ACTION_PARCEL = PACKAGE + GUID_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PARCEL + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PARCEL + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PARCEL + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PARCEL + "CANCEL";

	// Extras use the package without the GUID prefix
	private static final String EXTRA_LOCAL = PACKAGE + "PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_LOCAL + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_LOCAL + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_LOCAL + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_LOCAL + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_LOCAL + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_LOCAL + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_LOCAL + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_LOCAL + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_LOCAL + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_LOCAL = PACKAGE + GUID_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_LOCAL + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_LOCAL + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_LOCAL + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_LOCAL + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_LOCAL + "ERROR";

}
