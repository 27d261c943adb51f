/*
 * Forwards track-info callbacks to the activity: loaded details go to Audio365076.showTrackInfo,
 * and a dialog result hands its HTML text to the activity's lastBadHtml field.
 */
package net.mivorio.dev710560.app831901;

import net.mivorio.dev710560.app831901.TrackInfoLoader.DialogListener;

final class TrackInfoDialogListener implements DialogListener {
	private final Audio365076 activity;
	private final AudioItem item;

	TrackInfoDialogListener(Audio365076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDialogResult(String html, int dialogResult) {
		// only result codes -3 and -1 keep the returned text
		if (dialogResult == -3 ||
			dialogResult == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails result) {
		Audio365076.showTrackInfo(activity, item, result);
	}
}
