/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then closes
 * dialog 3 and opens dialog 2 to show them.
 */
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
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year empty; title and description always come
        // from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Views are refreshed only after every field is set and before the dialog opens, so it
        // shows the new values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.clearPendingTrack();
        activity.showDialog(2);
    }
}
