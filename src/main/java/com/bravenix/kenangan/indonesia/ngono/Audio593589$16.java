package com.bravenix.kenangan.indonesia.ngono;

/**
 * This holds the activity and item so the loader's result can be shown for that item.
 */
final class Audio593589$16 implements TrackLoader.LoadCallback {
    final Audio593589 activity;
    final AudioItem audioItem;

    Audio593589$16(
            Audio593589 audio593589, AudioItem audioitem) {
        activity = audio593589;
        audioItem = audioitem;

    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.displayTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 both record the URL as last checked. Any other code is ignored.
        if (i == -3) {
            activity.lastCheckedUrl = s;
        } else {
            if (i == -1)
                activity.lastCheckedUrl = s;
        }
    }
}
