/*
 * Passes each MetadataTask result to Audio593557 together with the item, and keeps a status
 * message in infoErrorMessage only for the status codes -3 and -1.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class RemoteInfoCallback implements MetadataTask.LoadCallback
{
	final Audio593557 audio;
	final AudioItem item;

	RemoteInfoCallback(Audio593557 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio593557.access$3300(audio, item, result);
	}

	@Override
	public final void onStatus(String message, int status)
	{
		// Any other status leaves infoErrorMessage as it was.
		if (   status == -3
			|| status == -1)
		{
			audio.infoErrorMessage = message;
		}
	}
}
