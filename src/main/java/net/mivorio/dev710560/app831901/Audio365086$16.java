/*
 * Dialog callback bound to an Audio365086 and one AudioItem. It stores the input label in
 * lastBadHtml for values -3 and -1, and passes loaded info to showTrackInfo for that item.
 */
package net.mivorio.dev710560.app831901;

final class Audio365086$16 implements TrackInfoFetcher.DialogListener {

	Audio365086$16(Audio365086 audio365086, AudioItem item) {
		this.outer = audio365086;
		this.item = item;
	}

	final Audio365086 outer;
	final AudioItem item;
	@Override
	public final void onInputConfirmed(String inputLabel, int inputValue) {
		// Any other input value is ignored.
		switch (inputValue) {
		case -3:
		case -1:
			outer.lastBadHtml = inputLabel;
			break;
		}
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
}
