/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio593772 outer;

	TrackInfoErrorTask(Audio593772 _outer) {
		outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
