/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593781$19 implements Runnable {
	Audio593781$19(Audio593781 audio) {
		this.owner = audio;
	}

	final Audio593781 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
