/*
 * Opens the track-info dialog for an item using only its title and description, after closing
 * dialog 3. Artist, album, year and the shoutcast field are blanked so values from an earlier item
 * do not show.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593768$18 implements Runnable {
   final AudioItem item;
   final Audio593768 owner;

   Audio593768$18(Audio593768 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio593768.access$5300(this.owner);
      Audio593768.access$5500(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio593768.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
