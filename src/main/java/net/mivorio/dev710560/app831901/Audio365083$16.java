/*
 * Dialog listener bound to one Audio365083 and one AudioItem: it stores the full HTML as
 * lastBadHtml when the neutral or positive button answers, and passes parsed track info to
 * handleTrackInfo for that item.
 */
package net.mivorio.dev710560.app831901;

import android.content.DialogInterface;

final class Audio365083$16 implements DialogHost.DialogListener {
	final Audio365083 audio;
	final AudioItem item;

	Audio365083$16(final Audio365083 av, final AudioItem itemIn) {
		this.audio = av;
		this.item = itemIn;
	}

	@Override
	public final void onHtmlResult(final String htmlFull, final int response) {
		if (response == DialogInterface.BUTTON_NEUTRAL || response == DialogInterface.BUTTON_POSITIVE) {
			audio.lastBadHtml = htmlFull;
		}
	}

	@Override
	public final void onTrackInfoParsed(final TrackInfo2 trackInfo) {
		audio.handleTrackInfo(item, trackInfo);
	}
}
