/*
 * Receives the result of a metadata load for one AudioItem and forwards it to its Audio594079
 * screen.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594079$16
        implements MetadataTask.LoadCallback {
    final Audio594079 audio;
    final AudioItem item;

    Audio594079$16(Audio594079 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult theTrackData) {
        audio.showTrackInfo(item, theTrackData);
    }

    @Override
    public final void onResponse(String taskUrl, int errorCode) {
        // Only error codes -3 and -1 record the task URL; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastFailedUrl = taskUrl;
        }
    }
}
