/*
 * Callback that fills the Audio593773 info fields for one item from a TrackInfo result, sets
 * trackInfoReady and then shows dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593773$17 implements TrackInfoCallback {
    final Audio593773 this$0;
    final AudioItem item;

    Audio593773$17(final Audio593773 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio593773.access$5300(this$0);
        final String album = item.album;
        this$0.infoAlbum = album;
        // A null result sets artist, title and genre to empty strings so no value from an earlier
        // item is left behind; album and path always come from the item.
        if (null != trackInfo) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoTitle = trackInfo.title;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoGenre = "";
        }

        this$0.infoExtra = "";
        this$0.infoPath = item.path;
        Audio593773.access$5100(this$0);

        // The flag is set only after every info field is written, and before the dialog is shown.
        this$0.trackInfoReady = true;
        Audio593773.access$5500(this$0);
        this$0.showDialog(2);
    }
}
