package net.mivorio.dev710560.app831901;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be obtained. */
final class Audio365067$19 implements Runnable {
    final Audio365067 activity;

    Audio365067$19(Audio365067 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        activity.removeDialog(3);
        // Uses a long toast, because the progress dialog closes without showing any other result.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
