/*
 * Shows the track-info dialog for one item with only its title and description, blanking the other
 * fields.
 */
package net.mivorio.dev710560.app831901;

final class Audio365086$18 implements Runnable {

	Audio365086$18(Audio365086 audio365086, AudioItem item) {
		this.outer = audio365086;
		this.item = item;
	}

	final Audio365086 outer;
	final AudioItem item;
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoViews();
		// The dialog is prepared before the fields are set here, whereas the listener variant
		// prepares it after updating the views.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
