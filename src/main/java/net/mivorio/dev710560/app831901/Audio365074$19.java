/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365074$19
    implements java.lang.Runnable
{
	final Audio365074 owner;

	Audio365074$19(Audio365074 audio365074)
	{
		this.owner = audio365074;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
