/*
 * Passes dialog events for one AudioItem to the Audio365068 screen: chosen HTML messages are kept
 * in lastHtml, and track info is handed on together with the item.
 */
package net.mivorio.dev710560.app831901;

final class ShoutcastDialogListener implements TrackInfo2Loader.DialogListener {
    final Audio365068 audio;
    final AudioItem item;

    ShoutcastDialogListener(Audio365068 aAudio, AudioItem aItem) {
        audio = aAudio;
        item = aItem;
    }

    @Override
    public final void onMessage(String html, int which) {
        // Only which values -3 and -1 store the HTML; any other value is ignored.
        switch (which) {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio365068.access$3300(audio, item, trackInfo2);
    }
}
