/*
 * Callback for one track's metadata load on the activity: a finished load goes to
 * showTrackInfoAndOpen with the track, and a response that comes with code -3 or -1 is kept in
 * lastBadHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593542$16
    implements MetadataTask.LoadCallback
{

    final AudioItem track;
    final Audio593542 activity;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        activity.showTrackInfoAndOpen(track, loadresult);
    }

    @Override
    public final void onResponse(String response, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = response;
        }
    }

    Audio593542$16(Audio593542 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
