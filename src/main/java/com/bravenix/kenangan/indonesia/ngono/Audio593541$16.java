/*
 * Load callback for one audio item: a finished load shows that item's track info on the activity,
 * and a status code of -3 or -1 records the URL in lastBadUrl.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593541$16 implements StreamLoader.LoadCallback
{
	final Audio593541 audio;
	final AudioItem item;
	
	Audio593541$16(final Audio593541 act, AudioItem audioItem2)
	{
		this.audio = act;
		this.item = audioItem2;
	}
	
	@Override
	public final void onLoaded( LoadResult metadata )
	{
		audio.showTrackInfo( item, metadata );
	}
	
	@Override
	public final void onStatus( String url, int code )
	{
		// Remember the URL only for these two status codes.
		if ( ( code == -3 ) || ( code == -1 ) )
		{
			audio.lastBadUrl = url;
		}
	}
}
