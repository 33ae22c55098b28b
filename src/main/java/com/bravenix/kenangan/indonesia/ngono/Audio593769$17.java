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
        Audio593769.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // Track info may be null; the fields are then set to empty strings so they are never null.
        if(trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared on this path, whether or not track info arrived.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio593769.access$5100(this$0);
        // Set after all track fields are filled and before dialog 2 is shown.
        this$0.infoLoaded = true;
        Audio593769.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
