/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * owner.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio612490$19 implements Runnable {
  final Audio612490 owner;

  Audio612490$19(Audio612490 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
