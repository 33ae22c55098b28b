/*
 * Fills the owner's track-info fields for one audio item from a looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoUpdateCallback
implements TrackInfoCallback {

	final Audio593827 owner;
	final AudioItem item;

	TrackInfoUpdateCallback(Audio593827 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.stopPreparingTrackInfo();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.attachAlbumCover();
		owner.showingTrackInfo = true;
		owner.hideTooltips();
		owner.showDialog(2);
	}
}
