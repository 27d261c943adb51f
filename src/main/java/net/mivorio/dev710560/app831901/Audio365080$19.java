/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365080$19 implements Runnable {
   final Audio365080 owner;
   Audio365080$19(Audio365080 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
