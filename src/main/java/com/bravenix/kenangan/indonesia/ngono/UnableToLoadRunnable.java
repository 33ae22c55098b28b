package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

/**
 * Displays a message to the user saying track info couldn't be loaded.
 */
final class UnableToLoadRunnable
implements Runnable {

	final Audio593827 owner;

	UnableToLoadRunnable(Audio593827 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Toast context. Dialog 3 is removed before the message shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
