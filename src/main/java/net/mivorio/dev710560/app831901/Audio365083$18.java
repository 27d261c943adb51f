/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and the shoutcast field. Unlike Audio365083$17 it calls refreshTrackInfo
 * before the fields are set and formatted.
 */
package net.mivorio.dev710560.app831901;

final class Audio365083$18 implements Runnable {
    final Audio365083 audio;
    final AudioItem item;

    Audio365083$18(final Audio365083 av, final AudioItem item) {
        this.audio = av;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.toggleShowTrackInfo();
        audio.refreshTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
