/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365086$19 implements Runnable {
	Audio365086$19(Audio365086 audio365086) {
		this.outer = audio365086;
	}

	final Audio365086 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
