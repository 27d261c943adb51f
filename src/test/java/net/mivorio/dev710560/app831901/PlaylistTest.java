/*
 * Tests Playlist navigation, shuffled play, identity and AudioItem parceling under Robolectric.
 * Each test builds its playlists through fourTracks, so no playlist is shared between cases. The
 * navigation test sets repeatMode and the current index directly, then calls next or previous and
 * checks the index that results.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds four asset tracks, a.mp3 to d.mp3 titled A to D, with the third array left empty. The
     * identity test relies on the id argument: two playlists built with the same id count as the
     * same playlist.
     */
    private static Playlist fourTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Audio365065/playlist").addTracks(
                new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"ASSET", "ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        // repeat mode, index after next() from the last track, index after previous() from the first
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 3, 0},
                {Playlist.RepeatMode.ONE_TRACK, 0, 3},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 3}};
        // Worked rows: with OFF, next from index 3 stays at 3 and previous from 0 stays at 0. With
        // ONE_TRACK and ALL_TRACKS, a manual next wraps to 0 and previous wraps to 3.
        for (Object[] c : cases) {
            // A fresh playlist for each row keeps one repeat mode's index from carrying into the
            // next row.
            Playlist playlist = fourTracks("owner");
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            playlist.setCurrentIndex(3);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(c[0] + " next", c[1], playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(c[0] + " previous", c[2], playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceAndKeepsTheList() {
        Playlist playlist = fourTracks("owner");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Four next calls, one per track, must land on four distinct indices, so each track is
        // played once.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(4, visited.size());
        // After shuffling, getUri and indexOfUri still answer in the original order: shuffling
        // changes the play order, not the track list.
        assertEquals("a.mp3", playlist.getUri(0));
        assertEquals(3, playlist.indexOfUri("d.mp3"));
    }

    @Test
    public void samePlaylistIsByIdAndEqualIsTheVeryObject() {
        Playlist playlist = fourTracks("owner");
        Playlist copy = fourTracks("owner");
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isSameAs(fourTracks("other")));
        assertFalse(playlist.isSameAs(null));
        assertTrue(playlist.isEqualTo(playlist));
        // isEqualTo holds only for the very same object, so a copy with the same id and tracks is
        // not equal.
        assertFalse(playlist.isEqualTo(copy));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8000/", "Live", "A stream", AudioSource.LIVE_STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start of the written data, or createFromParcel would read from its end.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(item));
        assertEquals("Live", back.title);
        assertEquals("A stream", back.description);
        assertEquals("Artist", back.artist);
        assertTrue(back.type.isLiveStream());
    }
}
