/*
 * Receives dialog load callbacks for one audio item on behalf of its Audio365065 parent. It
 * records the failing URL for some error codes and passes loaded track info to the parent together
 * with the item it was built for.
 */
package net.mivorio.dev710560.app831901;

final class Audio365065DialogListener implements DialogListener 
{
	//------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------

    final Audio365065 parent;
    final AudioItem item;
	
	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------

    Audio365065DialogListener(Audio365065 parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }
	
	//------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------
	
	// Remembers the URL only for error codes -3 and -1.
    @Override
    public final void onLoadError(final String _url, final int errorCode)
	{
        switch (errorCode)
        {
            case -3:
            case -1:
                // Each matching error overwrites the field, so it holds only the most recent URL
                // that failed with one of these codes.
                parent.lastBadHtml = _url;
                break;
            
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 ti) 
	{
        // The item stored at construction tells the parent which entry this track info belongs to.
        parent.showTrackInfo(item, ti);
    }
}
