/*
 * When info arrives, clears dialog 3 and fills the outer activity's track-info fields from the
 * item and info. It then refreshes the views, marks info as showing and opens dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365086$17 implements TrackInfoListener {

	Audio365086$17(Audio365086 audio365086, AudioItem item) {
		this.outer = audio365086;
		this.item = item;
	}

	final Audio365086 outer;
	final AudioItem item;
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfoViews();
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year are blanked. Title and description always come
		// from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
