/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and the shoutcast field blank.
 */
package net.mivorio.dev710560.app831901;

final class Audio365079$18 implements Runnable {
  final Audio365079 activity;
  final AudioItem item;
  
  Audio365079$18(Audio365079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @SuppressWarnings("deprecation")
@Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoViews();
    // Unlike Audio365079$17, prepareTrackInfoDialog runs here before the fields are set and
    // populated.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
