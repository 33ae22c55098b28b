/*
 * Metadata-loader listener that passes loaded metadata with its item to Audio593584.showTrackInfo
 * and keeps the response body only for response codes -3 and -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackLoadListener implements TrackMetadataLoader.Listener {
   final AudioItem item;
   final Audio593584 audio;
   TrackLoadListener(Audio593584 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   @Override
   public final void onMetadataLoaded(TrackMetadata trackMetadata) { audio.showTrackInfo(item, trackMetadata); }
   @Override
   public final void onResponse(String html, int responseCode) { if ((responseCode == -3) || (responseCode == -1)) { audio.lastHtml = html; } }
}
