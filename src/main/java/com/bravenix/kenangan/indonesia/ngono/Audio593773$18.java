/*
 * Runnable that sets the same info fields as the null-TrackInfo path of Audio593773$17, except
 * that access$5500 runs before the fields are written rather than after.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593773$18 implements Runnable {
    final Audio593773 this$0;
    final AudioItem item;

    Audio593773$18(
            final Audio593773 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // No additional track info: show the dialog with the item's own data only.
        this$0.removeDialog(3);
        Audio593773.access$5300(this$0);
        Audio593773.access$5500(this$0);
        this$0.infoAlbum = item.album;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoGenre = "";
        this$0.infoExtra = "";
        this$0.infoPath = item.path;
        Audio593773.access$5100(this$0);
        // As in Audio593773$17, the ready flag is set before showDialog(2) is called.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
