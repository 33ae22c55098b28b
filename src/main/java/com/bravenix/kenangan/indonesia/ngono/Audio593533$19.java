/*
 * Ends a failed track info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * message as a toast.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.widget.Toast;

final class Audio593533$19 implements Runnable
{
	final /* synthetic */ Audio593533 owner;
	
	Audio593533$19(final Audio593533 owner) {
		this.owner = owner;
	}
	
	@Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
