/*
 * Copies fetched track info into the owner's track-info fields and shows dialog 2, following the
 * same steps as TrackInfoEmptyRunnable except that artist, album and year come from the callback
 * when it supplies them.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio594092 owner;
    final AudioItem item;
    TrackInfoListener(Audio594092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.launchUpdateProgressThread();
        
        owner.trackInfoTitle = item.title;
        // A null trackInfo falls back to the empty case: the three fields become empty strings,
        // never null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.setShowTrackInfo();
        
        owner.showingTrackInfo = true;
        
        owner.updateScrollers();
        
        owner.showDialog(2);
    }
}
