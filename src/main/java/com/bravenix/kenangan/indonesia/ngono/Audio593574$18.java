/*
 * Runnable that removes dialog 3 and shows dialog 2, with track-info fields holding only the
 * item's title and description. Artist, album, year and shoutcast are blanked, and
 * showingTrackInfo is set.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593574$18 implements Runnable
{
	final private Audio593574 outer;
	final private AudioItem item;

	Audio593574$18(Audio593574 audio593574param, AudioItem audioItem){
		this.outer = audio593574param;
		this.item = audioItem;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);
		Audio593574.access$5300(outer);
		Audio593574.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio593574.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
