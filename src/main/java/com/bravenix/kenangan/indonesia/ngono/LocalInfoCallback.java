/*
 * Takes TrackInfo for an item, closes dialog 3, and copies title, artist and album into the
 * Audio593557 info fields, using empty strings when trackInfo is null. It also sets the name and
 * location from the item, always leaves the comment empty, marks the info as showing, and opens
 * dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class LocalInfoCallback implements TrackInfoCallback
{
	final Audio593557 audio;
	final AudioItem item;

	LocalInfoCallback(Audio593557 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio593557.access$5300(audio);

		audio.infoName = item.name;
		if (trackInfo != null)
		{
			audio.infoTitle			= trackInfo.title;
			audio.infoArtist		= trackInfo.artist;
			audio.infoAlbum			= trackInfo.album;
		}
		else
		{
			audio.infoTitle			= "";
			audio.infoArtist		= "";
			audio.infoAlbum			= "";
		}

		audio.infoComment			= "";
		audio.infoLocation			= item.location;
		Audio593557.access$5100(audio);
		audio.showingInfo		= true;
		Audio593557.access$5500(audio);
		audio.showDialog(2);
	}
}
