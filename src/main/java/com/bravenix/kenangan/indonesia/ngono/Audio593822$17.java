/*
 * Handles track info for one audio item: closes dialog 3, fills the owner's track-info fields from
 * the item and the result, then opens dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593822$17 implements TrackInfoCallback {
	final Audio593822 this$0;
	final AudioItem val$audioItem;

	Audio593822$17(Audio593822 audio593822, AudioItem audioItem) {
		super();
		this.this$0 = audio593822;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.adTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null result blanks artist, album and year so values from an earlier track do not
		// remain.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// The shoutcast field is always cleared here, whatever the result holds.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.humanizeTrackInfoValues();
		this.this$0.showingTrackInfo = true;
		this.this$0.registerForShakes();
		this.this$0.showDialog(2);
	}
}
