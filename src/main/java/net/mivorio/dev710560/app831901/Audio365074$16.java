/*
 * Relays a dialog outcome to an Audio365074 for one AudioItem: results go to showTrackInfoAsync
 * with that item, and errors store their message in lastBadHtml only for codes -3 and -1.
 */
package net.mivorio.dev710560.app831901;

final class Audio365074$16
    implements net.mivorio.dev710560.app831901.DialogHost.DialogListener
{
	final Audio365074 owner;
	final AudioItem item;

	Audio365074$16(Audio365074 audio365074, AudioItem audioitem)
	{
		this.owner = audio365074;
		this.item = audioitem;
	}

	@Override
	public final void onError(String message, int code)
	{
		if(code == -3 || code == -1)
			owner.lastBadHtml = message;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		owner.showTrackInfoAsync(item, trackinfo2);
	}
}
