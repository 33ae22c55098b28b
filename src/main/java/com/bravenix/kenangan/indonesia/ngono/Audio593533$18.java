/*
 * Shows track info for one item when there is no lookup result: title and description come from
 * the item and the other fields are emptied. Here clearPendingTrack runs before the fields are
 * filled, while Audio593533$17 calls it only just before showing dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593533$18 implements Runnable
{
	final /* synthetic */ Audio593533 owner;
	final /* synthetic */ AudioItem item;
	
	Audio593533$18(final Audio593533 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.clearPendingTrack();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
