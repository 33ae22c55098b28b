/*
 * Shows track info for one AudioItem: removes dialog 3, calls access$5300, fills the owner's
 * track-info fields, calls access$5100, sets showingTrackInfo, calls access$5500 and then shows
 * dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593779$17 implements TrackInfoCallback {
    final Audio593779 owner;
    final AudioItem item;

    Audio593779$17(Audio593779 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio593779.access$5300(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null, while
        // title and description still come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio593779.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio593779.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
