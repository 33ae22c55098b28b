/*
 * Relays download results for one item to the owner: a loaded track is passed with the item to
 * setErrorsWarning.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackLoadListener implements Downloader.LoadListener {
    final Audio594092 owner;
    final AudioItem item;
    TrackLoadListener(Audio594092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackData track) {
        owner.setErrorsWarning(item, track);
    }
    
    @Override
    public final void onError(String filename, int errorType) {
        // Only error types -3 and -1 store the filename in lastFailedUrl; every other type is
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
            owner.lastFailedUrl = filename;
            break;
        }
    }
}
