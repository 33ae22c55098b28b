/*
 * A metadata-load callback for one audio item: it passes each load result to the owner's
 * showTrackInfo, and it stores the text it receives in owner.lastHtml only when the code is -3 or
 * -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593578$16 implements MetadataTask.LoadCallback {
    final Audio593578 owner;
    final AudioItem item;

    Audio593578$16(final Audio593578 audio593578, final AudioItem item) {
        this.owner = audio593578;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onResponse(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastHtml = lastBadHtml;
        }
    }
}
