package net.mivorio.dev710560.app831901;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Each runs off the main thread and hands its result to its
 * listener on the main thread; a cancelled lookup calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gets the tags of a file track; a tag the file lacks, or a file that can't be read, gives "". */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's source, "" for a tag that is missing or
     * can't be read (as when the source could not be set); then releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                      MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // The tags keep the order of keys, which is the order the listener's parameters expect.
        String[] tags = new String[keys.length];
        try {
            for (int i = 0; i < keys.length; i++) {
                String tag;
                try {
                    // A retriever whose source was never set can throw here; each tag fails on its
                    // own, so the others are still read.
                    tag = retriever.extractMetadata(keys[i]);
                } catch (RuntimeException e) {
                    tag = null;
                }
                tags[i] = tag != null ? tag.trim() : "";
            }
            return tags;
        } finally {
            try {
                // Released even when reading fails, so the retriever must not be used after this
                // call.
                retriever.release();
            } catch (Exception e) {
                // Nothing is held that release could still free.
            }
        }
    }
}
