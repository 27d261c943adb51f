/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365073$19
    implements Runnable {

    final Audio365073 owner;

    Audio365073$19(Audio365073 audio365073) {
        owner = audio365073;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
