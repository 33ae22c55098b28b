/*
 * Callback for a track metadata request that shows the result in a details dialog for its item and
 * keeps the message text when the status is -3 or -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackDownloadListener implements MetadataTask.LoadCallback {
    final Audio593802 audio;
    final AudioItem item;
    TrackDownloadListener(Audio593802 audio, AudioItem i) {
        this.audio = audio;
        this.item = i;
    }
    @Override
    public final void onLoaded(final LoadResult data)           { audio.showDetailsDialogFor(item, data); }
    @Override
    public final void onResponse(final String msg, int statusno) {
        if (statusno == -3 || statusno == -1) {
            audio.lastBadHtml = msg;
        }
    }
}
