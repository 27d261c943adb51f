/*
 * Shows the track-info dialog for an item when no details are available. It closes the progress
 * dialog, blanks the artist, album, year and shoutcast fields, and fills in only the item's title
 * and description.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoRefreshRunnable implements Runnable {

	private final Audio365076 activity;
	private final AudioItem item;

	TrackInfoRefreshRunnable(Audio365076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		activity.removeDialog(3);
		Audio365076.hideTrackInfoProgress(activity);
		Audio365076.prepareTrackInfoDialog(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio365076.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
