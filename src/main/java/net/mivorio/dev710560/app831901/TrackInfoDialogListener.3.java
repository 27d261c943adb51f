/*
 * Routes ShoutcastInfoTask callbacks for one AudioItem to an Audio365077 activity. Track info goes
 * to showTrackInfo; for error codes -3 and -1 the error string is stored in lastBadHtml, and other
 * codes are ignored.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoDialogListener
    implements ShoutcastInfoTask.DialogListener
{
    final Audio365077 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        Audio365077.showTrackInfo(activity, item, trackinfo);
    }

    TrackInfoDialogListener(Audio365077 audio365077, AudioItem audioitem)
    {
        activity = audio365077;
        item = audioitem;
    }
}
