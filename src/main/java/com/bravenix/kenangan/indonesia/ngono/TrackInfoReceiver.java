/*
 * Fills the info fields of Audio593772 for one AudioItem from a received TrackInfo, then shows
 * dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoReceiver implements TrackInfoCallback {
	final AudioItem item;
	final Audio593772 outer;

	TrackInfoReceiver(Audio593772 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio593772.access$5300(outer);
		outer.infoTitle = item.title;
		// A null TrackInfo leaves artist, album and year empty rather than null; title and URL
		// always come from the item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio593772.access$5100(outer);
		outer.showTrackInfo = true;
		Audio593772.access$5500(outer);
		outer.showDialog(2);
	}
}
