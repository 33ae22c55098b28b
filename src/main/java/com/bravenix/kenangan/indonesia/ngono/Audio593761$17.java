/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result and then opens
 * dialog 2. Title and description always come from the item, never from the TrackInfo.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593761$17 implements TrackInfoCallback {
    final Audio593761 activity;
    final AudioItem item;
    
    Audio593761$17(Audio593761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is shown while fetching the track info, dialog 2 shows it
        activity.removeDialog(3);
        Audio593761.access$5300(activity);
        activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings so no values from an earlier track remain.
        if( trackInfo != null ){
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, whether or not trackInfo is null.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio593761.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio593761.access$5500(activity);
        activity.showDialog(2);
    }
}
