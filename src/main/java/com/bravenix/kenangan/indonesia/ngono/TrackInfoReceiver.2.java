package com.bravenix.kenangan.indonesia.ngono;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio593802 audio;
    final AudioItem item;
    TrackInfoReceiver(Audio593802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio593802.access$5300(audio);
        audio.trackName = item.name;
        if (info != null) {
            audio.infoName = info.name;
            audio.infoDescription = info.description;
            audio.infoDetails = info.details;
        } else {
            audio.infoName = "";
            audio.infoDescription = "";
            audio.infoDetails = "";
        }
        audio.infoExtra = "";
        audio.trackDescription = item.description;
        Audio593802.access$5100(audio);
        // This flag is set before showDialog(2) is called.
        audio.trackInfoShown = true;
        Audio593802.access$5500(audio);
        audio.showDialog(2);
    }
}
