/*
 * Receives TrackInfo for an AudioItem and shows it in the owner's track-info dialog, taking title
 * and description from the item and artist, album and year from the result.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio593799 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio593799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		owner.showDialog(2);
	}
}
