/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio593802 audio;
    TrackInfoFailure(Audio593802 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
