/*
 * Shows the track-info dialog for one item using only its own title and description, with the
 * artist, album, year and shoutcast fields left empty.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594094$18 implements Runnable {
    final Audio594094 outer;
    final AudioItem item;


    Audio594094$18(Audio594094 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio594094.hideTrackInfoProgress(outer);
        // Unlike the track-info callback, this path clears the cache before the fields are filled
        // rather than after the view is populated.
        Audio594094.clearTrackInfoCache(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio594094.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
