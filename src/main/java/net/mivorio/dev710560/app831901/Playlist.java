package net.mivorio.dev710560.app831901;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order for shuffling and the repeat and
 * shuffle modes. Built by a PlaylistExpander from the four parallel track lists (files, titles,
 * descriptions, track types), stored by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** When the playlist is built again from its sources. */
    public enum ExpandPolicy { AUTOMATIC }

    /** Why the current track moves on. */
    public enum AdvanceReason { MANUAL }

    /** The owner's id, the owning screen's class name; two playlists with one id are the same. */
    public String id;
    /** The playlist's name, also its storage key "AudioNNN/playlist_...". */
    public String title;
    /** The asset folder of the tracks: the part of the title before its last '/'. */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public ExpandPolicy expandPolicy;
    /** What the player does with this playlist; kept up to date by the service playing it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The track lists the playlist was built from, same index same track. */
    public String[] files, titles, descriptions, trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: track indexes in the order next() visits them when shuffling. */
    private int[] order;
    /**
     * -1 means there is no current track; otherwise it is an index into items, not into order.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistExpander source) {
        id = source.id;
        title = source.title;
        // Empty when the title is null, has no '/', or has its only '/' first:
        // "Audio001/playlist_a" gives "Audio001" and "/x" gives "".
        folder = title != null && title.lastIndexOf('/') > 0 ? title.substring(0, title.lastIndexOf('/')) : "";
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        expandPolicy = source.expandPolicy;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        trackTypes = source.trackTypes;
        // The play order starts as 0..n-1, the same order that SEQUENTIAL mode walks.
        order = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // The four arrays must be equally long, or this throws ArrayIndexOutOfBoundsException;
            // an unknown type name makes valueOf throw IllegalArgumentException.
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioSource.valueOf(trackTypes[i])));
            order[i] = i;
        }
    }

    /**
     * A playlist is expandable when its track resource arrays point at sources that must be
     * resolved at run time, that is any track that is not an asset.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Loops over the number of files, so the types array must be at least as long; an unknown
        // type name throws from valueOf.
        int count = resources.getStringArray(filesResId).length;
        for (int i = 0; i < count; i++) {
            if (AudioSource.valueOf(types[i]) != AudioSource.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before comparing playlists; nothing needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Unlike getItem(), this throws for an index out of range.
        return items.get(index).uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked: -1 clears the current track, and an out-of-range index makes
        // getCurrentItem() return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The index of the track with the same uri and type, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When a track appears twice, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the tracks keep their places in the list. */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates: every order is equally likely. j may equal i, which leaves that slot in
        // place. currentIndex does not change, so the current track stays current at its new place
        // in the order.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track of the play order (the shuffled one in SHUFFLE mode). At the end,
     * OFF stays on the last track; ONE_TRACK and ALL_TRACKS go round to the first, since a manual
     * skip leaves a repeated track too.
     */
    public void next(AdvanceReason reason) {
        step(1);
    }

    /** Moves back one track of the play order; at the start it goes round as next() does. */
    public void previous() {
        step(-1);
    }

    private void step(int delta) {
        int count = items.size();
        // An empty list leaves currentIndex as it is.
        if (count == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The current track's position in the play order, -1 if there is none.
        int position = -1;
        // The search is needed only when shuffling; otherwise the position equals currentIndex.
        for (int i = 0; i < count; i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        // With no current track, position is -1: next() gives 0, and previous() gives -2, which
        // the wrap below turns into 0 for OFF and into the last track for the repeat modes.
        position += delta;
        if (position < 0 || position >= count) {
            // OFF stops at the end it ran into; the repeat modes go round to the other end.
            boolean atStart = position < 0;
            // With 4 tracks, next() from position 3 gives 4, so OFF keeps 3 and the repeat modes
            // go to 0. previous() from 0 gives -1, so OFF keeps 0 and the repeat modes go to 3.
            position = (repeatMode == RepeatMode.OFF) == atStart ? 0 : count - 1;
        }
        // Maps the position in the play order back to a track index.
        currentIndex = shuffled ? order[position] : position;
    }

    /** True when both lists play in the same order, as the same list or shuffled alike. */
    public boolean hasSameOrder(Playlist other) {
        // Only the orders are compared, not the tracks, so two unshuffled lists of the same length
        // always match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same playlist: the same id, possibly another copy. False for null. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist: the owner's id and the title, the modes, and the four track lists,
     * to which addTracks appends.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};
        /**
         * Volatile so that another thread polling isRunning(), isPending() or isCancelled() sees
         * the latest value.
         */
        private volatile boolean running, built, cancelled;

        /** A builder for the given screen, whose class name is the id. */
        public PlaylistExpander(Context owner) {
            // getName() gives the class name with its package.
            this(owner.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the tracks of the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Appends tracks after the ones already held. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The four lists must grow by the same count, or their indexes stop lining up. Each
            // concat makes a new array, so arrays held from earlier calls are not changed.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, types);
            running = false;
            return this;
        }

        private static String[] concat(String[] head, String[] tail) {
            // head is copied and enlarged, and tail lands after it: {a, b} plus {c} gives {a, b,
            // c}.
            String[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }

        public Playlist build() {
            running = true;
            // The playlist keeps the arrays held at this moment; a later addTracks replaces the
            // builder's arrays and leaves the built playlist's arrays alone.
            Playlist playlist = new Playlist(this);
            running = false;
            // If construction throws, built stays false.
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while tracks are added or the playlist is built. */
        public boolean isRunning() {
            return running;
        }

        /** True until the playlist is built, unless cancelled. */
        public boolean isPending() {
            return !built && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files: JSON whose first member is the write
     * time, so load() reads that alone and the rest is read only by readPlaylist().
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can poll it while a load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, epoch milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        /** A loader that reads a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the write time of the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            this.filename = filename;
            // JsonReader stops after the write time, so load() does not parse the track lists.
            try (JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                reader.beginObject();
                // save() puts the write time first, and Android's JSONObject keeps insertion
                // order; a file that starts with any other member fails the load.
                if (!"timestamp".equals(reader.nextName())) {
                    throw new IOException("No write time at the head of " + filename);
                }
                timestamp = reader.nextLong();
            } catch (IOException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the playlist from the file that load() opened. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Must follow load(), which sets filename.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at the end of the stream; read() into a non-empty buffer blocks rather
                // than return 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // put() with a null value writes no member, so a null id or title is missing from
                // the file and comes back as null here.
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expander.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
                Playlist result = expander.addTracks(strings(json, "files"), strings(json, "titles"),
                        strings(json, "descriptions"), strings(json, "trackTypes")).build();
                // Set after build(), because the constructor always starts at -1.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // Loops over the built order, so the saved order must have at least as many
                // entries as there are tracks.
                for (int i = 0; i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                setState(LoaderState.DONE);
                return result;
            } catch (IOException | JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String[] strings(JSONObject json, String name) throws JSONException {
            JSONArray array = json.getJSONArray(name);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }

        /** Writes the playlist given to the constructor, the write time first. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // timestamp is put first so that it is written first, as load() requires.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("expandPolicy", playlist.expandPolicy.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("order", new JSONArray(playlist.order))
                        .put("files", new JSONArray(playlist.files))
                        .put("titles", new JSONArray(playlist.titles))
                        .put("descriptions", new JSONArray(playlist.descriptions))
                        .put("trackTypes", new JSONArray(playlist.trackTypes));
                // MODE_PRIVATE replaces any earlier file of that name.
                out.write(json.toString().getBytes("UTF-8"));
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A cancelled loader stays cancelled. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** The last load or save ended in an error. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
