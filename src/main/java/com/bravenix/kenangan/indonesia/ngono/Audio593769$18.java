/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, blanking
 * every other track-info field; unlike the $17 callback, it clears the pending track before
 * filling them.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593769$18 implements Runnable {
	final Audio593769 this$0;

    Audio593769$18(Audio593769 audio593769, AudioItem audioitem) {
        this$0 = audio593769;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.clearPendingTrack();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
