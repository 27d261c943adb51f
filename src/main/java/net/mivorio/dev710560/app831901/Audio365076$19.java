/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio365076 activity;

	TrackInfoErrorRunnable(Audio365076 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// dialog 3 is the progress dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
