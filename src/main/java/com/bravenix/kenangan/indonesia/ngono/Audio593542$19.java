/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593542$19
    implements Runnable
{

    final Audio593542 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio593542$19(Audio593542 activity)
    {
        this.activity = activity;
    }
}
