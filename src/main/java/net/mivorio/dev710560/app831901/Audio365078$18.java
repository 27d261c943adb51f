/*
 * Opens dialog 2 for an AudioItem without loaded details: it removes dialog 3, takes the title and
 * description from the item, and leaves the artist, album, year and Shoutcast fields blank.
 */
package net.mivorio.dev710560.app831901;

final class Audio365078$18
    implements Runnable
{
    final Audio365078 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio365078.access$5400(activity);
        Audio365078.access$5600(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio365078.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio365078$18(Audio365078 audio365078, AudioItem audioitem)
    {
        activity = audio365078;
        item = audioitem;
    }
}
