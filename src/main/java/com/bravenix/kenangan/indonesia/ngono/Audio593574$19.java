/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a long Toast
 * (duration 1).
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593574$19 implements Runnable
{
	Audio593574$19(Audio593574 audio593574param){
		this.outer = audio593574param;
	}

	private final Audio593574 outer;

	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
			.show();
	}
}
