/*
 * Listener that, once track info arrives, copies artist, album and year from the TrackInfo into
 * Audio593584, then sets title and description from the held item, refreshes the views and shows
 * dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoLoadedCallback implements TrackInfoListener {
   final AudioItem item;
   final Audio593584 audio;
   TrackInfoLoadedCallback(Audio593584 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.dismissTrackInfoProgress();
      audio.trackInfoTitle = item.title;
      // A null TrackInfo still leads to dialog 2, with empty artist, album and year and only the
      // item's title and description filled.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.clearTrackInfo();
      audio.showDialog(2);
   }
}
