/*
 * Busy callback that closes dialog 3, restarts the activity's timeout timer, fills its track-info
 * fields from the item and the result, refreshes them, and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593816$17 implements Busy
{

	final Audio593816 activity;
	
	Audio593816$17(Audio593816 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTimeoutTimer();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item do not
        // remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.startTimeoutTimer();
        activity.showDialog(2);
    }
}
