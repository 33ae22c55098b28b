/*
 * Callback that, once track info arrives for one AudioItem, closes dialog 3, refills the owning
 * activity's track-info fields, then clears the pending track and shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593769$17 implements TrackInfoCallback {
	final Audio593769 this$0;

    Audio593769$17(Audio593769 audio593769, AudioItem audioitem) {
        this$0 = audio593769;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog with artist, album and year blank; title and
        // description always come from the item.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrack();
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
