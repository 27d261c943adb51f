/*
 * Copies a track info lookup result for one AudioItem into the Audio365068 fields, then swaps
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio365068 audio;
    final AudioItem item;

    TrackInfoCallbackHandler(Audio365068 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        audio.removeDialog(3);
        Audio365068.access$5400(audio);

        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year rather than failing, so the dialog still
        // shows the item's own title and description.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio365068.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio365068.access$5600(audio);
        audio.showDialog(2);
    }
}
