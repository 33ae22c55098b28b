/*
 * Listens for a LoadTask result for one AudioItem: a finished load is handed with that item to the
 * activity, while only some errors are kept.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593761$16 implements LoadTask.LoadListener {
    final Audio593761 activity;
    final AudioItem item;
    
    Audio593761$16(Audio593761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio593761.access$3300(activity, this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 store the error text in lastBadHtml; any other error status is
        // dropped with no effect.
        if (status==-3 || status==-1) {
            activity.lastBadHtml = error;
        }
    }
}
