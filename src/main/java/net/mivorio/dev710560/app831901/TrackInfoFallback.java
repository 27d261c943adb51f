/*
 * Swaps dialog 3 for dialog 2 for one AudioItem without using any lookup result.
 */
package net.mivorio.dev710560.app831901;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable {
    final Audio365068 audio;
    final AudioItem item;

    TrackInfoFallback(Audio365068 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio365068.access$5400(audio);

        Audio365068.access$5600(audio);
        audio.trackInfoTitle = item.title;
        // These fields live on the shared Audio365068, so clearing them keeps values from an
        // earlier lookup out of this dialog.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio365068.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
