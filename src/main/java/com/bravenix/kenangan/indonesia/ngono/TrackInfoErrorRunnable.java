/*
 * Runnable that removes dialog 3 from the held Audio593584, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio593584 audio;
   TrackInfoErrorRunnable(Audio593584 audio) {
      this.audio = audio;
   }
   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
