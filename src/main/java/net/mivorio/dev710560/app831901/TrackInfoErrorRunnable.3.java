/*
 * Removes dialog 3 from the activity and shows a toast saying track info could not be fetched. The
 * duration argument 1 is Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Audio365077 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Audio365077 audio365077)
    {
        activity = audio365077;
    }
}
