/*
 * Runs playlist loading, saving and expansion one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: loadPlaylist and savePlaylist wrap a PlaylistLoader, and expansion wraps a
 * PlaylistExpander seeded from the current playlist. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can read progress from any
 * context without binding to the service. The static currentPlaylist is the hand-off between
 * requests: a successful load or expansion stores it, and expand and save requests read it. A
 * cancel intent is handled in onStartCommand on the main thread, so it can reach work already
 * running on the worker.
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

public class Audio365079_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which runs before any onHandleIntent call, so every reply can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status written to preferences; volatile because onHandleIntent writes it
     * on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, used for both loads and saves; volatile so the main-thread cancel paths
     * in onStartCommand and onDestroy see the instance the worker thread just created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared anywhere here, so once set, every later load or
     * expand on this service instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist outlives this service instance within the process; load and expand
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist(){
        return Audio365079_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        Audio365079_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(getActionLoad(), null, context, Audio365079_PlaylistManager.class);
        intent.putExtra(getExtraFilename(), filename);
        intent.putExtra(getExtraMaxAge(), 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, so they see the state left by the last request even
     * after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        if( prefs != null ) {
            if (prefs.contains(getStoredStatus())) {
                String value = prefs.getString(getStoredStatus(), PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(getStoredStatus(), status.name());
                editor.commit();
            }
        }
    }

    private static String getStoredStatus(){
        return "STATUS";
    }

    public Audio365079_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio365079_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader still pending or running is marked cancelled, except while saving, so a save in
        // progress is not flagged as cancelled when the service goes away.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null && (expander.isPending() || expander.isRunning()) ){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (getActionLoad().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getExtraFilename());
                // Without the extra, the default of 86,400,000 ms (one day) applies;
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(getExtraMaxAge(), getDefaultMaxAge());
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: even a fully read playlist is dropped and
                // reported as CANCELLED_LOADING.
                if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }else if( playlist != null ){
                    if (playlist != null) {
                        final Intent reply = new Intent();
                        reply.setAction(getActionLoaded());
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful, uncancelled load replaces the shared playlist.
                        currentPlaylist = playlist;
                        reply.putExtra(getExtraFilename(), filename);
                        reply.putExtra(getExtraPlaylistId(), playlist.id);

                        broadcastManager.sendBroadcast(reply);
                    }
                }else{
                    // The status extra says why nothing loaded, e.g. STALE or NOT_FOUND as set by
                    // loadPlaylist, or still LOADING when the loader reported failure without
                    // throwing.
                    final Intent reply = new Intent();
                    reply.setAction(getActionNotLoaded());
                    reply.addCategory(Intent.CATEGORY_DEFAULT);

                    reply.putExtra(getExtraStatus(), status.name());
                    reply.putExtra(getExtraFilename(), filename);

                    broadcastManager.sendBroadcast(reply);
                }
            } else if (getActionExpand().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in currentPlaylist; with none, it ends in
                // ERROR_EXPANDING with a null playlist id.
                final Playlist original = currentPlaylist;
                boolean saveAfterExpanding = false;
                String playlistID = null;
                if( original != null ){
                    playlistID = original.id;
                    // Each missing resource ID extra reads as 0.
                    final int filesResourceID = intent.getIntExtra(getExtraFilesRes(), 0);
                    final int titlesResourceID = intent.getIntExtra(getExtraTitlesRes(), 0);
                    final int descriptionsResourceID = intent.getIntExtra(getExtraDescriptionsRes(), 0);
                    final int trackTypesResourceID = intent.getIntExtra(getExtraTrackTypesRes(), 0);
                    final String filename = intent.getStringExtra(getExtraFilename());
                    // A null filename passes this test, since it is only compared with the empty
                    // string; savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);
                    if( cancelRequested ){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                    }else{
                        playlist = null;
                        if (original != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResourceID);
                                    final String[] titles = resources.getStringArray(titlesResourceID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                    // The builder starts from the original's four track arrays,
                                    // and the resource arrays are then passed to addTracks before
                                    // build produces the new playlist.
                                    expander.files = original.files;
                                    expander.titles = original.titles;
                                    expander.descriptions = original.descriptions;
                                    expander.trackTypes = original.trackTypes;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives from onStartCommand while the playlist is being built
                    // is caught here, after the work, and the built playlist is discarded.
                    if(expander != null && expander.isCancelled() ){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if( playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the original playlist, before currentPlaylist is
                        // replaced by the expanded one just below.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(getActionExpanded());
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            reply.putExtra(getExtraPlaylistId(), playlist.id);

                            broadcastManager.sendBroadcast(reply);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see that first
                        // and then a separate SAVED or error broadcast.
                        if( saveAfterExpanding ){
                            savePlaylist(playlist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (getActionSave().equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(getExtraFilename());
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Error replies always carry the current status name; filename and playlist id are added only
     * when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistID){
        final Intent reply = new Intent();
        reply.setAction(getActionError());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(getExtraStatus(), status.name());
        if( filename != null ) {
            reply.putExtra(getExtraFilename(), filename);
        }
        if( playlistID != null ) {
            reply.putExtra(getExtraPlaylistId(), playlistID);
        }
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Succeeds only with a playlist and a non-empty filename; every other outcome, including an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename){
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so a cancel intent can reach this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if( loader == null ){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent reply = new Intent();
                reply.setAction(getActionSaved());
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(getExtraFilename(), filename);
                broadcastManager.sendBroadcast(reply);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file loads without cancellation or failure and passes the age check;
     * the status tells which case occurred, except that a cancelled or failed load leaves it
     * unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maxAge rejects files older than it (or dated in the future)
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // currentTime, age exceeds maxAge and the result is STALE; a maxAge of 0 or
                    // less skips the check.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionCancel().equals(action)) {
                cancelRequested = true;
                if( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null ){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // onHandleIntent has no branch for the cancel action, so if the queued cancel intent is
        // handled there, it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action and broadcast names are this prefix plus a suffix; receivers must register for the
     * same full strings.
     */
    public static String getActionPrefix(){
        return "net.mivorio.dev710560.app831901.Audio365079.PlaylistManager.";
    }
    private static String getPreferencesName(){
        return "net.mivorio.dev710560.app831901.Audio365079.PlaylistManager";
    }
    private static String getActionError(){ return getActionPrefix() + "broadcast.ERROR"; }
    private static String getActionLoad(){
        return getActionPrefix() + "action.LOAD";
    }
    private static String getActionSave(){
        return getActionPrefix() + "action.SAVE";
    }
    private static String getActionExpand(){
        return getActionPrefix() + "action.EXPAND";
    }
    private static String getActionCancel(){
        return getActionPrefix() + "action.CANCEL";
    }
    private static String getActionLoaded(){
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }
    private static String getActionNotLoaded(){
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }
    private static String getActionSaved(){
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }
    private static String getActionExpanded(){
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    /**
     * Extra keys use their own fixed prefix, separate from the action prefix.
     */
    private static String getExtraFilename(){
        return  "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME";
    }
    private static String getExtraStatus(){
        return  "net.mivorio.dev710560.app831901.PlaylistManager.extra.STATUS";
    }
    private static String getExtraPlaylistId(){
        return  "net.mivorio.dev710560.app831901.PlaylistManager.extra.PLAYLIST_ID";
    }
    private static String getExtraMaxAge(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }
    private static String getExtraSaveAfterExpanding(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    private static String getExtraFilesRes(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.FILES_RES_ID";
    }
    private static String getExtraTitlesRes(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.TITLES_RES_ID";
    }
    private static String getExtraDescriptionsRes(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }
    private static String getExtraTrackTypesRes(){
        return "net.mivorio.dev710560.app831901.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits without overflow before
     * widening to long.
     */
    private static long getDefaultMaxAge(){
        return 1000 * 60 * 60 * 24;
    }
}
