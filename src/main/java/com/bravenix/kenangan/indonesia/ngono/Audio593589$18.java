/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and the shoutcast field left empty.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593589$18 implements Runnable {
    final Audio593589 activity;
    final AudioItem audioItem;

    Audio593589$18(
            Audio593589 audio593589, AudioItem audioitem) {
        activity = audio593589;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here the pending track is cleared before the fields are set, unlike the callback path.
        activity.clearPendingTrack();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The views are refreshed before dialog 2 opens, so it shows these values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
