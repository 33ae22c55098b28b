/*
 * Closes dialog 3 and tells the user that track info could not be retrieved.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593589$19 implements Runnable {
    final Audio593589 activity;

    Audio593589$19(
            Audio593589 audio593589) {
        activity = audio593589;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
