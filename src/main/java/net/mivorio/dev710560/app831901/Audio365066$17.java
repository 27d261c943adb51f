/*
 * When track info arrives, fills the Audio365066 track info fields for one AudioItem, then
 * replaces dialog 3 with dialog 2. Title and description come from the item; artist, album and
 * year come from the track, or are empty strings when it is null; the Shoutcast field is cleared.
 */
package net.mivorio.dev710560.app831901;

final class Audio365066$17 implements TrackInfoCallback {
    final Audio365066 this$0;
    final AudioItem item;

    Audio365066$17(Audio365066 audio365066, AudioItem audioItem) {
        this.this$0 = audio365066;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.this$0.removeDialog(3);
        Audio365066.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (track != null) {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio365066.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio365066.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
