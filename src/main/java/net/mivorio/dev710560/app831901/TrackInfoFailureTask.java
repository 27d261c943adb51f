/*
 * Dismisses dialog 3 and tells the user, in a long toast, that track info could not be got.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio365068 audio;

    TrackInfoFailureTask(Audio365068 aAudio) {
        audio = aAudio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
