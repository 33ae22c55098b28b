/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio594094$19 implements Runnable {
    final Audio594094 outer;


    Audio594094$19(Audio594094 audio) {
        outer = audio;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
