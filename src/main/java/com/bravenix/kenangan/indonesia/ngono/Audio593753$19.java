/*
 * Removes dialog 3 and shows a long toast saying that track information could not be obtained.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593753$19 implements Runnable {
    final Audio593753 audio;

    Audio593753$19(Audio593753 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Display unable to get track information toast
		Toast t = Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
