/*
 * Callback that fills the activity's track-info fields for one item, taking artist, album and year
 * from the loaded info when present, then refreshes and shows dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class TrackInfoLoadedListener
implements TrackInfoListener {
	AudioItem item;
	Audio365070 audioActivity;
	
	TrackInfoLoadedListener(Audio365070 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audioActivity.removeDialog(3);
		audioActivity.resetTrackInfo();
		audioActivity.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with artist, album and year set to empty strings
	    // rather than left from an earlier track.
	    if (trackInfo != null) {
	    	audioActivity.trackInfoArtist = trackInfo.artist;
    		audioActivity.trackInfoAlbum = trackInfo.album;
    		audioActivity.trackInfoYear = trackInfo.year;  
	    } 
	    else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";  
	    }
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		audioActivity.fillTrackInfoFields();
		audioActivity.showingTrackInfo = true;
		audioActivity.updateTrackInfoDialog();
		audioActivity.showDialog(2);
	}
}
