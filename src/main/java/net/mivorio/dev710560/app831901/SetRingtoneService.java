package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or the cached file of a remote track) to the shared audio storage,
 * enters it in the media store and makes it the default sound of the given RingtoneManager type
 * (1 ringtone, 2 notification, 4 alarm). Answers with a local RINGTONE_SET broadcast, or ERROR when
 * a step fails. The caller has already checked storage, permissions and the track's type.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "net.mivorio.dev710560.app831901.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "net.mivorio.dev710560.app831901.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "net.mivorio.dev710560.app831901.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR so that any failure below still ends in an answer.
        String result = ERROR;
        try {
            // Without the extra, the ringtone itself is set.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            Uri uri = store((AudioItem)intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }
        // Sent after success and failure alike, so the waiting screen gets an answer either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * An asset is read from the playlist's folder in the assets (or their root when the folder is
     * empty), any other track from its file in the audio cache the screens work on, which must hold
     * it as downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root, e.g. folder "a" and uri "b.mp3" give
            // "a/b.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // A missing cache and a cache without the track both end as FileNotFoundException.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isInCache(item.uri)) {
            throw new FileNotFoundException("Not in the cache: " + item.uri);
        }
        return new FileInputStream(cache.getPath(item.uri));
    }

    /**
     * Copies the track into the folder of its sound type (Ringtones, Notifications, Alarms) and
     * returns its media store entry, marked as that type. Before Android Q the file is written to
     * the public folder and entered by path, replacing an entry of an earlier copy.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // These defaults belong to TYPE_RINGTONE; any type other than notification or alarm is
        // stored as a ringtone.
        String dir = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dir = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dir = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(flag, true);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // The MIME type is set only when the file's extension maps to one.
        if (mime != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        }
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = open(item, folder)) {
            // From Q on, the entry is created first and the file is written through its content
            // uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // Removes the half-written entry so no broken sound is left in the media
                    // store; the error still goes up.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // The result of mkdirs is not checked; a folder that can't be made shows up when
                // the file is opened.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // The row is matched by path, and the file at that path has just been overwritten.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
        }
        // Checks the insert of the pre-Q branch; the Q branch has already checked its own.
        if (uri == null) {
            throw new IOException("Media store refused " + name);
        }
        return uri;
    }

    /**
     * Closes out but not in; store's try-with-resources closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            // read blocks until it has at least one byte or returns -1, so this loop ends only at
            // the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                o.write(buffer, 0, n);
            }
        }
    }
}
