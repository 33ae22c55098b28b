package com.bravenix.kenangan.indonesia.ngono;

final class Audio593540$18
	implements Runnable
{

	final Audio593540 owner;
	final AudioItem item;

	Audio593540$18(Audio593540 audio593540, AudioItem audioitem)
	{
		owner = audio593540;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as the track-info callback with null trackinfo, but clearPendingTrack runs before
		// the fields are set.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearPendingTrack();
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
