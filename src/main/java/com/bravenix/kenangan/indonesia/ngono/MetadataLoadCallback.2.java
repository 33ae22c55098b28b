/*
 * Passes a metadata load for one audio item to its owner's track-info display, or records the
 * failing HTML.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class MetadataLoadCallback
implements MetadataTask.LoadCallback {

	final Audio593827 owner;
	final AudioItem item;

	MetadataLoadCallback(Audio593827 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onFailure(String html, int result) {
		// Any other failure code leaves lastBadHtml as it was.
		if (result == -3
				|| result == -1) {
			owner.lastBadHtml = html;
		}
	}
}
