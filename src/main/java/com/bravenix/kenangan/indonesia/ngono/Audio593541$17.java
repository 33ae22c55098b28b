/*
 * When track info arrives, fills the activity's track-info fields for one item, using blank
 * artist, album and year if the result is null. It then updates the views, refreshes the playlist
 * view and replaces dialog 3 with dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593541$17 implements TrackInfoCallback
{
	final Audio593541 audio;
	final AudioItem item;
	
	Audio593541$17(final Audio593541 act, AudioItem audioItem2)
	{
		this.audio = act;
		this.item = audioItem2;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if ( null != trackInfo )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog( 2 );
	}
}
