/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365078$19
    implements Runnable
{
    final Audio365078 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio365078$19(Audio365078 audio365078)
    {
        activity = audio365078;
    }
}
