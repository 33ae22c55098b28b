/*
 * Fills the owner's track info fields for one audio item when a track info lookup returns, then
 * shows dialog 2. Dialog 3 is removed and access$5300 runs first; title and description always
 * come from the item, and artist, album and year come from the lookup.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593531$17 implements TrackInfoCallback
{
	final /* synthetic */ Audio593531 owner;
	final /* synthetic */ AudioItem item;
	
	Audio593531$17(final Audio593531 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio593531.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null lookup result empties these fields, so values left from an earlier track are
            // not shown with this one.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio593531.access$5100(owner);
        // showingTrackInfo is set only after access$5100 has run on the filled fields, and dialog
        // 2 is shown last.
        owner.showingTrackInfo = true;
        Audio593531.access$5500(owner);
        owner.showDialog(2);
    }
}
