/*
 * Closes the owner's dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593778TrackInfoErrorRunnable implements Runnable {
   final Audio593778 owner;

   Audio593778TrackInfoErrorRunnable(Audio593778 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // The 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
