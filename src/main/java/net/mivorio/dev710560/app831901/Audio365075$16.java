/*
 * Receives the results of a Shoutcast info lookup for one audio item. It stores returned HTML on
 * the enclosing screen and passes parsed track info on for display.
 */
package net.mivorio.dev710560.app831901;

final class Audio365075$16 implements ShoutcastInfoTask.DialogListener {
    final /* synthetic */ Audio365075 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365075$16(final Audio365075 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onHtmlLoaded(final String s, final int n) {
        // Only codes -3 and -1 store the HTML; any other code leaves the earlier value.
        if (n == -3 || n == -1) {
            this.this$0.lastTrackInfoHtml = s;
        }
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo2) {
        Audio365075.showTrackInfo(this.this$0, this.val$item, trackInfo2);
    }
}
