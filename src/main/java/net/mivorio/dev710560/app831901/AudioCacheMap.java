package net.mivorio.dev710560.app831901;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track uri. Files live in one directory on
 * external storage; records keep their names relative to it. Kept across runs through
 * AudioCacheLoader and AudioCacheSaver (one tab-separated line per record).
 */
public class AudioCacheMap {

    /** Told when the map removes a track's file itself. */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /**
     * This shared instance has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheStatus.ItemCallback itemCallback;
    /**
     * ConcurrentHashMap takes no null key, so item(null) throws; isTracked answers false for null
     * instead.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Adds other's records into this map; where both hold a uri, other's record wins. */
    public void merge(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so a later change through either map shows
        // in both.
        items.putAll(other.items);
    }

    /**
     * The first touch of a uri creates its record, so every setter makes the uri tracked.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** A change of state is told to itemCallback. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        if (item.state != state) {
            item.state = state;
            if (itemCallback != null) {
                itemCallback.onStatusChanged(uri, state);
            }
        }
    }

    /** Unmarking a track whose file is still there removes the file. */
    public void setDownloaded(String uri, boolean downloaded) {
        // The path depends only on the file name, which unmarking keeps.
        String path = getPath(uri);
        item(uri).cached = downloaded;
        File file = new File(path);
        // Without a file name there is nothing to delete.
        if (!downloaded && path.length() > 0 && file.exists()) {
            // A failed delete is reported to the listener, not thrown.
            boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(uri, path, deleted);
            }
        }
    }

    public boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isInCache(String uri) {
        return isTracked(uri) && items.get(uri).cached;
    }

    /** Absolute path of the track's file, or "" when it has none. */
    public String getPath(String uri) {
        CacheItem item = isTracked(uri) ? items.get(uri) : null;
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        // E.g. file name "1a2b_song.mp3" gives <external
        // storage>/Android/data/net.mivorio.dev710560.app831901/files/audio_cache/1a2b_song.mp3.
        return new File(getDirectory(), item.fileName).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev710560.app831901/files/audio_cache").getPath();
    }

    /** The uri's own file name, prefixed with its hash so equal names from other places differ. */
    public String makeFilename(String uri) {
        // toHexString prints a negative hash as its two's complement, e.g. -1 gives "ffffffff", so
        // the name never holds a minus sign.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public void setFilename(String uri, String name) {
        item(uri).fileName = name;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = isTracked(uri) ? items.get(uri) : null;
        // An untracked uri gets a fresh record each call; changes to it are not kept in the map.
        return item != null ? item : CacheItem.empty();
    }

    /** Writes one line per record: uri, state, cached flag, file name, progress. */
    public void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Fields are split on tab and lines on newline, so no uri or file name may contain
            // either.
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.fileName + "\t" + item.progress + "\n");
        }
        // Flushed but not closed: the caller owns and closes the stream.
        writer.flush();
    }

    /** Reads what writeTo wrote; a malformed line throws. */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        // A map read from a file has no delete listener and no item callback.
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Limit -1 keeps trailing empty fields, e.g. "u\tNONE\tfalse\t\t0" gives five fields
            // with an empty file name.
            String[] f = line.split("\t", -1);
            CacheItem item = map.item(f[0]);
            // An unknown state name, a bad number or a missing field throws a runtime exception,
            // not IOException; a cached flag other than "true" (any case) reads as false.
            item.state = CacheItem.CacheState.valueOf(f[1]);
            item.cached = Boolean.parseBoolean(f[2]);
            item.fileName = f[3];
            item.progress = Integer.parseInt(f[4]);
        }
        return map;
    }
}
