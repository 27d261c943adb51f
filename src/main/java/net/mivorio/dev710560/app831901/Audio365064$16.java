/*
 * Receives results from a ShoutcastInfoTask for one AudioItem: a URL result with code -3 or -1 is
 * stored as the owning Audio365064's lastBadUrl, and track info is passed to
 * Audio365064.access$3300 with the item.
 */
package net.mivorio.dev710560.app831901;

final class Audio365064$16 implements ShoutcastInfoTask.DialogListener {
    final /* synthetic */ Audio365064 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio365064$16(final Audio365064 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onUrlResult(final String lastBadUrl, final int code) {
        // Any other code leaves lastBadUrl unchanged.
        if (code == -3 || code == -1) {
            final Audio365064 this$0 = this.this$0;
            this$0.lastBadUrl = lastBadUrl;
        }
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Audio365064.access$3300(this.this$0, this.val$item, trackInfo2);
    }
}
