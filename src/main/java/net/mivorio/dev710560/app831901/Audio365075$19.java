/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast that says the info
 * is unavailable.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365075$19 implements Runnable {
    final /* synthetic */ Audio365075 this$0;
    
    Audio365075$19(final Audio365075 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
