/*
 * Callback for one AudioItem that removes dialog 3, fills the track-info fields of Audio365083
 * from the result and the item, then formats and refreshes them and shows dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365083$17 implements TrackInfoCallback {
	final Audio365083 audio;
	final AudioItem item;

	Audio365083$17(final Audio365083 av, final AudioItem itemIn) {
		this.audio = av;
		this.item = itemIn;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.toggleShowTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}
