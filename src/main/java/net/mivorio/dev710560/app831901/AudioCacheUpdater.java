/*
 * Handles one request at a time on the worker thread. The map registered with AudioCacheService is
 * preferred, so the edit lands in the same in-memory map that playback reads; saving then writes
 * it through AudioCacheSaver.save.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. SAVED or ERROR echoes the request's
 * extras, so AUTOPLAY and AUTOPLAY_INTENT travel back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev710560.app831901.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // A missing file starts an empty map, so the first download creates the file. Any
            // other read failure leaves map null, so the result is ERROR and an unreadable file is
            // not overwritten with a single record.
            try (InputStream in = openFileInput(filename)) {
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(null);
            } catch (Exception e) {
                map = null;
            }
        }
        boolean saved = false;
        if (map != null) {
            // Only the last path segment is stored, because getPath rebuilds the absolute path
            // from the cache directory; "/x/audio_cache/1a_song.mp3" keeps "1a_song.mp3".
            map.setFilename(key, new File(path).getName());
            // Passing true never deletes a file; setDownloaded deletes only when unmarking.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        }
        Intent done = new Intent("net.mivorio.dev710560.app831901.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request go back unchanged, including FILENAME, KEY and PATH.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
