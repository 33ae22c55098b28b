/*
 * Fills the owner's track-info fields from the item and the returned track, using empty artist,
 * album and year when the track is null. It then refreshes the views, clears the pending track,
 * removes dialog 3 and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593781$17 implements TrackInfoCallback {
	Audio593781$17(Audio593781 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final AudioItem item;

	final Audio593781 owner;

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (track == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearPendingTrack();
		owner.showDialog(2);
	}
}
