/*
 * Listener for a live Shoutcast track lookup that fills the Audio365062 activity's track-info
 * fields from the item and the result, then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app831901;

final class Audio365062$17 implements net.mivorio.dev710560.app831901.ShoutcastLiveTrackTask.TrackInfoListener {
    Audio365062$17(Audio365062 audio, AudioItem item) {this.audio = audio; this.item = item;}
    final Audio365062 audio; final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfoListeners();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still leads to dialog 2, with artist, album and year blank and only the
        // item's title and description filled in.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoBookmarkButtonState();
        this.audio.showingTrackInfo = true;
        this.audio.openTrackInfoListeners();
        this.audio.showDialog(2);
	}
}
