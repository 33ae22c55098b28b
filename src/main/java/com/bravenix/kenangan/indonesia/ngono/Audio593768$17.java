/*
 * Fills the owner's track-info fields for one item and opens dialog 2 once the info arrives. It
 * first closes dialog 3, then takes the artist, album and year from the result, with blanks when
 * the result is null.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593768$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audio593768 owner;

   Audio593768$17(Audio593768 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio593768.access$5300(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The fields are all set before showDialog(2), so the dialog is built from this item's
      // values.
      Audio593768.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      Audio593768.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
