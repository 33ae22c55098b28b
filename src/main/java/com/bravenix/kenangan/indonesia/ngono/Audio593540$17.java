package com.bravenix.kenangan.indonesia.ngono;

final class Audio593540$17 implements TrackInfoCallback
{
	final Audio593540 owner;
	final AudioItem item;

	Audio593540$17(Audio593540 audio593540, AudioItem audioitem)
	{
		owner = audio593540;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackinfo still opens dialog 2, with empty artist, album and year. Title and
		// description always come from item.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearPendingTrack();
		owner.showDialog(2);
	}
}
