/*
 * Exercises Audio365065_PlaylistManager by calling its intent handler directly and recording every
 * local broadcast it sends. Each test prepares either the static loaded playlist or the private
 * playlist file, then handles LOAD, SAVE or EXPAND intents. It then checks the static playlist,
 * the status from getStatus and the broadcasts in the order they arrived.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Runs the playlist manager of Audio365065 through its intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio365065PlaylistManagerTest {
    /**
     * Actions and broadcasts both hang off this prefix, as in PREFIX + "action.LOAD"; extras use
     * the shorter EXTRA prefix.
     */
    private static final String PREFIX = "net.mivorio.dev710560.app831901.Audio365065.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev710560.app831901.PlaylistManager.extra.";
    private static final String FILE = "Audio365065_playlist.json";

    private Audio365065_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio365065_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // The filter also names the default category, and broadcasts without categories still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts on through the main looper, so received stays
        // empty until that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String file) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    private String broadcast(int index) {
        // Strips PREFIX and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return received.get(index).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    private static Playlist oneTrack() {
        // A playlist with id owner and one remote track at a local address, titled Old.
        return new Playlist.PlaylistExpander("owner", "Audio365065/playlist_831901_710560_365065").addTracks(
                new String[]{"http://127.0.0.1:8080/old.mp3"}, new String[]{"Old"}, new String[]{"Kept"},
                new String[]{"REMOTE"}).build();
    }

    @Test
    public void saveThenLoadGivesTheSameTracksFresh() {
        Playlist saved = oneTrack();
        saved.setCurrentIndex(0);
        Audio365065_PlaylistManager.setLoadedPlaylist(saved);
        handle(intent("SAVE", FILE));
        // Clearing the static playlist makes LOAD read the tracks back from the file just saved.
        Audio365065_PlaylistManager.setLoadedPlaylist(null);
        handle(intent("LOAD", FILE));

        Playlist loaded = Audio365065_PlaylistManager.getLoadedPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio365065_PlaylistManager.getStatus(manager));
        // The loaded playlist must be a new object that still finds the saved item at 0 and keeps
        // the current index, so the current item's title is Old.
        assertNotSame(saved, loaded);
        assertEquals(1, loaded.size());
        assertEquals(0, loaded.indexOf(saved.getItem(0)));
        assertEquals("Old", loaded.getCurrentItem().title);
        // The folder is expected to be the first segment of the path oneTrack passed in.
        assertEquals("Audio365065", loaded.folder);
        assertEquals("PLAYLIST_SAVED", broadcast(0));
        assertEquals("PLAYLIST_LOADED", broadcast(1));
        assertEquals("owner", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        try (OutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A file holding only a timestamp two days old (2 × 86400000 ms) is expected to be
            // past the age limit.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}").getBytes("UTF-8"));
        }
        handle(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.STALE, Audio365065_PlaylistManager.getStatus(manager));
        // A playlist that is not loaded gives PLAYLIST_NOT_LOADED, with the status name as its
        // STATUS extra.
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(0));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() {
        handle(intent("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio365065_PlaylistManager.getStatus(manager));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheResourceTracksAfterTheOldOnesAndSaves() {
        Playlist old = oneTrack();
        Audio365065_PlaylistManager.setLoadedPlaylist(old);
        // The four resource ids name the arrays the expansion reads, and SAVE_AFTER_EXPANDING
        // makes this same intent also save.
        handle(intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio365065_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio365065_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio365065_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio365065_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        Playlist expanded = Audio365065_PlaylistManager.getLoadedPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio365065_PlaylistManager.getStatus(manager));
        assertEquals(4, expanded.size());
        assertEquals("Old", expanded.getItem(0).title);
        assertEquals(3, expanded.indexOfUri("http://127.0.0.1:8000/"));
        // Expanding and then saving each send a broadcast in that order, and SAVED is the status
        // left.
        assertEquals("PLAYLIST_EXPANDED", broadcast(0));
        assertEquals("PLAYLIST_SAVED", broadcast(1));
    }
}
