/*
 * Receives track info for one track and shows it in the activity's dialog 2 after removing dialog
 * 3. Title and description always come from the track. Artist, album and year come from the info,
 * or are blank when the info is null, and the shoutcast field is always blank. Views are refreshed
 * before the dialog is shown.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593542$17
    implements TrackInfoCallback
{

    final AudioItem track;
    final Audio593542 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackTitle = track.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = track.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so the pending item is cleared once the dialog is shown.
        activity.clearPendingTrack();
        activity.showDialog(2);
    }

    Audio593542$17(Audio593542 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
