/*
 * Callback for the metadata load of one audio item: onLoaded passes the load result, together with
 * the item captured at construction, to owner.showTrackInfo, while onResponse only records some
 * response text in lastHtml.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593533$16 implements MetadataTask.LoadCallback
{
	final /* synthetic */ Audio593533 owner;
	final /* synthetic */ AudioItem item;
	
	Audio593533$16(final Audio593533 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onResponse(final String s, final int n) {
        // keep the text for the result codes -3 and -1
        if (n == -3 || n == -1) {
            owner.lastHtml = s;
        }
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }
}
