/*
 * Runnable that opens dialog 2 for an item without fetched track info: it closes dialog 3, keeps
 * only the item's title and description, and blanks the other trackInfo fields.
 */
package net.mivorio.dev710560.app831901;

final class Audio365073$18 implements Runnable {
  final Audio365073 owner;
  final AudioItem item;

  Audio365073$18(Audio365073 audio365073, AudioItem audioitem) {
    owner = audio365073;
    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio365073.access$5400(owner);
    Audio365073.access$5600(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio365073.access$5100(owner);
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
