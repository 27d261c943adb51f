/*
 * An IntentService that loads, extends and saves one shared static playlist on its worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action.
 * LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND appends tracks from
 * string-array resources through Playlist.PlaylistExpander. SAVE writes currentPlaylist back to a
 * file. Each branch records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static is-helpers can query progress from other components. CANCEL is
 * handled in onStartCommand on the main thread: it flags the loader and expander and stops the
 * service, and the worker checks those flags after loading or expanding.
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

public class Audio365076_PlaylistManager extends IntentService 
{
    /**
     * Written only by onStartCommand on the main thread and read by the worker thread, hence
     * volatile. It is never reset, so once set it affects every later intent handled by this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * A new loader is created for every load and every save. It is a field so that onStartCommand
     * and onDestroy can mark whichever loader is current as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
     * report it by name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.action.CANCEL";
    /**
     * Static, so it is shared across service instances and with the static get and set methods.
     * LOAD and EXPAND replace it on success, and SAVE and EXPAND read it, so an EXPAND or SAVE
     * with no playlist set ends in an error status.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate, which IntentService runs before delivering any intent, so the handlers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio365076_PlaylistManager(){
        // Names the worker thread IntentService creates to run onHandleIntent.
        super("Audio365076_PlaylistManager");
    }
    
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a load
     * started through this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String fName)        {
        Intent intent = new Intent(Audio365076_PlaylistManager.ACTION_LOAD, null, context, Audio365076_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", fName);
        intent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the common prefix of every action and broadcast string in this class. A receiver can
     * match, for example, the PLAYLIST_LOADED broadcast by checking that its action starts with
     * this value.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.";
    }
    
    /**
     * Returns the parsed playlist only when the loader was neither cancelled nor failed and the
     * stored timestamp is within maxAge. The stale, not-found and I/O-error paths each set a
     * status explaining the null; the cancelled or failed path returns without changing it.
     */
    private Playlist loadPlaylist(String fName, long maxAge)
    {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (null != playlistStorage)
        {
            try
            {
                // The clock is read before the load runs, so age is measured against the moment
                // the request started.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, fName);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
                {
                    return playlist;
                }
                long age = now - playlistStorage.timestamp;
                // A maxAge of 0 skips the test entirely. With maxAge 1000 and a timestamp 1500 ms
                // before now, age is 1500 > 1000, so the result is STALE. A timestamp in the
                // future gives a negative age and is treated as stale too.
                if (maxAge > 0L && (age < 0L || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStorage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus, so it works from any context even when no
     * service instance is running. It returns UNKNOWN when nothing is stored. A stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }   
    
    /**
     * Carries the current status name as the reason, so callers set the status first. The filename
     * and playlist-id extras are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String fName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
        if (fName != null)
            broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", fName);
        if (playlistId != null)
            broadcastIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Every path that does not reach the successful return ends in ERROR_SAVING plus an error
     * broadcast carrying the filename. That covers a null playlist, a null or empty name, and an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fName)
    {
        if (playlist != null && fName != null && ! "".equals(fName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            try
            {
                playlistStorage.save(this, fName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", fName);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fName, null);
    }
    
    /**
     * Updates the field and the shared preference together. commit() writes synchronously, so a
     * readStatus from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager", Context.MODE_PRIVATE);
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

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so it
     * reflects the last setStatus of any service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left running. A running or pending load is marked cancelled, and
        // an active expander is cancelled.
        if (status != PlaylistStatus.SAVING)        {
            if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending()))
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                // The fallback constant applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (fName == null || "".equals(fName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fName, maxAge);
                // Checked after loading because a cancel can arrive while loadPlaylist is blocked.
                // The expander flag counts too, because one CANCEL marks both.
                if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fName, null);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before broadcasting, so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", fName);
                    loadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Reports whatever status loadPlaylist left, for example STALE when the file was
                // older than maxAge or NOT_FOUND when the file is missing.
                notLoadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", fName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local so that a concurrent setCurrentPlaylist cannot
                // change the source during the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource. They default to 0 when the extra
                    // is absent, and getStringArray throws Resources.NotFoundException for an id
                    // that does not exist.
                    int resIdFiles = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fName = intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test. If the save flag is set, savePlaylist then
                    // rejects the null and the final status is ERROR_SAVING.
                    if (! "".equals(fName))
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // no return: the missing result is also reported as an expanding error below
                        expandedPlaylist = null;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null)
                            {
                                // The expander starts from the source's four parallel arrays.
                                // addTracks appends the resource arrays, and build produces a new
                                // playlist, so sourcePlaylist itself is not replaced.
                                playlistExpander.files = sourcePlaylist.files;
                                playlistExpander.titles = sourcePlaylist.titles;
                                playlistExpander.descriptions = sourcePlaylist.descriptions;
                                playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                                expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(resIdFiles), resources.getStringArray(resIdTitles), resources.getStringArray(resIdDescriptions), resources.getStringArray(resIdTrackTypes)).build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // Checked again after addTracks, since a cancel may have arrived while the
                    // expansion was running.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev710560.app831901.Audio365076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED
                            // already see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // When saving follows, its outcome, SAVED or ERROR_SAVING, overwrites the
                        // EXPANDED status.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fName);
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
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else
            {
                if (ACTION_SAVE.equals(action))
                {
                    // Set here even for input that savePlaylist will reject. For valid input,
                    // savePlaylist sets SAVING again.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // cancelling is handled in onStartCommand
                ACTION_CANCEL.equals(action);
            }
        }
    }
    
    /**
     * Runs on the main thread even while the worker is busy, so a cancel takes effect immediately
     * instead of waiting behind the current job. The intent is still passed to super, which queues
     * it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
