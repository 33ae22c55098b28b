package com.bravenix.kenangan.indonesia.ngono;

final class Audio593578$17 implements TrackInfoCallback {
    final Audio593578 owner;
    final AudioItem item;

    Audio593578$17(final Audio593578 audio593578, final AudioItem item) {
        this.owner = audio593578;
        this.item = item;
    }

    @Override
    public final void onInfoReady(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio593578.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are cleared so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before dialog 2 is shown, so it displays the current track's values.
        Audio593578.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio593578.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
