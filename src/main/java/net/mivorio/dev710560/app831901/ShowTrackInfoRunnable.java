/*
 * Runnable that fills the activity's track-info fields from the audio item alone, then marks track
 * info as showing and opens dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app831901;

final class ShowTrackInfoRunnable
implements Runnable {
	AudioItem item;
	Audio365070 audioActivity;
	
	ShowTrackInfoRunnable(Audio365070 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		audioActivity.resetTrackInfo();
		audioActivity.updateTrackInfoDialog();
		// Only title and description come from the item; the other fields are blanked, as no
		// looked-up info is used.
		audioActivity.trackInfoTitle = item.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		audioActivity.fillTrackInfoFields();
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
	}
}
