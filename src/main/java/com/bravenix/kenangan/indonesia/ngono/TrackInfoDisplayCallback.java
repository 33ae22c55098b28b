/*
 * Fills the owner's track info when a lookup finishes, taking artist, album and year from the
 * result and the title and description from the item. It then refreshes the views, closes dialog 3
 * and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoDisplayCallback implements TrackInfoCallback {
    
    private final Audio593755 owner;
    private final AudioItem item;

    TrackInfoDisplayCallback(Audio593755 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before clearPendingTrack.
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(2);
    }

}
