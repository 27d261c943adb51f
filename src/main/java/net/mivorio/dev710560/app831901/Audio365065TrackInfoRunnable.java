package net.mivorio.dev710560.app831901;

/**
 * Shows the track information dialog using only the item's own title and description, with every
 * looked-up field left blank.
 */
final class Audio365065TrackInfoRunnable implements Runnable
{
	//------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------

    final Audio365065 parent;
    final AudioItem item;
	
	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------

    Audio365065TrackInfoRunnable(Audio365065 parent, AudioItem item)
    {
        this.parent = parent;
        this.item = item;
    }

	//------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------

    @Override
    public final void run()
	{
        // Dismiss the progress dialog and its associated spinner
        parent.removeDialog(3);
        parent.hideRefreshSpinner();

        parent.stopTitleBlink();

        // Update the track information dialog fields.
        parent.infoTitle = item.title;

        parent.infoArtist = "";
        parent.infoAlbum = "";
        parent.infoYear = "";

        parent.infoShoutcast = "";
        parent.infoDescription = item.description;

        // Update the track information dialog controls
        parent.updateTrackInfoViews();

        // Flag is set before the dialog is shown, in the same order as the callback path.
        parent.showingTrackInfo = true;

        // Show track information dialog.
        parent.showDialog(2);
    }
}
