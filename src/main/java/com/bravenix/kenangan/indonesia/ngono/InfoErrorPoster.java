/*
 * A Runnable that closes dialog 3, then fills the Audio593557 info fields with only the item's
 * name and location, leaving title, artist, album and comment as empty strings, and opens dialog
 * 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class InfoErrorPoster implements Runnable
{
	final Audio593557 audio;
	final AudioItem item;

	InfoErrorPoster(Audio593557 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio593557.access$5300(audio);
		Audio593557.access$5500(audio);
		audio.infoName		= item.name;
		audio.infoTitle		= "";
		audio.infoArtist	= "";
		audio.infoAlbum		= "";
		audio.infoComment	= "";
		audio.infoLocation	= item.location;
		Audio593557.access$5100(audio);
		// Set before showDialog(2), so the flag is already true when the dialog is shown.
		audio.showingInfo	= true;
		audio.showDialog(2);
	}
}
