/*
 * Handles track info for one AudioItem: closes dialog 3, clears the running metadata task, fills
 * the screen's track-info fields and opens dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594079$17
        implements TrackInfoCallback {
    final Audio594079 audio;
    final AudioItem item;

    Audio594079$17(Audio594079 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.metadataTask = null;

        // The title and description always come from the item; without info, artist, album and
        // year become empty strings.
        if (info != null) {
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;

        } else {
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared after the fields are set and before showDialog(2).
        audio.selectedItem = null;
        audio.showDialog(2);
    }
}
