/*
 * Fills the outer screen's track fields from a track-info result for one item, refreshes them
 * through populateTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594094$17 implements TrackInfoCallback {
    final Audio594094 outer;
    final AudioItem item;


    Audio594094$17(Audio594094 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio594094.hideTrackInfoProgress(outer);
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio594094.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio594094.clearTrackInfoCache(outer);
        outer.showDialog(2);
    }
}
