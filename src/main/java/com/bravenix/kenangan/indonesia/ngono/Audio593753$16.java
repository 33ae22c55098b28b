/*
 * Page-load callback for one AudioItem: a result goes to showTrackInfo for that item, and the HTML
 * from errors -1 or -3 is kept in lastBadHtml, while other errors are dropped.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593753$16 implements PageLoader.LoadCallback {
    final Audio593753 audio;
	final AudioItem item;

    Audio593753$16(Audio593753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Keep the HTML for error codes -1 and -3
		if (code == -3 || code == -1) {
			audio.lastBadHtml = html;
		}
	}
}
