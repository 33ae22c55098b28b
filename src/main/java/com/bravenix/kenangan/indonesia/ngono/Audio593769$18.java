package com.bravenix.kenangan.indonesia.ngono;

final class Audio593769$18 implements Runnable {
	final Audio593769 this$0;

    Audio593769$18(Audio593769 audio593769, AudioItem audioitem) {
        this$0 = audio593769;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo callback: title and description come from the item and
        // the other fields are empty.
        this$0.removeDialog(3);
        Audio593769.access$5300(this$0);
        Audio593769.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio593769.access$5100(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
