package com.bravenix.kenangan.indonesia.ngono;

final class Audio593589$17 implements TrackInfoCallback {
    final Audio593589 activity;
    final AudioItem audioItem;

    Audio593589$17(
            Audio593589 audio593589, AudioItem audioitem) {
        activity = audio593589;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the timer stopped before the fields change. The timer is
        // re-enabled only once dialog 2 has its data.
        activity.removeDialog(3);
        activity.neutralizeTimer();
        activity.trackTitle = audioItem.title;
        // A null result leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast text is always cleared for playlist items.
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        activity.initTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.enableTimer();
        activity.showDialog(2);
    }
}
