/*
 * Runnable that removes dialog 3 and shows the item's track info with only its title and
 * description, blanking every other field, then shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593541$18 implements Runnable
{
	final Audio593541 audio;
	final AudioItem item;
	
	Audio593541$18(final Audio593541 act, AudioItem audioItem2)
	{
		this.audio = act;
		this.item = audioItem2;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		
		audio.refreshPlaylistView();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
