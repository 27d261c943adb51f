/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and blanking the artist, album, year and Shoutcast fields.
 */
package net.mivorio.dev710560.app831901;

final class Audio365064$18 implements Runnable {
    final /* synthetic */ Audio365064 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365064$18(final Audio365064 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio365064.access$5400(this.this$0);
        Audio365064.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio365064.access$5100(this.this$0);
        // Unlike Audio365064$17, access$5600 runs here before the fields are set, not after
        // showingTrackInfo is set.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
