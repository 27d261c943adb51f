package net.mivorio.dev710560.app831901;

import android.content.DialogInterface;

/**
 * An implementation of {@link DialogHost.DialogListener} attached to the track dialog.
 * {@link #onResult} hands the result to the activity to show the track info dialog;
 * {@code onDialogResult} stores the given details in the <i>activity</i> for codes -3 and -1.
 */
final class TrackDialogListener implements DialogHost.DialogListener {

    /** The activity the dialog appears within. */
    final Audio365072 activity;
    /** The audio item the dialog is displaying information about. */
    final AudioItem item;

    /**
     * Constructor for a <code>TrackDialogListener</code>.
     *
     * @param activity The activity the dialog appears within.
     * @param item The audio item the dialog is displaying information about.
     */
    TrackDialogListener(Audio365072 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // Hands the loaded info to the activity so it shows the track info dialog for this item.
        activity.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onDialogResult(String details, int reason) {
        // Only codes -3 and BUTTON_POSITIVE store the details; BUTTON_NEGATIVE and any other code
        // leave lastBadHtml as it was.
        switch (reason) {
            case -3:
            case DialogInterface.BUTTON_POSITIVE:
                activity.lastBadHtml = details;
                return;
            default:
                return;
        }
    }
}
