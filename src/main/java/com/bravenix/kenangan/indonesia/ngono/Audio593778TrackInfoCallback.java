/*
 * Receives fetched track info and shows it in the owner's dialog 2 after closing dialog 3. The
 * title and description come from the item, and artist, album and year come from the result.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593778TrackInfoCallback implements TrackInfoCallback {
   final Audio593778 owner;
   final AudioItem item;

   Audio593778TrackInfoCallback(Audio593778 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings, so the views never receive
      // null from this path.
      if(trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.clearPendingTrack();
      this.owner.showDialog(2);
   }
}
