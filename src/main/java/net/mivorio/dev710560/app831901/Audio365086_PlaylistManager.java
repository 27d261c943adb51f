/*
 * Runs playlist jobs in the background, one intent at a time on the IntentService worker thread:
 * load a playlist from a file, expand the current playlist with tracks from string-array
 * resources, save the current playlist, or cancel. Each outcome goes out as a local broadcast, and
 * every status change is stored both in a field and in SharedPreferences, so the static readers
 * can query it from any context. The most recently loaded or expanded playlist is kept in a static
 * field that other code can also read or replace. Cancel intents are handled at once on the main
 * thread in onStartCommand by flagging the running loader and expander, and the worker checks
 * those flags after loading or building. Expand and save work on the current playlist, so a load
 * or setCurrentPlaylist must come first.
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

public class Audio365086_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist; expand and save read it, and a successful load or
     * expand replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing here resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio365086_PlaylistManager()
    {
        super("Audio365086_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, which accepts a stored
     * playlist of any age when the limit is zero or less.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio365086_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names are this prefix plus a suffix; readStatus and setStatus drop the
     * trailing dot to name the preferences file.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev710560.app831901.Audio365086.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and the framework calls onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is the one writing the file and is left alone; a loading loader
        // gets the CANCELLED state, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect now rather than after the queued work it is meant to stop.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelRequested = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is handed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String filename;
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                // The default of one day (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when
                // the extra is absent; createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 *
                        1000L);
                // Fails before any loader is made; broadcastError omits the filename extra when it
                // is null but includes an empty one.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns, so a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander
                            .isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one; loadPlaylist has already set
                    // FRESH.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra(
                                    "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The status broadcast here comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
                // partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0, which is not a valid resource, so getStringArray
                // throws unless all four extras are supplied.
                int filesResId = intent.getIntExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, since it is not equal to "", and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else
                {
                    Resources res;
                    if (sourcePlaylist != null && (res = getResources()) != null)
                    {
                        // Kept in the field so a cancel or onDestroy can reach it; it starts from
                        // the source playlist's four lists, addTracks receives the four resource
                        // arrays, and build returns the expanded playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander activeExpander = expander;
                            activeExpander.files = sourcePlaylist.files;
                            activeExpander.titles = sourcePlaylist.titles;
                            activeExpander.descriptions = sourcePlaylist.descriptions;
                            activeExpander.trackTypes = sourcePlaylist.trackTypes;
                            expandedPlaylist = activeExpander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is seen here, after the work has
                // finished.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told about the source playlist before the static field switches
                // to the expanded one.
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist then moves the status from EXPANDED to SAVING and on to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever the static field holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // The cancel was already acted on in onStartCommand, so there is nothing left to
                // do here.
                return;
            }
        }
    }

    /**
     * Returns null unless a stored playlist loads and is fresh enough, setting the status on the
     * way.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so age is measured from when the request started.
                // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
                // the playlist is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without setting a status, so onHandleIntent either reports the cancel or
                // broadcasts not-loaded with the status still at LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return result;
                }
                long ageMilliseconds = now - loader.timestamp;
                // A negative age, meaning a timestamp after now, also counts as stale unless the
                // limit is zero or less.
                if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
                {
                    // If readPlaylist throws an IOException, FRESH is never set and the catch
                    // below records ERROR_LOADING.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    // The stored playlist is older than the allowed maximum age.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or it could never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Any missing input skips straight to the error status and broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, which is why onDestroy checks for SAVING
            // before it touches the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which is reached only by invalid
                // input or an IOException.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Static and driven by SharedPreferences, so callers outside the service can query it; valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name is the action prefix without its trailing dot, and it must match
        // setStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // With no stored key, the result stays UNKNOWN.
        if (preferences != null && preferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the status field, so callers set the status first; the filename and id extras are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * True for LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code install a playlist that a later expand or save will use, without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The field is updated first so that broadcasts read the new value; commit writes
     * synchronously, so readStatus in any component sees the status once this returns.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()
                - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
