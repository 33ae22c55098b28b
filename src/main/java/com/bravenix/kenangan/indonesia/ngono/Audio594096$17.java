/*
 * Fills the owning Audio594096's track-info fields once track info for one item has loaded. It
 * first removes dialog 3 and resets the fields. The title and description always come from the
 * item, while artist, album and year come from info and are blanked when info is null. It then
 * refreshes the views, sets showingTrackInfo before updating the state, and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594096$17 implements TrackInfoCallback {
    final Audio594096 audio;

    final AudioItem item;

    Audio594096$17(Audio594096 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoState();
        this.audio.showDialog(2);
    }
}
