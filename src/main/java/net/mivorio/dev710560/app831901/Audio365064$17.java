/*
 * Fills the owning Audio365064's track-info fields for one AudioItem and then shows dialog 2,
 * after first removing dialog 3. Title and description always come from the item, while artist,
 * album and year come from the received TrackInfo.
 */
package net.mivorio.dev710560.app831901;

final class Audio365064$17 implements TrackInfoListener {
    final /* synthetic */ Audio365064 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365064$17(final Audio365064 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio365064.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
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
        // The Shoutcast field is cleared in both cases.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio365064.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio365064.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
