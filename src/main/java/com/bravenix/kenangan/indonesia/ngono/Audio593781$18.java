/*
 * Fills the track-info fields the same way, but uses no track data, so artist, album and year are
 * always empty; the pending track is cleared before the fields are set.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593781$18 implements Runnable {
	Audio593781$18(Audio593781 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final AudioItem item;

	final Audio593781 owner;

	@Override
	public final void run() {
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
