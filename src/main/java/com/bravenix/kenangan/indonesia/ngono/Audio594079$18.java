/*
 * Shows dialog 2 for an item with only its title and description, leaving every other track-info
 * field empty.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594079$18
        implements Runnable {
    final Audio594079 audio;
    final AudioItem item;

    Audio594079$18(Audio594079 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        // selectedItem is cleared before the fields are filled, unlike the TrackInfoCallback
        // handler, which clears it afterwards.
        audio.selectedItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
