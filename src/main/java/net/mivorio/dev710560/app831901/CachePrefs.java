package net.mivorio.dev710560.app831901;

import android.os.Environment;

/**
 * When the audio cache may be used. Its files live on external storage (see AudioCacheMap), so
 * both answers follow the storage state.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** Cached files can be kept and read: external storage is mounted writable. */
    public static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED counts; a read-only mount disables the cache.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may be started again: there is storage to take them. */
    public static boolean isAutoDownloadEnabled() {
        // Same condition as isCacheEnabled.
        return isCacheEnabled();
    }
}
