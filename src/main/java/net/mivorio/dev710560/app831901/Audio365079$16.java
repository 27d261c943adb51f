/*
 * Relays a ShoutcastInfoTask result for one AudioItem to Audio365079: track info goes to
 * showTrackInfo, and error HTML is kept only for codes -3 and -1.
 */
package net.mivorio.dev710560.app831901;

final class Audio365079$16 implements ShoutcastInfoTask.DialogListener {
  final Audio365079 activity;
  final AudioItem item;
  
  Audio365079$16(Audio365079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode) {
	  if (errorCode == -3 || errorCode == -1) {
		  this.activity.lastErrorHtml = html;
	  }
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) {
    this.activity.showTrackInfo(item, trackInfo);
  }
}
