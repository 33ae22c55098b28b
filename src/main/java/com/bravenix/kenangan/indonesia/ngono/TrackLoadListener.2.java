package com.bravenix.kenangan.indonesia.ngono;

/**
 * Forwards loaded track metadata to the owner and keeps certain status messages.
 */
final class TrackLoadListener implements MetadataTask.LoadCallback {
    
    private final Audio593755 owner;
    private final AudioItem item;

    TrackLoadListener(Audio593755 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio593755.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onStatus(String message, int exitCode) {
		// Only exit codes -3 and -1 keep the message, in lastBadHtml; other codes are dropped.
		if (exitCode == -3 ||
				exitCode == -1) {
			owner.lastBadHtml = message;
		}
    }

}
