/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365083$19 implements Runnable {
    final Audio365083 audio;

    Audio365083$19(final Audio365083 av) {
        this.audio = av;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
