/*
 * Track-info download listener: data goes to the activity's showTrackInfo for the item; failure
 * codes -3 and -1 keep the message in lastBadHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593816$16 implements TrackInfoDownloader.Listener
{

	final Audio593816 activity;
	
	Audio593816$16(Audio593816 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
    final AudioItem item;

    @Override
    public final void onTrackData(TrackData trackdata)
    {
        activity.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
