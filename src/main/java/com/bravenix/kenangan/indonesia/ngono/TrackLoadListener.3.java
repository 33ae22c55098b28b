package com.bravenix.kenangan.indonesia.ngono;

/**
 * Listener that shows the loaded track info.
 *
 */
final class TrackLoadListener implements Downloader.LoadListener {
	/**
	 * The item is kept so the result is shown for the track that started the load.
	 */
	final Audio593799 owner;
	final AudioItem item;

	TrackLoadListener(Audio593799 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatus(String content, int status) {
		// Keep the content for status codes -3 and -1.
		if (status == -3 || status == -1) {
			// Only status codes -3 and -1 keep the content. Other codes are ignored.
			owner.lastBadHtml = content;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
}
