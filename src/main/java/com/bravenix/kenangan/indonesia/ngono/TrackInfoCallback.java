/*
 * One-method callback through which a track info lookup hands back its result.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * Told, on the main thread, what a track info lookup found: null when it found nothing.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
