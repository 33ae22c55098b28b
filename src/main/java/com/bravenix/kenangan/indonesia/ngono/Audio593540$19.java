/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593540$19
	implements Runnable
{

	final Audio593540 owner;

	Audio593540$19(Audio593540 audio593540)
	{
		owner = audio593540;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
