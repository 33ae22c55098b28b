/*
 * Fills the owner's track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast empty, and shows dialog 2 after removing dialog 3.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio593799 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio593799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Runs before the fields are set, whereas TrackInfoDialogCallback calls it after updating
		// the labels.
		owner.prepareTrackInfoDisplay();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
