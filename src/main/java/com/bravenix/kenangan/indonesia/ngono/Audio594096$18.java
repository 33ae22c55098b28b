/*
 * Shows track info for one item when no loaded info is available. It removes dialog 3, resets the
 * fields, and fills title and description from the item with every other field blank. Unlike the
 * loaded-info callback, it calls updateTrackInfoState before showingTrackInfo is set, then shows
 * dialog 2.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594096$18 implements Runnable {
    final Audio594096 audio;

    final AudioItem item;

    Audio594096$18(Audio594096 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.updateTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
