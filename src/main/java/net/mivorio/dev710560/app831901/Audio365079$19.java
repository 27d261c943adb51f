/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365079$19 implements Runnable {
  final Audio365079 activity;
  
  Audio365079$19(Audio365079 activity) { this.activity = activity; }
  
  @SuppressWarnings("deprecation")
@Override
  public final void run() {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
