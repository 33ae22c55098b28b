/*
 * Load callback for one AudioItem: on a result it has the activity show that item's track info,
 * and it keeps the response text in lastHtml for codes -3 and -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593589$16 implements MetadataTask.LoadCallback {
    final Audio593589 activity;
    final AudioItem audioItem;

    Audio593589$16(
            Audio593589 audio593589, AudioItem audioitem) {
        activity = audio593589;
        audioItem = audioitem;

    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Any other code leaves lastHtml unchanged.
        if (i == -3) {
            activity.lastHtml = s;
        } else {
            if (i == -1)
                activity.lastHtml = s;
        }
    }
}
