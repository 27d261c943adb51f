/*
 * Forwards track info for the item it was built with to owner.showTrackInfo, and on error keeps
 * the returned HTML in owner.lastBadHtml for the listed codes.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoDialogListener implements DialogListener {
	final Audio365071 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio365071 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	} 
	
	@Override
	public final void onError(String html, int errorType)
	{
		// the returned text is kept only for error codes -3 and -1
		if (errorType == -3 ||
				errorType == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
}
