/*
 * When track info arrives for one AudioItem, sets the activity's track-info fields, closes dialog
 * 3 and shows dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365079$17 implements TrackInfoListener {
  final Audio365079 activity;
  final AudioItem item;
  
  Audio365079$17(Audio365079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @SuppressWarnings("deprecation")
@Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog: artist, album and year are blank, and the title and
    // description come from the item.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after populateTrackInfo and just before showDialog(2).
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
