/*
 * Fills the owner's track info fields from the item's title and description only, leaving artist,
 * album, year and shoutcast empty. It then refreshes the views and opens dialog 2 after closing
 * dialog 3.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593778ShowTrackInfoRunnable implements Runnable {
   final Audio593778 owner;
   final AudioItem item;

   Audio593778ShowTrackInfoRunnable(Audio593778 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Shows only the title and description, with the same field order as the callback.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      this.owner.clearPendingTrack();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The fields must be filled before this call so the views show the new item.
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
