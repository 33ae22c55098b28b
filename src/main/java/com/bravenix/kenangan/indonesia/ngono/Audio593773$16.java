/*
 * Adapter that passes one item's loaded track back to the owning Audio593773 and keeps certain
 * messages on it.
 */
package com.bravenix.kenangan.indonesia.ngono;

// Receives the loaded track data and messages for the given item.
final class Audio593773$16 implements Downloader.LoadListener {
    final Audio593773 this$0;
    final AudioItem item;

    Audio593773$16(
            final Audio593773 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackData track) {
        Audio593773.access$3300(this$0, item, track);
    }

    @Override
    public final void onMessage(final String message, final int displayToast) {
        // Only codes -3 and -1 store the message in trackMessage, and a later one overwrites an
        // earlier one; any other code drops it.
        if (displayToast == -3 || displayToast == -1) {
            this$0.trackMessage = message;
        }
    }
}
