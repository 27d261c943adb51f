package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private
 * file, then broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as
 * a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, so the service is in the foreground
        // while its queue is worked through.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /** Writes map to the app-private file; false when there is no map or the write fails. */
    static boolean save(Context service, String filename, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        try (OutputStream out = service.openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // getCache gives null when no map is registered under this name, which ends in ERROR.
        boolean saved = save(this, filename, AudioCacheService.getCache(filename));
        Intent done = new Intent("net.mivorio.dev710560.app831901.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed, unlike AudioCacheLoader's broadcasts.
        done.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
