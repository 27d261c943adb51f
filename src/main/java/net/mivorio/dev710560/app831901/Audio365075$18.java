/*
 * Shows the track info dialog for one audio item with only its title and description. Artist,
 * album, year and Shoutcast fields are left empty.
 */
package net.mivorio.dev710560.app831901;

final class Audio365075$18 implements Runnable {
    final /* synthetic */ Audio365075 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365075$18(final Audio365075 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio365075.access$5400(this.this$0);
        Audio365075.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio365075.access$5100(this.this$0);
        // The flag is set just before showDialog(2), so it is already true when the dialog is
        // created.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
