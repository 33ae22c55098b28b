/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593580$19 implements Runnable
{
  final Audio593580 audio;

  Audio593580$19(Audio593580 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
