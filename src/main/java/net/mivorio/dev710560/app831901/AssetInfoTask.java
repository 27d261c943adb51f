package net.mivorio.dev710560.app831901;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file in the assets, given its opened
 * descriptor (which it closes). The asset must be stored uncompressed for openFd to work.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor covers the whole package file, so the offset and length pick
            // out this track within it.
            retriever.setDataSource(file[0].getFileDescriptor(), file[0].getStartOffset(), file[0].getLength());
        } catch (RuntimeException e) {
            // An unreadable file has no tags; the screen shows its own title.
            Log.w("AssetInfoTask", "No tags from asset", e);
        }
        try {
            // The descriptor is closed whether or not setDataSource succeeded, as the class
            // promises.
            file[0].close();
        } catch (IOException e) {
            // The retriever has what it needs; a failed close loses nothing.
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // tags holds title, artist, album and year, in that order.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
