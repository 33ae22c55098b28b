/*
 * Runnable that fills the Audio593584 track-info fields from the held AudioItem alone, leaving
 * artist, album, year and shoutcast empty, then shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoFallback implements Runnable {
   final AudioItem item;
   final Audio593584 audio;
   TrackInfoFallback(Audio593584 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.dismissTrackInfoProgress();
      // Here clearTrackInfo runs before the fields are set, whereas TrackInfoLoadedCallback calls
      // it after refreshing the views.
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
