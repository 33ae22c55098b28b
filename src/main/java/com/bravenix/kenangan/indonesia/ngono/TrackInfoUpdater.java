/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and URL, clearing artist, album,
 * year and comment.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoUpdater implements Runnable {
	final AudioItem item;
	final Audio593772 outer;

	TrackInfoUpdater(Audio593772 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio593772.access$5300(outer);
		// Unlike TrackInfoReceiver, access$5500 runs here before the fields are filled.
		Audio593772.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio593772.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
