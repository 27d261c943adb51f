/*
 * Fills the owning activity's track-info fields from a lookup result, then removes dialog 3 and
 * opens dialog 2. Title and description always come from the item; a null result blanks artist,
 * album and year, and the shoutcast field is always cleared.
 */
package net.mivorio.dev710560.app831901;

final class Audio365080$17 implements TrackInfoListener {
   final Audio365080 owner;
   final AudioItem item;
   Audio365080$17(Audio365080 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo result) {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      if(result != null) {
         owner.trackInfoArtist = result.artist;
         owner.trackInfoAlbum = result.album;
         owner.trackInfoYear = result.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
   }
}
