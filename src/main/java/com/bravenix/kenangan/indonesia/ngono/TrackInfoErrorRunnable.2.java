package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; the owner's track info fields stay unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio593755 owner;

    TrackInfoErrorRunnable(Audio593755 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
