/*
 * Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info
 * could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio594079$19
        implements Runnable {
    final Audio594079 audio;

    Audio594079$19(Audio594079 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
