/*
 * Load callback bound to an Audio593574 and one AudioItem: it passes each result with that item to
 * access$3300 and, only for error codes -3 and -1, stores the error text in lastBadHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593574$16 implements ItemLoader.LoadCallback
{
	final private Audio593574 outer;
	final private AudioItem item;

	Audio593574$16(Audio593574 audio593574param, AudioItem audioItem){
		this.outer = audio593574param;
		this.item = audioItem;
	}

	@Override
	public final void onLoadResult(LoadResult result){
		Audio593574.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String error, int code){
		if(code == -3 || code == -1)
			outer.lastBadHtml = error;
	}
}
