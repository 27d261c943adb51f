package net.mivorio.dev710560.app831901;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio365067$18 implements Runnable {
    final Audio365067 activity;
    final AudioItem item;

    Audio365067$18(Audio365067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        activity.removeDialog(3);
        // The state is cleared before the fields are set, so nothing from an earlier track is left
        // in the dialog.
        activity.clearTrackInfoState();
        // The dialog is prepared before the fields are filled here, the reverse of the order used
        // after a successful lookup.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoLayout();
        activity.showingTrackInfo = true;
        // 2 is the track info dialog
        activity.showDialog(2);
    }
}
