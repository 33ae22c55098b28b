/*
 * Runnable that closes dialog 3, restarts the timeout timer and shows dialog 2 with only the
 * item's title and description, blanking artist, album, year and shoutcast.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593816$18 implements Runnable
{

	final Audio593816 activity;
	
	
	Audio593816$18(Audio593816 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTimeoutTimer();
        activity.startTimeoutTimer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refreshed only after every field is assigned, so the view shows this item's values.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
