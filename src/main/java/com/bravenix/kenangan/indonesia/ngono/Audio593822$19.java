/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593822$19 implements Runnable {
	final Audio593822 this$0;

	Audio593822$19(Audio593822 audio593822) {
		super();
		this.this$0 = audio593822;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
