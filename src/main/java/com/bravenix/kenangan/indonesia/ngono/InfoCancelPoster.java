/*
 * A Runnable that, when run, removes dialog 3 from the given Audio593557 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class InfoCancelPoster implements Runnable
{
	final Audio593557 audio;

	InfoCancelPoster(Audio593557 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
