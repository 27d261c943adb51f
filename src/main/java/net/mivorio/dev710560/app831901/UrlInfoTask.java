package net.mivorio.dev710560.app831901;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a file on the web, given its address.
 */
public class UrlInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public UrlInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with a header map is the one that takes a web address; no headers are sent.
            retriever.setDataSource(uri[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A file that can't be reached or read has no tags; the screen shows its own title.
            Log.w("UrlInfoTask", "No tags from " + uri[0], e);
        }
        // Runs even when the source could not be set, giving four "" and still releasing the
        // retriever.
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags always returns four entries, so all four indices exist.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
