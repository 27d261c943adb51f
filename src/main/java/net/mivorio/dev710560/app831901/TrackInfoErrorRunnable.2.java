/*
 * A runnable that removes dialog 3 from the given activity and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio365072 activity;

    TrackInfoErrorRunnable(Audio365072 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
