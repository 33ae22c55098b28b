/*
 * Shows dialog 2 for one AudioItem without fetched details: title and description come from the
 * item, and every other track-info field is the empty string.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593779$18 implements Runnable {
    final Audio593779 owner;
    final AudioItem item;

    Audio593779$18(Audio593779 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio593779.access$5300(this.owner);
        // Unlike Audio593779$17, this calls access$5500 before the fields are filled and before
        // showingTrackInfo is set.
        Audio593779.access$5500(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio593779.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
