/*
 * Dialog listener bound to one owner and one track item: it keeps the HTML of some results on the
 * owner and forwards loaded track info, with the item, to Audio365073.access$3300.
 */
package net.mivorio.dev710560.app831901;

final class Audio365073$16 implements DialogHost.DialogListener {
  final Audio365073 this$0;
  final AudioItem item;

  Audio365073$16(Audio365073 audio365073, AudioItem audioitem) {
    this.this$0 = audio365073;
    this.item = audioitem;
  }

  @Override
  public final void onHtmlResult(String html, int n) {
    // Only results -1 and -3 keep the HTML
    switch (n) {
      case -1:
      case -3:
        this$0.lastBadHtml = html;
      case -2:
      default:
    }
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 info) {
    Audio365073.access$3300(this$0, item, info);
  }
}
