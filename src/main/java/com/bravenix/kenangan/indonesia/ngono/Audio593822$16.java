/*
 * Callback for a metadata lookup on one audio item: a result goes to showTrackInfo, and a failure
 * with response code -3 or -1 keeps the returned HTML in lastBadHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593822$16 implements MetadataTask.LoadCallback {
	final Audio593822 this$0;
	final AudioItem val$audioItem;

	Audio593822$16(Audio593822 audio593822, AudioItem audioItem) {
		super();
		this.this$0 = audio593822;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.this$0.showTrackInfo(this.val$audioItem, result);
	}

	@Override
	public final void onFailed(String html, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
