/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, changing no activity
 * fields.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593761$19 implements Runnable {
    final Audio593761 activity;
    
    Audio593761$19(Audio593761 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
