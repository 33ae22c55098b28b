/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593541$19 implements Runnable
{
	final Audio593541 audio;
	
	Audio593541$19(final Audio593541 act)
	{
		this.audio = act;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
