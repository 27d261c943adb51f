/*
 * Track-info callback that closes dialog 3, fills the owner's trackInfo fields from the item and
 * the returned info, marks the info as showing, and then opens dialog 2.
 */
package net.mivorio.dev710560.app831901;

final class Audio365073$17 implements TrackInfoCallback {
    final Audio365073 owner;

    final AudioItem item;

    Audio365073$17(Audio365073 audio365073, AudioItem audioitem) {
        owner = audio365073;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio365073.access$5400(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio365073.access$5100(owner);
        owner.trackInfoShowing = true;
        Audio365073.access$5600(owner);
        owner.showDialog(2);
    }
}
