/*
 * Reports an item load back to its Audio593768 owner: a success passes the item and result to
 * access$3300, and a failure keeps the returned HTML on the owner only for codes -3 and -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593768$16 implements ItemLoader.LoadCallback {
   final AudioItem item;
   final Audio593768 owner;

   Audio593768$16(Audio593768 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audio593768.access$3300(this.owner, this.item, result);
   }

   @Override
   public final void onFailed(String html, int code) {
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
