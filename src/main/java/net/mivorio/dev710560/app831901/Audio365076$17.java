/*
 * Fills the activity's track-info fields from an item and a looked-up result, then closes the
 * progress dialog and opens the track-info dialog.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoReceiver implements TrackInfoListener {
	private final Audio365076 activity;
	private final AudioItem item;

	TrackInfoReceiver(Audio365076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo result) {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		activity.removeDialog(3);
		Audio365076.hideTrackInfoProgress(activity);

		activity.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (result == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio365076.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are updated, then shown.
		Audio365076.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
