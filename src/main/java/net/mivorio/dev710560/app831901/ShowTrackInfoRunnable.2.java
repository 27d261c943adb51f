/*
 * Closes dialog 3 and the progress indicator, fills the owner's track-info fields from the
 * AudioItem alone with artist, album, year and shoutcast blank, then shows dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio365071 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio365071 aOwner, AudioItem aItem)
	{
		owner = aOwner;
		item = aItem;
	} 
	
	@Override
	public final void run() {
		owner.removeDialog(3);
  		owner.hideTrackInfoProgress();
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoView();
		owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
