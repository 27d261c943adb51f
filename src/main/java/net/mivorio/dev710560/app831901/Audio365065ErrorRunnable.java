/*
 * Dismisses the parent's dialog 3 and shows a long toast saying track info could not be obtained.
 * As a Runnable, it can be posted to run on the thread that owns the parent's dialogs.
 */
package net.mivorio.dev710560.app831901;

import android.widget.Toast;

final class Audio365065ErrorRunnable implements Runnable
{
	//------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------

    final Audio365065 parent;
	
	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------

    Audio365065ErrorRunnable(Audio365065 parent)
    {
        this.parent = parent;
    }

	//------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------

    @Override
    public final void run()
    {
        // Dismiss the progress dialog
        parent.removeDialog(3);
        // The parent serves as the Toast context, so the message is shown from the parent's
        // context.
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
