/*
 * Shows only the item's own title and description in dialog 2, with artist, album, year and
 * shoutcast blanked. Dialog 3 is removed first, and the request is cancelled and the info
 * invalidated before the fields are set. The fields are filled before updateTrackInfo, so it sees
 * the new values.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoFallback
    implements Runnable
{
    final Audio365077 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio365077.cancelTrackInfoRequest(activity);
        Audio365077.invalidateTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio365077.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoFallback(Audio365077 audio365077, AudioItem audioitem)
    {
        activity = audio365077;
        item = audioitem;
    }
}
