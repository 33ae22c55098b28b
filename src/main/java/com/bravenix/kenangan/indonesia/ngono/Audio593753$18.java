/*
 * Shows track info when there is no lookup result: artist, album, year and shoutcast are cleared,
 * title and description come from the item, and dialog 2 replaces dialog 3.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593753$18 implements Runnable {
    final Audio593753 audio;
	final AudioItem item;

    Audio593753$18(Audio593753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoMessage();
		// Unlike the TrackInfo callback, the message is updated before the fields change and
		// before showingTrackInfo becomes true.
		audio.updateTrackInfoMessage();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
