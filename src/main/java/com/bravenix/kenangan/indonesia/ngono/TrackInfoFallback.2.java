package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoFallback implements Runnable {
    final Audio593802 audio;
    final AudioItem item;
    TrackInfoFallback(Audio593802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio593802.access$5300(audio);
        Audio593802.access$5500(audio);
        audio.trackName = item.name;
        audio.infoName = "";
        audio.infoDescription = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.trackDescription = item.description;
        Audio593802.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
