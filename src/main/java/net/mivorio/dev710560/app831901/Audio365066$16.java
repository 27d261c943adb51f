/*
 * Listener for one Audio365066 and one AudioItem: a media result goes with the item to
 * Audio365066.access$3300, and an HTML result is stored in lastBadHtml only for result codes -3
 * and -1.
 */
package net.mivorio.dev710560.app831901;

final class Audio365066$16 implements TrackInfoDialog.DialogListener {
    final Audio365066 this$0;
    final AudioItem item;

    Audio365066$16(Audio365066 audio365066, AudioItem audioItem) {
        this.this$0 = audio365066;
        this.item = audioItem;
    }

    @Override
    public final void onMediaResult(TrackInfo2 trackInfo2) {
        Audio365066.access$3300(this.this$0, this.item, trackInfo2);
    }

    @Override
    public final void onResult(String html, int resultCode) {
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        // Remember the html that was shown
        this.this$0.lastBadHtml = html;
    }
}
