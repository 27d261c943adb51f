/*
 * Keeps an in-memory AudioCacheMap of audio download items for one current cache file, and
 * coordinates separate services that download files (FileDownloader), read and write cache files
 * (AudioCacheLoader, AudioCacheSaver) and record downloads in other cache files
 * (AudioCacheUpdater). Those services answer through local broadcasts, which four inner receivers
 * registered in onCreate turn into map updates and AudioCache broadcasts of their own. A static
 * map of cache maps keyed by filename is how maps pass between this service and the loader and
 * saver, since intents carry only the filename. The activeDownloads count and the
 * downloadingFilenames set decide when the service leaves the foreground. Dirtiness is
 * lastChangeTime compared with lastSaveTime, and it triggers a save when the last download ends
 * and on destroy.
 */
package net.mivorio.dev710560.app831901;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatus {

    /**
     * Filename key of the cache file that the map in cache belongs to; empty until a file is set.
     * Downloader events whose AUDIO_CACHE_FILENAME equals it are treated as belonging to the
     * current map.
     */
    private String currentFilename = "";
    /**
     * Filename waiting to be loaded once the running save replies; each saver reply loads it and
     * then clears it, and loadFile also clears it when it starts that same file.
     */
    private String pendingFilename = "";
    /**
     * Filename of the load request still outstanding. Loader CANCELLED, FILE_NOT_FOUND and ERROR
     * replies for any other name are ignored. It is reset to empty when the loader receiver is
     * registered and when it is unregistered.
     */
    private String loadingFilename;
    /**
     * Number of downloads started by download() that have not yet ended; each end path decrements
     * it and clamps it at zero, and reaching zero triggers a save if dirty and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is in progress for this service; created lazily and set back to null
     * whenever it empties, so null means no downloads are in progress.
     */
    private Set<String> downloadingFilenames;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by item status changes and finished loads; the map is dirty while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save was launched; a successful save copies it into lastSaveTime rather
     * than the reply time.
     */
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Process-wide maps keyed by cache filename, shared with whatever else calls registerCache or
     * getCache; created on first registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores cache under key, or removes the entry when cache is null; an empty or null key does
     * nothing.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(key, cache);
        } else {
            caches.remove(key);
        }
    }

    /**
     * Returns null for an empty or null key, before any registration, or when nothing is stored
     * under key.
     */
    public static AudioCacheMap getCache(String key) {
        if ((key == null) || (key.length() <= 0)) {
            return null;
        }
        if (caches == null) {
            return null;
        }
        return caches.get(key);
    }

    /**
     * Saves the current map under currentFilename only when it is dirty; startSave drops the
     * request while currentFilename is empty, so nothing is saved before a file has been set.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that the cache file key is absent, as
     * boolean "notfound_" + key; preload reads this flag and skips such files. apply() writes in
     * the background without waiting.
     */
    private static void markNotFound(Context context, String key) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Hands a save of cache under key to AudioCacheSaver. The map is registered first because the
     * intent carries only the filename. Empty key, null map, or a save of the same file already
     * running (savingFilename) makes this a no-op until the saver replies.
     */
    private void startSave(String key, AudioCacheMap cache) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (key.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key, cache);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", key);
        // Set before the saver starts so a second request for the same file is refused, and so
        // saver replies can be matched against it.
        savingFilename = key;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
        // startService below that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Receives results of deletions performed by the map itself and reports them as AudioCache
     * DELETED, or as ERROR with the unable_to_delete_file message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for currentFilename. Package-visible, replaced by setCurrentFile and by merge-and-delete
     * loads, and null after onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Makes key the current file. With no registered map for key, a fresh empty map is registered
     * and a load is requested; the loader's LOADED reply later calls this again with save true.
     * With a registered map, it is adopted and gets this service's listeners. When save is true
     * and the maps differ, merge is called on it with the outgoing map first.
     */
    private void setCurrentFile(String key, boolean save) {
        AudioCacheMap loaded = getCache(key);
        if (loaded == null) {
            cache = new AudioCacheMap(mapListener);
            cache.itemCallback = itemListener;
            registerCache(key, cache);
            // The new map is registered before loadFile so the loader reply can find a map under
            // the same key.
            loadFile(key);
        } else {
            loaded.deleteListener = mapListener;
            loaded.itemCallback = itemListener;
            if (save) {
                if ((cache != null) && (loaded != cache)) {
                    loaded.merge(cache);
                }
            }
            cache = loaded;
        }
        // Assigned last, so currentFilename still names the old file while the maps are being
        // swapped.
        currentFilename = key;
    }

    /**
     * Example: a change at 5000 ms and a save started at 4000 ms gives 5000 > 4000, so dirty; once
     * a save started at 6000 ms replies SAVED, it is clean again.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one notification builder lazily on channel "audio_cache" and reuses it for the
     * foreground notification and for progress updates. It is ongoing, alerts only once and shows
     * no time, so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under key, whatever file that map was loaded from.
     */
    private void saveCache(String key) {
        startSave(key, cache);
    }

    /**
     * Adds key to the in-progress set, creating it first if it is null; an ArraySet ignores a
     * duplicate key.
     */
    private void addDownloading(String key) {
        if (downloadingFilenames == null) {
            downloadingFilenames = new ArraySet<>();
        }
        downloadingFilenames.add(key);
    }

    /**
     * Sends a generic AudioCache ERROR whose FILE extra is empty and which has no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader replies. There are two kinds of load: plain loads of the current
     * file from loadFile, and loads flagged MERGE_AND_DELETE, started by preload, that fold
     * another cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = "";
                boolean finished = false;
                String full = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                if ((full != null) && (full.length() > 0)) {
                    // Merge path: when a map is registered under the other file's name, merge is
                    // called on it with the current map, it becomes current under currentFilename,
                    // the other file is deleted and flagged not found, and its registry entry is
                    // removed.
                    if (intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean continuing = false;
                        key = full;
                        // The current file is never merged into itself.
                        if ((key != null) && (key.length() > 0) && (!key.equals(currentFilename))) {
                            AudioCacheMap loaded = getCache(key);
                            if (loaded != null) {
                                if (loaded != null) {
                                    loaded.deleteListener = mapListener;
                                    loaded.itemCallback = itemListener;
                                    if ((loaded != cache) && (cache != null)) {
                                        loaded.merge(cache);
                                    }
                                    cache = loaded;
                                    registerCache(currentFilename, cache);
                                }
                                // Only a registered map for key lets the merge go on; otherwise
                                // nothing further happens and no LOADED is sent.
                                continuing = true;
                            }
                        }
                        if (continuing) {
                            File newFile = getFileStreamPath(key);
                            final String path = newFile.getAbsolutePath();
                            if (newFile.exists()) {
                                // The deletion result is not used; the not-found flag and registry
                                // removal happen whether or not the file is removed.
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Flagging the file makes later preload calls for it do nothing, even
                            // if the asynchronous deletion fails.
                            markNotFound(AudioCacheService.this, key);
                            if ((key != null) && (key.length() > 0)) {
                                if (caches != null) {
                                    caches.remove(key);
                                }
                            }
                            finished = true;
                        }
                    } else {
                        // Plain load: a reply is accepted only for the file that is still current.
                        // Replies for any other name return here without touching loadingFilename
                        // or sending LOADED.
                        key = full;
                        if (key.equals(currentFilename)) {
                            // With save true, the in-memory map is combined into the registered
                            // map through merge, so statuses changed while the load ran are kept.
                            setCurrentFile(key, true);
                        } else {
                            return;
                        }
                        if (key.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        loadingFilename = "";
                        finished = true;
                    }
                }
                // A finished load marks the map dirty so the next saveIfChanged writes it. On the
                // merge path, LOADED carries the merged file's name, not currentFilename.
                if (finished) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only if it is the outstanding one; clearing
                // loadingFilename lets loadFile request that file again.
                String key = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                if ((key != null) && (key.equals(loadingFilename))) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String full = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                // For a merge-and-delete load, a missing file is flagged so preload stops asking
                // for it, and nothing is broadcast. A plain load of the outstanding file reports a
                // generic error instead.
                if (intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, full);
                } else {
                    if ((full != null) && (full.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-and-delete loads are dropped with no flag or broadcast, so a
                // later preload may retry that file.
                if (intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.MERGE_AND_DELETE", false)) {
                } else {
                    final String full = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                    if ((full != null) && (full.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the cache file key. Empty key, or a load of the same key
     * already outstanding, does nothing. loadingFilename is set before the start so replies can be
     * matched, and a pending request for the same file is dropped because it is now being served.
     */
    final void loadFile(String key) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if (key.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", key);
        loadingFilename = key;
        startService(intent);
        if (key.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * The setItem methods forward to the current map; its itemCallback then marks the map dirty
     * and broadcasts the change. With no map, after onDestroy, they do nothing.
     */
    public final void setItemProgress(String key, int status) {
        if (cache != null) {
            cache.setProgress(key, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean add) {
        if (cache != null) {
            cache.setDownloaded(key, add);
        }
    }

    /**
     * Requests a merge-and-delete load of another cache file unless it is empty, flagged not found
     * in preferences, or already current. filename must not be null, since length() is called on
     * it first.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean in = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    in = (prefs.getBoolean("notfound_" + filename, false));
                }
            }
            if (!in) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", filename);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the current file. Empty or unchanged names do nothing. With a current file, the old
     * map is saved under the old name and the new one is adopted or loaded without merging.
     * Example: current "a", switch to "b" with no map registered: "a" is saved, an empty map for
     * "b" is registered and "b" is loaded. With no current file yet, the unnamed map is merged
     * into any registered map for the new name.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
        } else {
            return;
        }
        // Also reached when cache is null, so a switch after onDestroy still installs a map.
        setCurrentFile(filename, false);
    }

    /**
     * True only when fromUri is in the in-progress set; false for null or when no download is in
     * progress.
     */
    final boolean isDownloading(String fromUri) {
        if (downloadingFilenames != null) {
            if (fromUri != null) {
                if (downloadingFilenames.contains(fromUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles FileDownloader broadcasts; every action is tested by its own if. An event counts for
     * this service when its AUDIO_CACHE_FILENAME equals the current file, or when the current map
     * tracks its URI. A missing filename extra makes isCurrent false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String receivedFilename = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent;
            if (receivedFilename != null) {
                isCurrent = receivedFilename.equals(currentFilename);
            } else {
                isCurrent = false;
            }
            if ("net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Marks the item DOWNLOADING, adds it to the in-progress set, and
                    // re-broadcasts the event as AudioCache DOWNLOADING with the same URI and
                    // path.
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
                        downloading.putExtra("net.mivorio.dev710560.app831901.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Decides whether this completion decrements activeDownloads; only downloads this
                // service started should be counted.
                boolean countActive = true;
                String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.TO_PATH");
                        // The status change runs itemListener, which marks the map dirty so the
                        // downloaded flag gets saved.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent != null) {
                            // Sends the caller's autoplay PendingIntent if one came with the
                            // download; a cancelled PendingIntent is ignored.
                            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
                            if (autoplay) {
                                PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT");
                                if (pendingIntent != null) {
                                    try {
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                            // A download recorded for another cache file counts only if it is in
                            // this service's in-progress set.
                            if (!isCurrent) {
                                if (isDownloading(fromUri)) {
                                } else {
                                    countActive = false;
                                }
                            }
                        }
                        if (downloadingFilenames != null) {
                            downloadingFilenames.remove(fromUri);
                            if (downloadingFilenames.isEmpty()) {
                                downloadingFilenames = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // When the last counted download ends, a dirty map is saved and the
                        // service leaves the foreground, removing its notification, since
                        // stopForeground(true) removes it. The same steps repeat in the CANCELLED,
                        // ERROR and updater paths.
                        if (countActive) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download recorded for another cache file, or with no filename, is handed
                    // to AudioCacheUpdater to be written into that file. This runs even when the
                    // current map does not track the URI. The request carries all original extras,
                    // including any autoplay ones, and needs a non-empty filename, URI and path.
                    if (!isCurrent) {
                        // Record the download in the cache file it belongs to
                        final String toPath = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.TO_PATH");
                        if ((receivedFilename != null) && (receivedFilename.length() > 0)) {
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if ((toPath != null) && (toPath.length() > 0)) {
                                    Intent i = new Intent("net.mivorio.dev710560.app831901.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    i.putExtra("net.mivorio.dev710560.app831901.extra.AUDIO_CACHE_FILENAME", receivedFilename);
                                    i.putExtra("net.mivorio.dev710560.app831901.extra.KEY", fromUri);
                                    i.putExtra("net.mivorio.dev710560.app831901.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            }
            // Progress for a tracked download updates the notification under the same id used by
            // startForeground, so it replaces the foreground notification.
            if ("net.mivorio.dev710560.app831901.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        final long progressBytes = intent.getLongExtra("net.mivorio.dev710560.app831901.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("net.mivorio.dev710560.app831901.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.TO_PATH");
                        String displayName = "";
                        if (toPath != null) {
                            // Display name is the text after the last '/' or, failing that, the
                            // last '\\'. Example: "/music/cache/a1.mp3" gives "a1.mp3"; a path
                            // with neither separator is shown whole.
                            int seper = toPath.lastIndexOf('/');
                            if (seper < 0) {
                                seper = toPath.lastIndexOf('\\');
                            }
                            if (seper < 0) {
                                displayName = toPath;
                            } else {
                                displayName = toPath.substring(seper + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED; activeDownloads is decremented only for the current file
            // or for URIs in the in-progress set.
            if ("net.mivorio.dev710560.app831901.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean countActive = isCurrent;
                        if (!countActive) {
                            if (isDownloading(fromUri)) {
                                countActive = true;
                            }
                        }
                        if (countActive) {
                            if (downloadingFilenames != null) {
                                downloadingFilenames.remove(fromUri);
                                if (downloadingFilenames.isEmpty()) {
                                    downloadingFilenames = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and re-broadcasts it as AudioCache ERROR, with the downloader's
            // message in the FILE extra when one is given and a generic error otherwise, then does
            // the same counting as a cancel.
            if ("net.mivorio.dev710560.app831901.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorText = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE");
                        if ((errorText != null) && (errorText.length() > 0)) {
                            Intent error = new Intent();
                            error.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("net.mivorio.dev710560.app831901.extra.FILE", errorText);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        boolean countActive = isCurrent;
                        if (!countActive) {
                            if (isDownloading(fromUri)) {
                                countActive = true;
                            }
                        }
                        if (countActive) {
                            if (downloadingFilenames != null) {
                                downloadingFilenames.remove(fromUri);
                                if (downloadingFilenames.isEmpty()) {
                                    downloadingFilenames = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, but only those naming the save now running. SAVED,
     * CANCELLED and ERROR all clear savingFilename and start any pending load, so a load waiting
     * on a save goes ahead whatever the save's outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                if ((key != null) && (key.equals(savingFilename))) {
                    // When this service's own save completes, the save time is set to when that
                    // save started, so changes made while it ran still count as dirty.
                    lastSaveTime = saveStartTime;
                    // Only SAVED advances lastSaveTime; after a cancelled or failed save the map
                    // stays dirty and will be saved again.
                    broadcastSaved(key);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        // loadFile has already cleared pendingFilename when it started that same
                        // file; this also clears it when loadFile refused an already outstanding
                        // load.
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                if ((key != null) && (key.equals(savingFilename))) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
                if ((key != null) && (key.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Attached as the map's itemCallback. Every status change marks the map dirty, broadcasts
     * AudioCache STATUS_CHANGE with the state's name and the key, and is passed on to listener if
     * one is set.
     */
    private CacheStatus.ItemCallback itemListener = new CacheStatus.ItemCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev710560.app831901.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev710560.app831901.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    private CacheStatus.ItemCallback listener;
    /**
     * Obtained in onCreate. Every broadcast this service sends or receives goes through it, so
     * they stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Queues a download with no overwrite and no autoplay; the result is the same as download's.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Starts downloading fromUri into the current map's directory. Returns true when it is already
     * in progress, already cached on disk, or newly queued. Returns false with no map, an empty
     * URI, or caching disabled. Without overwrite, a cached entry whose file exists is set READY
     * and announced as ALREADY_IN_CACHE instead of being downloaded.
     */
    public final boolean download(String fromUri, boolean overwite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache == null) {
            return false;
        }
        if (fromUri == null) {
            return false;
        }
        if (fromUri.length() <= 0) {
            return false;
        }
        if (!overwite) {
            if (cache.isInCache(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
                    intent.putExtra("net.mivorio.dev710560.app831901.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        // The item is QUEUED and given its filename before the request goes out, so the request's
        // path comes from the map.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        String filename = cache.makeFilename(fromUri);
        cache.setFilename(fromUri, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("net.mivorio.dev710560.app831901.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", autoplay);
        // Stamps the request with the current cache file, so the receiver can tell whether a reply
        // belongs to the current map even after the current file changes.
        intent.putExtra("net.mivorio.dev710560.app831901.extra.AUDIO_CACHE_FILENAME", currentFilename);

        intent.putExtra("net.mivorio.dev710560.app831901.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("net.mivorio.dev710560.app831901.extra.OVERWRITE", false);
        // text/html is sent as the only entry of the unacceptable MIME types list.
        ArrayList<String> bad = new ArrayList<>();
        bad.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev710560.app831901.extra.UNACCEPTABLE_MIME_TYPES", bad);
        // The service goes foreground and counts the download only once it is handed to the
        // downloader, so a refused or already cached request leaves nothing counted.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads += 1;
        // Foreground starts before the downloader is started, and the URI is added to the
        // in-progress set after it; later downloads reuse the same notification id.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addDownloading(fromUri);
        return true;
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT to its local intent, matching the filters this
     * service registers for its own incoming broadcasts.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both the message text and the file or URI it concerns.
     */
    final void broadcastErrorFor(String fileOrUri, String text) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE", text);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILE", fileOrUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app831901.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app831901.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy, like the other three receivers.
     */
    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the "audio_cache" channel on API 26 and later with low importance, hidden on the
     * lock screen and with no badge, lights or vibration. It then makes sure a non-EMPTY map with
     * this service's callback is present and registers each receiver once, resetting the saving
     * and loading names as it does.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is replaced with a new one so later status changes do not write to
        // it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.itemCallback = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev710560.app831901.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev710560.app831901.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app831901.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START and SET_ITEM do nothing. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no filename is given; with ONLY_IF_CHANGED a
     * save happens only when dirty. DOWNLOAD and DELETE forward to download and deleteCached.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev710560.app831901.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks FileDownloader to cancel fromUri only while its item is QUEUED or DOWNLOADING. The
     * outcome arrives as a CANCELLED broadcast, which updates status and counts.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    CacheItem.CacheState status = cache.getStatus(fromUri);
                    if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("net.mivorio.dev710560.app831901.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.FROM_URI", fromUri);
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("net.mivorio.dev710560.app831901.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Deletes the cached file for name. Returns false with no map, an empty name, caching
     * disabled, or an entry not in the cache. An existing file is deleted in the background and
     * true is returned before the result; the callback then resets the item to not downloaded and
     * READY and broadcasts DELETED, or broadcasts an error. A file already gone is reset at once.
     */
    public final boolean deleteCached(final String name) {
        if (cache == null) {
            return false;
        }
        if (name == null) {
            return false;
        }
        if (name.length() <= 0) {
            return false;
        }
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        if (cache.isInCache(name)) {
            final String path = cache.getPath(name);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(name, false);
                                cache.setStatus(name, CacheItem.CacheState.READY);
                                broadcastDeleted(name, path);
                            } else {
                                broadcastErrorFor(name, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                } else {
                    cache.setDownloaded(name, false);
                    cache.setStatus(name, CacheItem.CacheState.READY);
                }
            }
            // Also returned when the entry has an empty path, in which case nothing is changed.
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        }
        return false;
    }

    /**
     * Joins the map's directory with the argument; returns an empty string when there is no map.
     */
    public final String getCachePath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = new File(cache.getDirectory(), fromUri).getPath(); // callers pass CacheItem.fileName, not the uri
        }
        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered first so no broadcast reaches the service during teardown. A
     * dirty map then gets one last save request, and the map is detached from this service, since
     * the static registry may still hold it. With cache null afterwards, the public methods return
     * defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.itemCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in other cache files. SAVED fires
     * any autoplay PendingIntent it carries and always broadcasts DOWNLOADED. For URIs in the
     * in-progress set, every outcome removes the URI and decrements activeDownloads, with the
     * usual save and stopForeground once none are left.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String savedPath = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.PATH");
                    if (intent.getBooleanExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev710560.app831901.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only downloads this service started are counted off; a URI that is not in
                    // the set just gets the DOWNLOADED broadcast.
                    if (isDownloading(fromUri)) {
                        if (downloadingFilenames != null) {
                            downloadingFilenames.remove(fromUri);
                            if (downloadingFilenames.isEmpty()) {
                                downloadingFilenames = null;
                            }
                        }
                        broadcastDownloaded(fromUri, savedPath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, savedPath);
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only clears the bookkeeping; no AudioCache broadcast is sent.
                final String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        if (downloadingFilenames != null) {
                            downloadingFilenames.remove(fromUri);
                            if (downloadingFilenames.isEmpty()) {
                                downloadingFilenames = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancel: bookkeeping only, with no error
                // broadcast.
                final String fromUri = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        if (downloadingFilenames != null) {
                            downloadingFilenames.remove(fromUri);
                            if (downloadingFilenames.isEmpty()) {
                                downloadingFilenames = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
