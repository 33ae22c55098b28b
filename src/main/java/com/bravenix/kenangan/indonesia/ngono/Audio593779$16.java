/*
 * Load listener for one Audio593779 and one AudioItem: success hands the owner, the item and the
 * TrackData to Audio593779.access$3300.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593779$16 implements Downloader.LoadListener {
	final Audio593779 owner;
	final AudioItem item;

	Audio593779$16(Audio593779 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		Audio593779.access$3300(this.owner, this.item, trackData);
	}

	@Override
	public final void onLoadError(String bookReview, int statusCode) {
		// Only status codes -3 and -1 keep the text in lastBadHtml; other codes leave it
		// unchanged.
		if ((statusCode == -3) || (statusCode == -1)) {
			this.owner.lastBadHtml = bookReview;
		}
	}
}
