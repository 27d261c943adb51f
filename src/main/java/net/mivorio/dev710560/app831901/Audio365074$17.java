/*
 * Callback that fills the owner's track-info fields from the item's title and description plus the
 * returned artist, album and year. It then refreshes the adapter, marks the info as showing and
 * replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365074$17
    implements net.mivorio.dev710560.app831901.TrackInfoCallback
{
	final Audio365074 owner;
	final AudioItem item;

	Audio365074$17(Audio365074 audio365074, AudioItem audioitem)
	{
		this.owner = audio365074;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		owner.trackInfoShowing = true;
		owner.updateRefreshAction();
		owner.showDialog(2);
	}
}
