/*
 * Fallback that shows the item's title and description with the artist, album, year and Shoutcast
 * fields blank, replacing dialog 3 with dialog 2 and marking the info as showing.
 */
package net.mivorio.dev710560.app831901;

final class Audio365074$18
    implements java.lang.Runnable
{
	final Audio365074 owner;
	final AudioItem item;

	Audio365074$18(Audio365074 audio365074, AudioItem audioitem)
	{
		this.owner = audio365074;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
