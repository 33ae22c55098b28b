/*
 * Runnable that closes the activity's dialog 3 and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593816$19 implements Runnable
{

    final Audio593816 activity;

    Audio593816$19(Audio593816 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
