/*
 * Shows the track info dialog for one item using only its title and description and blanking every
 * other field; unlike the TrackInfoCallback version it registers for shakes before filling values.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593822$18 implements Runnable {
	final Audio593822 this$0;
	final AudioItem val$audioItem;

	Audio593822$18(Audio593822 audio593822, AudioItem audioItem) {
		super();
		this.this$0 = audio593822;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.adTrackInfoDialog();
		this.this$0.registerForShakes();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		// Runs after all fields are set so every value, including the blanks, goes through the
		// same formatting.
		this.this$0.humanizeTrackInfoValues();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
