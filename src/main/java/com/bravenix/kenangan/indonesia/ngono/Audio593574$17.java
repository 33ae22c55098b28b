/*
 * Track-info callback: it removes dialog 3, fills the Audio593574 track-info fields from the item
 * and the returned TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593574$17 implements TrackInfoCallback
{
	final private Audio593574 outer;
	final private AudioItem item;

	Audio593574$17(Audio593574 audio593574param, AudioItem audioItem){
		this.outer = audio593574param;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		outer.removeDialog(3);
		Audio593574.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if(trackInfo != null){
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio593574.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio593574.access$5500(outer);
		outer.showDialog(2);
	}
}
