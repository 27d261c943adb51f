/*
 * Runnable that shows dialog 2 for an item with no track data: dialog 3 is removed, listeners are
 * closed and reopened, and only the item's title and description are filled while the other fields
 * are blanked.
 */
package net.mivorio.dev710560.app831901;

final class Audio365063$18 implements Runnable {
    Audio365063$18(Audio365063 audio, AudioItem item) {this.audio = audio; this.item = item;}
    final Audio365063 audio; final AudioItem item;

	@Override
	public void run() {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfoListeners();
        this.audio.openTrackInfoListeners();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoBookmarkButtonState();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
	}
}
