/*
 * Fills the enclosing screen's track info fields from a lookup result for one audio item, then
 * shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app831901;

final class Audio365075$17 implements TrackInfoListener {
    final /* synthetic */ Audio365075 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365075$17(final Audio365075 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio365075.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of keeping an earlier item's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both branches, so no earlier lookup's text stays on
        // screen.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio365075.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio365075.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
