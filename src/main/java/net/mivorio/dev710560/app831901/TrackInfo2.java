package net.mivorio.dev710560.app831901;

/**
 * What a Shoutcast server's /7.html status page tells of a live stream: status, listener counts,
 * bitrate and the song now playing.
 */
public class TrackInfo2 {
    /**
     * Its status of 0 reads as off the air.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 0 when no source is feeding the server, anything else when it is on the air. */
    public final int status;
    /**
     * Declared in a different order than the constructor takes them; the constructor follows the
     * page.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /** The values in the order the status page gives them. */
    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "nothing known" instance; callers compare it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
