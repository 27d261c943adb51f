package net.mivorio.dev710560.app831901;

/**
 * One track's record in the audio cache: its state, whether its file is kept, the file name
 * (relative to the cache directory) and a progress value.
 */
public class CacheItem {

    /** What is happening to a track; the name goes out in the STATUS_CHANGE broadcast. */
    public enum CacheState {
        /**
         * Names are stored in cache files and read back with valueOf, so renaming a state breaks
         * existing files.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /** A fresh record for an untracked track (never null for callers of getItem). */
    public static CacheItem empty() {
        // A new record each call, so a change to it is never kept.
        return new CacheItem();
    }
}
