/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365064$19 implements Runnable {
    final /* synthetic */ Audio365064 this$0;
    
    Audio365064$19(final Audio365064 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
