/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * owner's track-info fields unchanged.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio594092 owner;
    TrackInfoFailureRunnable(Audio594092 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
