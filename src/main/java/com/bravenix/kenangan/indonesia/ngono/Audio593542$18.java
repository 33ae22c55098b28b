/*
 * Shows track-info dialog 2 for a track without fetched info: dialog 3 is removed and the pending
 * track cleared. Only title and description come from the track; artist, album, year and shoutcast
 * are left blank.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593542$18
    implements Runnable
{

    final AudioItem track;
    final Audio593542 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.clearPendingTrack();
        activity.trackTitle = track.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = track.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio593542$18(Audio593542 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
