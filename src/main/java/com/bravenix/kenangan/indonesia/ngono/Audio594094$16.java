/*
 * Receives metadata results for one audio item and passes the loaded data to the outer screen's
 * static track-info delivery helper.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594094$16 implements MetadataTask.LoadCallback {
    final Audio594094 outer;
    final AudioItem item;


    Audio594094$16(Audio594094 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }


    @Override
    public final void onLoaded(LoadResult data) {
        Audio594094.deliverTrackInfo(outer, item, data);
    }


    @Override
    public final void onResponse(String ignored, int responseCode) {
        // Only response codes -3 and -1 store the response text in lastBadHtml; any other code is
        // ignored.
        if ((responseCode == -3) || (responseCode == -1)) {
            outer.lastBadHtml = ignored;
        }
    }
}
