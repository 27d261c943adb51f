package net.mivorio.dev710560.app831901;

/**
 * Where a track's audio comes from, as its entry in the track types array names it.
 */
public enum AudioSource {
    /** A file in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file on a web server. */
    REMOTE,
    /** A Shoutcast live stream. */
    LIVE_STREAM;

    /**
     * REMOTE files come from the web too, but only LIVE_STREAM is live.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
