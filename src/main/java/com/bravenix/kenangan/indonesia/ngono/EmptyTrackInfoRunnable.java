package com.bravenix.kenangan.indonesia.ngono;

/**
 * Shows dialog 2 with only the item's title and description; all other track info fields are
 * emptied.
 */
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
        Audio593755.clearTrackInfo(owner);
        // Called before showingTrackInfo is set, so the menu update sees the earlier value.
        Audio593755.updateTrackInfoMenu(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio593755.applyTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
