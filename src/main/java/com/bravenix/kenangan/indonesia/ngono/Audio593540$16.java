package com.bravenix.kenangan.indonesia.ngono;

final class Audio593540$16 implements MetadataTask.LoadCallback
{
	final Audio593540 owner;
	final AudioItem item;

	Audio593540$16(Audio593540 audio593540, AudioItem audioitem)
	{
		owner = audio593540;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String url, int code)
	{
		// Only codes -3 and -1 record the URL. Other codes leave lastHtml as it was.
		if(code == -3 || code == -1)
			owner.lastHtml = url;
	}
}
