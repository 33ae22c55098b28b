/*
 * A Runnable that shows the item's title and description in dialog 2 with no fetched info, leaving
 * artist, album, year and shoutcast blank. Dialog 3 is closed and the pending track is cleared
 * before the fields are set.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593578$18 implements Runnable {
    final Audio593578 owner;
    final AudioItem item;

    Audio593578$18(final Audio593578 audio593578, final AudioItem item) {
        this.owner = audio593578;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.clearPendingTrack();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Dialog 2 is opened only after the fields and views are set.
        this.owner.showDialog(2);
    }
}
