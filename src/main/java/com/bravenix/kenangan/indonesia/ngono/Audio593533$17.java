/*
 * Fills the owner's track info fields for one audio item when a track info lookup returns, then
 * shows dialog 2. Title and description come from the item, and artist, album and year come from
 * the lookup; resetTrackInfo runs before the fields are set and updateTrackInfoViews after.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593533$17 implements TrackInfoCallback
{
	final /* synthetic */ Audio593533 owner;
	final /* synthetic */ AudioItem item;
	
	Audio593533$17(final Audio593533 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null lookup result empties these fields, so nothing from an earlier track remains.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(2);
    }
}
