/*
 * Each intent is handled in turn on the service's worker thread. The result word chosen in
 * onHandleIntent becomes the suffix of PREFIX, so receivers listen for PREFIX plus LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map under the file name with
 * AudioCacheService, then broadcasts LOADED (or FILE_NOT_FOUND / ERROR). Every broadcast echoes
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String PREFIX = "net.mivorio.dev710560.app831901.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "net.mivorio.dev710560.app831901.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev710560.app831901.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // The stream is closed on every path. Any other failure, such as a malformed line that
        // readFrom throws on, gives ERROR and registers nothing.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        // Copied back as sent (false when absent), so the receiver learns what the request asked
        // without keeping it.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
