/*
 * Fills the owner's track info for an item from its title and description only, setting artist,
 * album, year and the shoutcast field to empty strings. It then refreshes the views, closes dialog
 * 3 and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class EmptyTrackInfoRunnable implements Runnable {

    private final Audio593755 owner;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio593755 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Called before showingTrackInfo is set.
        owner.clearPendingTrack();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
