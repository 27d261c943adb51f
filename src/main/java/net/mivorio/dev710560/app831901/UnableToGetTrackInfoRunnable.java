/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable {
	Audio365070 audioActivity;
	
	UnableToGetTrackInfoRunnable(Audio365070 audioActivity) {
		this.audioActivity = audioActivity;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		Toast.makeText(audioActivity, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();
	}
}
