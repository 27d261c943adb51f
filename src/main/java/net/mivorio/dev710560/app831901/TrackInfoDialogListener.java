/*
 * Listener that passes fetched track info and its item to the activity, and keeps the page text on
 * some errors.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoDialogListener
implements TrackInfoProvider.DialogListener {
	AudioItem item;
	Audio365070 audioActivity;
	
	TrackInfoDialogListener(Audio365070 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		// Only reasons -1 and -3 store the html in lastBadHtml; others are ignored.
		case -1:
		case -3:
			audioActivity.lastBadHtml = html;
			return;
		default:
			
		}
	}
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audioActivity.showTrackInfo(item, trackInfo);
	}
}
