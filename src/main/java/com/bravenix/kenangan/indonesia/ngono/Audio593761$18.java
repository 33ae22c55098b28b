/*
 * Shows the track-info dialog for an AudioItem with no fetched details: only the item's title and
 * description are set, and every other field is cleared.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593761$18 implements Runnable {
    final Audio593761 activity;
    final AudioItem item;
    
    Audio593761$18(Audio593761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio593761.access$5300(activity);
        Audio593761.access$5500(activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio593761.access$5100(activity);
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog opens.
        activity.showDialog(2);
    }
}
