/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593578$19 implements Runnable {
    final Audio593578 owner;

    Audio593578$19(final Audio593578 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
