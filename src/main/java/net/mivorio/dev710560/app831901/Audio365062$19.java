/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365062$19 implements Runnable {
    Audio365062$19(Audio365062 audio) {this.audio = audio;}
    final Audio365062 audio;

	@Override
	public void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
