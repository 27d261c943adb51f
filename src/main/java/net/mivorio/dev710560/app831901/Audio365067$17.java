/*
 * Once the track lookup ends, it closes the progress dialog, resets the previous state, and fills
 * the activity's fields. The title and description come from the item; artist, album and year come
 * from the result, and a null result turns them into empty strings. The shoutcast field is blanked
 * every time.
 */
package net.mivorio.dev710560.app831901;

/** Track info callback.  Called when the track info has been obtained. */
final class Audio365067$17 implements TrackInfoCallback {
    final Audio365067 activity;
    final AudioItem item;

    Audio365067$17(Audio365067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        // 3 is the progress dialog
        activity.removeDialog(3);
        activity.clearTrackInfoState();

        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoLayout();
        // The flag is set before showDialog, so anything that runs while the dialog opens already
        // sees that track info is showing.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // 2 is the track info dialog
        activity.showDialog(2);
    }
}
