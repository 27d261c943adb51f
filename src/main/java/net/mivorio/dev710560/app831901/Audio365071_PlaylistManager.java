/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the rest of the app through local broadcasts. A request arrives as
 * an intent carrying one of the ACTION_ strings and its extras, and onHandleIntent sends it to
 * loadPlaylist, the expand branch or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and in private shared preferences, so the static
 * getStatus helpers can read it from anywhere in the process. The last loaded or expanded playlist
 * is held in a static field that expand and save read, so those need a playlist put there earlier
 * by a load, an expand or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the
 * calling thread and flag the running loader or expander.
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

public class Audio365071_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX="net.mivorio.dev710560.app831901.Audio365071.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Every broadcast goes out through LocalBroadcastManager with CATEGORY_DEFAULT; LOADED and
     * EXPANDED carry the playlist id, while NOT_LOADED and ERROR carry the status name in
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any stored playlist with that name is accepted; without this extra
     * onHandleIntent would use its 24 hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD,null,context,Audio365071_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "net.mivorio.dev710560.app831901.Audio365071.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Reads the status last written by setStatus from private shared preferences and returns
     * UNKNOWN when nothing has been stored yet. The stored text must be the name of a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings!=null) {
            if (settings.contains(PREFS_KEY_STATUS)) {
                String s = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * These checks are built on getStatus, and each call reads the preference again, so two calls
     * can see different values while the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it is shared by every instance of the service and by callers in the same process.
     * ACTION_EXPAND and ACTION_SAVE read it, a successful load or expand replaces it, and it is
     * lost when the process ends.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread writes these fields in onHandleIntent, while onStartCommand and onDestroy
     * read them on the main thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * service instance is treated as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns null when the loader is cancelled or reports failure, when the stored copy is stale,
     * when the file is missing, or when reading throws. STALE, NOT_FOUND and ERROR_LOADING record
     * the last three cases, while a cancel or a reported failure leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (!(loader==null)) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled()&&!loader.hasFailed()) {
                    // The value is the age of the stored copy in milliseconds. With maxAgeMillis
                    // 86400000 and a timestamp 90000000 ms before loadStart, the age 90000000 is
                    // over the limit and the result is STALE; a timestamp after loadStart gives a
                    // negative age and is also STALE.
                    long loadDuration = loadStart-loader.timestamp;
                    // A stored playlist older than maxAgeMillis (or dated in the future) is treated as stale
                    if (maxAgeMillis>0 && (loadDuration<0||loadDuration>maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is read out only after the age check passes, and AudioService
                    // is told about it before onHandleIntent broadcasts LOADED.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a new loader that wraps it, and SAVED is broadcast
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null||filename==null||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader goes into the shared field, so onStartCommand can flag it on
            // cancel; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent signalIntent = new Intent();
                signalIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                signalIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(signalIntent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename);
            }
        }
    }

    /**
     * IntentService needs a name for its worker thread, and this constructor must stay public with
     * no arguments so the system can create the service.
     */
    public Audio365071_PlaylistManager() {
        super("Audio365071_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onHandleIntent and every broadcast helper send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING. A running or pending load,
        // and any running or pending expander, are marked cancelled when the service is destroyed.
        if (status!=PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isRunning()||expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default applies only when the extra is absent, and createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 24 hours
                if (filename!=null&&!"".equals(filename)) {
                    playlist = loadPlaylist(filename,maxAgeMillis);
                    // A cancel raised during the load wins even if a playlist was read.
                    // currentPlaylist then keeps its old value and only an error broadcast goes
                    // out.
                    if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else {
                        if (playlist!=null) {
                            if (playlist != null) {
                                Intent signalIntent = new Intent();
                                signalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                signalIntent.putExtra(EXTRA_FILENAME, filename);
                                signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(signalIntent);
                            }
                        } else {
                            Intent signalIntent = new Intent();
                            signalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status holds what loadPlaylist recorded, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            signalIntent.putExtra(EXTRA_STATUS, status.name());
                            signalIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(signalIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                boolean saveAfterExpanding = false;

                // Expansion works on the shared playlist and not on anything in the intent; with
                // no playlist loaded it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist!=null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // A missing id reads as 0, and Resources.getStringArray throws NotFoundException
                // for id 0, so callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test. If saving is then requested, savePlaylist
                // rejects the null name with ERROR_SAVING after the expansion has already been
                // broadcast.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                }

                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                } else if(playlist!=null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before any work starts, so a cancel
                        // from onStartCommand can reach it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
                        if (expander!=null) {

                            String[] audioFiles = res.getStringArray(filesResId);
                            String[] audioTitles = res.getStringArray(titlesResId);
                            String[] audioDescriptions = res.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the tracks of the playlist it
                            // was built from.
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;
                            result = expander.addTracks(audioFiles,audioTitles,audioDescriptions,audioTrackTypes).build();
                        }
                    }
                }
                // Checked after the build, so a cancel that arrives during expansion discards any
                // result and leaves currentPlaylist unchanged.
                if (expander!=null&&expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                if (result!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (result!=null) {
                        Intent signalIntent = new Intent();
                        signalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        signalIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(signalIntent);
                    }
                    // Saving runs in this same worker call, after EXPANDED has been broadcast, and
                    // uses the filename from the expand intent.
                    if (saveAfterExpanding) {
                        savePlaylist(result,filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared at this moment; a null playlist ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist,filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the status in the field and commits it synchronously to shared preferences, so a
     * getStatus call right after sees the new value. broadcastError reads the field, so the status
     * must be set before an error is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor!=null) {
                prefsEditor.putString(PREFS_KEY_STATUS,status.name());
                prefsEditor.commit();
            }
        }

    }

    private void broadcastError(String filename) {
        broadcastError(filename,null);
    }

    /**
     * Error broadcasts always carry the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent signalIntent = new Intent();
        signalIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        signalIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            signalIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(signalIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
