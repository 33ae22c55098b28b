/*
 * Calls back into the owning Audio593781 for one AudioItem: a loaded result goes to showTrackInfo,
 * and a response with error type -3 or -1 stores its HTML in lastHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593781$16 implements MetadataTask.LoadCallback {
	Audio593781$16(Audio593781 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final AudioItem item;

	final Audio593781 owner;

	@Override
	public final void onLoaded(LoadResult modelInfo) {
		owner.showTrackInfo(item, modelInfo);
	}

	@Override
	public final void onResponse(String html, int errorType) {
		if ((errorType == -3) || (errorType == -1))
			owner.lastHtml = html;
	}
}
