/*
 * Completes a track info request: it dismisses dialog 3 and the refresh spinner, then fills the
 * parent's info fields from the fetched TrackInfo and the item's own title and description. It
 * then refreshes the views, stops the title blink and opens dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365065TrackInfoCallback implements TrackInfoCallback
{
	//------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------

    final Audio365065 parent;
    final AudioItem item;

	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------

    Audio365065TrackInfoCallback(Audio365065 parent, AudioItem item)
    {
        this.parent = parent;
        this.item = item;
    }

	//------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------

    @Override
    public final void onTrackInfo(TrackInfo info)
	{
        // Dismiss the progress dialog and its associated spinner
        parent.removeDialog(3);
        parent.hideRefreshSpinner();

        // Update the track information dialog fields.
        parent.infoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so values from a previously shown track never remain.
        if(info != null)
		{
            parent.infoArtist = info.artist;
            parent.infoAlbum = info.album;
            parent.infoYear = info.year;
        }
		else
		{
            parent.infoArtist = "";
            parent.infoAlbum = "";
            parent.infoYear = "";
        }

        // Always cleared here, so the dialog shows no shoutcast text for this track.
        parent.infoShoutcast = "";
        parent.infoDescription = item.description;

        // Update the track information dialog controls
        parent.updateTrackInfoViews();
        // The flag is set before the dialog opens, so anything that checks it during showDialog
        // already sees true.
        parent.showingTrackInfo = true;

        parent.stopTitleBlink();

        // Show track information dialog.
        parent.showDialog(2);
    }
}
