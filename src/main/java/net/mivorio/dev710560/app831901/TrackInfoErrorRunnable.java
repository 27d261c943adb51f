/*
 * Closes dialog 3 and shows a long toast telling the user the track info could not be fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio365071 owner;

	TrackInfoErrorRunnable(Audio365071 aOwner)
	{
		owner = aOwner;
	} 

	@Override
	public final void run() {
		owner.removeDialog(3);
   		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
