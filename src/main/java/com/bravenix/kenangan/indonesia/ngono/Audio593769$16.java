package com.bravenix.kenangan.indonesia.ngono;

final class Audio593769$16 implements MetadataTask.LoadCallback {
	final Audio593769 this$0;

    Audio593769$16(Audio593769 audio593769, AudioItem audioitem) {
        this$0 = audio593769;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // Forwards the result together with the item captured at construction.
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastHtml; other codes are ignored.
        if(i == -3 || i == -1)
			this$0.lastHtml = s;
    }

    final AudioItem val$item;
}
