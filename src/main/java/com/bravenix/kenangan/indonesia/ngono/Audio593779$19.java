/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * owner as its context.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593779$19 implements Runnable {
    final Audio593779 owner;

    Audio593779$19(Audio593779 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
