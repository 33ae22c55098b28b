/*
 * Removes dialog 3 on the owning Audio594096 and shows a long toast saying track info could not be
 * obtained.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio594096$19 implements Runnable {
    final Audio594096 audio;

    Audio594096$19(Audio594096 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
