/*
 * Forwards dialog events for one audio item to Audio365067. A neutral or positive press stores the
 * dialog's HTML in the activity's lastHtml, any other button leaves it unchanged, and incoming
 * track details go to onTrackInfoReady together with the stored item.
 */
package net.mivorio.dev710560.app831901;

import android.content.DialogInterface;

/** Dialog listener that keeps the last text and forwards track details for an item. */
final class Audio365067$16 implements DialogHost.DialogListener {
    final Audio365067 activity;
    final AudioItem item;

    Audio365067$16(Audio365067 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDialogButton(String html, int restoreContent) {
        switch (restoreContent) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                activity.lastHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        activity.onTrackInfoReady(item, details);
    }
}
