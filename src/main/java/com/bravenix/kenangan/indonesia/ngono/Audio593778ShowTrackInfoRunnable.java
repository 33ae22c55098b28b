package com.bravenix.kenangan.indonesia.ngono;

final class Audio593778ShowTrackInfoRunnable implements Runnable {
   final Audio593778 owner;
   final AudioItem item;

   Audio593778ShowTrackInfoRunnable(Audio593778 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Shows only the title and path, with the same field order as the callback.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      this.owner.clearPendingTrack();
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoComment = "";
      owner.infoPath = item.path;
      this.owner.updateTrackInfoFields();
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
