/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing artist, album,
 * year and Shoutcast after removing dialog 3. Unlike the track callback, it calls access$5600
 * before the fields are set and before showingTrackInfo becomes true.
 */
package net.mivorio.dev710560.app831901;

final class Audio365066$18 implements Runnable {
    final Audio365066 this$0;
    final AudioItem item;

    Audio365066$18(Audio365066 audio365066, AudioItem audioItem) {
        this.this$0 = audio365066;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio365066.access$5400(this.this$0);
        Audio365066.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio365066.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
