/*
 * Passes track data loaded for one item to the owning Audio594096's showTrackInfo; on an error it
 * keeps the returned html in lastHtml only for codes -3 and -1 and ignores other codes.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio594096$16 implements Downloader.LoadListener {
    final Audio594096 audio;

    final AudioItem item;

    Audio594096$16(Audio594096 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.audio.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastHtml = html;
        }
    }
}
