/*
 * Fills the Audio365078 track fields when track info loads for an AudioItem, then removes dialog 3
 * and shows dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365078$17
    implements TrackInfoListener
{
    final Audio365078 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio365078.access$5400(activity);
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio365078.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio365078.access$5600(activity);
        activity.showDialog(2);
    }

    Audio365078$17(Audio365078 audio365078, AudioItem audioitem)
    {
        activity = audio365078;
        item = audioitem;
    }
}
