/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593769$19 implements Runnable {
	final Audio593769 this$0;

    Audio593769$19(Audio593769 audio593769) {
        this$0 = audio593769;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
