/*
 * Handles a finished track-info lookup for one item: it removes dialog 3, cancels the request,
 * fills the activity's track-info fields and opens dialog 2. Title and description always come
 * from the AudioItem. Artist, album and year come from the result when it is non-null and are
 * blanked otherwise; the shoutcast field is cleared in both cases.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{
    final Audio365077 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio365077.cancelTrackInfoRequest(activity);
        if (trackinfo != null)
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
        } else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
        }
        Audio365077.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Unlike TrackInfoFallback, invalidateTrackInfo runs here after updateTrackInfo rather
        // than before the fields are set.
        Audio365077.invalidateTrackInfo(activity);
        activity.showDialog(2);
    }

    TrackInfoLoadedListener(Audio365077 audio365077, AudioItem audioitem)
    {
        activity = audio365077;
        item = audioitem;
    }
}
