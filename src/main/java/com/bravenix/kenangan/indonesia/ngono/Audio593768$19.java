/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593768$19 implements Runnable {
   final Audio593768 owner;

   Audio593768$19(Audio593768 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
