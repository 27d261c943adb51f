/*
 * Opens the same dialog 2 as a finished track-info lookup, after removing dialog 3, but fills only
 * the item's title and description and leaves every other track-info field blank.
 */
package net.mivorio.dev710560.app831901;

final class Audio365080$18 implements Runnable {
   final Audio365080 owner;
   final AudioItem item;
   Audio365080$18(Audio365080 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.prepareTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
