/*
 * When track info arrives, it closes dialog 3, fills the owner's track-info fields from the item
 * and the result, refreshes the views, marks the info as showing, clears the pending track and
 * opens dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593578$17 implements TrackInfoCallback {
    final Audio593578 owner;
    final AudioItem item;

    Audio593578$17(final Audio593578 audio593578, final AudioItem item) {
        this.owner = audio593578;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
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
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrack();
        this.owner.showDialog(2);
    }
}
