/*
 * Listener for a Shoutcast info lookup on one item: it stores error html on the Audio365063
 * activity for reasons -3 and -1, and hands received track info to showTrackInfo with that item.
 */
package net.mivorio.dev710560.app831901;

final class Audio365063$16 implements net.mivorio.dev710560.app831901.ShoutcastInfoTask.DialogListener {
    Audio365063$16(Audio365063 audio, AudioItem item) {this.audio = audio; this.item = item;}
    final Audio365063 audio; final AudioItem item;

	@Override
	public void onError(String lastBadHtml, int reason) {
        // Keep the received html only for these two failure reasons
        if (reason == -3 || reason == -1)
            this.audio.lastBadHtml = lastBadHtml;
	}

	@Override
	public void onTrackInfo(TrackInfo2 trackInfo) {this.audio.showTrackInfo(this.item, trackInfo);}
}
