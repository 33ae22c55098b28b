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
		// Same fields as the track-info callback with null trackinfo, but access$5500 runs before
		// the fields are set.
		owner.removeDialog(3);
		Audio593540.access$5300(owner);
		Audio593540.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio593540.access$5100(owner);
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
