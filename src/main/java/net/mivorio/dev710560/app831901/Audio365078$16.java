/*
 * Passes a Shoutcast info task's callbacks to Audio365078 for one AudioItem: only status codes -3
 * and -1 are stored as shoutcastMessage, and received track info goes to access$3300.
 */
package net.mivorio.dev710560.app831901;

final class Audio365078$16
    implements ShoutcastInfoTask.DialogListener
{
    final Audio365078 activity;
    final AudioItem item;

    @Override
    public final void onStatusMessage(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            activity.shoutcastMessage = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackinfo2)
    {
        Audio365078.access$3300(activity, item, trackinfo2);
    }

    Audio365078$16(Audio365078 audio365078, AudioItem audioitem)
    {
        activity = audio365078;
        item = audioitem;
    }
}
