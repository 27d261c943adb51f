package net.mivorio.dev710560.app831901;

/**
 * A {@link TrackInfoCallback} that binds the loaded track info to the dialog views and initiates showing it.
 */
final class TrackInfoLoadedHandler implements TrackInfoCallback {
    /** The activity the dialog appears within. */
    final Audio365072 activity;
    /** The audio item the dialog is displaying information about. */
    final AudioItem item;

    /**
     * Constructor for a <code>TrackInfoLoadedHandler</code>.
     *
     * @param activity The activity the dialog appears within.
     * @param item The audio item the dialog is displaying information about.
     */
    TrackInfoLoadedHandler(Audio365072 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first, then the stored state is cleared, so nothing from an earlier
        // track is left in dialog 2.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;

        // With no info the artist, album and year are set to empty strings rather than left null,
        // so the views show blanks.
        if (info!=null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here, because track info from this path never
        // fills it in.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
