/*
 * Forwards metadata task results to its Audio593778 owner: a loaded result goes to showTrackInfo
 * with the stored item, and a response with status -3 or -1 stores the filename in lastHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593778LoadCallback implements MetadataTask.LoadCallback {
   final Audio593778 owner;
   final AudioItem item;

   Audio593778LoadCallback(Audio593778 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onResponse(String filename, int status) {
      if(status == -3 || status == -1) {
         this.owner.lastHtml = filename;
      }

   }
}
