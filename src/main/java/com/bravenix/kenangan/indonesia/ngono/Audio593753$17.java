/*
 * Fills the track info fields of Audio593753 for one item once a TrackInfo arrives, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty; title and
 * description always come from the item.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593753$17 implements TrackInfoCallback {
    final Audio593753 audio;
	final AudioItem item;

    Audio593753$17(Audio593753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoMessage();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshInfoDialog();
		audio.showingTrackInfo = true;
		// Called after showingTrackInfo is set, so the message is updated with the new state.
		audio.updateTrackInfoMessage();
		audio.showDialog(2);
	}
}
