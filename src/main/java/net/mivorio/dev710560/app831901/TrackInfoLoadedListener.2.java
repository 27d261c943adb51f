/*
 * Reacts to loaded track info by closing dialog 3 and the progress indicator, filling the owner's
 * fields from the item and the result, and showing dialog 2. Unlike ShowTrackInfoRunnable,
 * clearTrackInfoState is called after the fields are set.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio365071 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio365071 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	} 
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
        owner.hideTrackInfoProgress();
    	owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoView();
        owner.showingTrackInfo = true;
    	owner.clearTrackInfoState();
        owner.showDialog(2);
	}
}
