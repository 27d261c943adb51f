package net.mivorio.dev710560.app831901;

/** A {@link Runnable} that resets the track info views and displays them inside the info dialog. */
final class ResetTrackRunnable implements Runnable {

    /** The <i>context</i> the dialog will appear in. */
    final Audio365072 activity;
    /** The audio item the dialog is displaying information about. */
    final AudioItem item;


    /**
     * Constructor for a <code>ResetTrackRunnable</code>.
     *
     * @param activity The <i>context</i> the dialog will appear in
     * @param item The audio item the dialog is displaying information about.
     */
    ResetTrackRunnable(Audio365072 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Unlike TrackInfoLoadedHandler, the dialog is prepared before the fields are set;
        // refreshTrackInfoViews then fills in the views.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
