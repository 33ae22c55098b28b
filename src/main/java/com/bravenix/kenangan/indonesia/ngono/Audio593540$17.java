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
		Audio593540.access$5300(owner);
		owner.infoTitle = item.title;
		// A null trackinfo still opens dialog 2, with empty artist, album and genre. Title and
		// path always come from item.
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio593540.access$5100(owner);
		owner.showingInfo = true;
		Audio593540.access$5500(owner);
		owner.showDialog(2);
	}
}
