/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365066$19 implements Runnable {
    final Audio365066 this$0;

    Audio365066$19(Audio365066 audio365066) {
        this.this$0 = audio365066;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
