package net.mivorio.dev710560.app831901;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists of the audio screens. So far only the hooks that the playlist managers
 * call from their worker threads; the service picks their playlists up from the fields.
 */
public class AudioService extends Service {

    /** The playlist a manager loaded last. */
    static volatile Playlist loadedPlaylist;
    /** The playlist as it was before a manager's last expansion replaced it. */
    static volatile Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Given the playlist from before expanding, so the service can tell whether it plays it. */
    public static void onPlaylistExpanded(Playlist original) {
        expandedPlaylist = original;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
