/*
 * Fills the owner's track-info fields from the item alone, clearing artist, album, year and
 * shoutcast to empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoEmptyRunnable implements Runnable {
    final Audio594092 owner;
    final AudioItem item;
    TrackInfoEmptyRunnable(Audio594092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.launchUpdateProgressThread();
        owner.updateScrollers();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // Every field is assigned before setShowTrackInfo and showDialog(2) run.
        owner.setShowTrackInfo();
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
