/*
 * Declares the cache operations a screen can call. It can query items and file paths, start or
 * cancel downloads, delete cached files, and push progress and state changes for a track.
 * StatusListener is the callback shape for hearing about state changes, reported by file name.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.PendingIntent;

/**
 * What a screen reaches through the binder of AudioCacheService. Items are keyed by the track's
 * uri.
 */
public interface CacheBinding {
    /**
     * Receives the new state of the item whose cached file has the given name.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    void selectCache(String filename);

    void mergeAndDelete(String filename);

    void updateProgress(String uri, int progress);

    void updateProgressWithStatus(String uri, int progress, CacheItem.CacheState status);

    void setItemFlag(String uri, boolean cached);

    void setItemStatus(String uri, CacheItem.CacheState status);

    boolean downloadSimple(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    boolean isItemReady(String uri);

    boolean isItemCached(String uri);

    CacheItem getCacheItem(String uri);

    String getCachePath();

    String getCachedPath(String uri);

    String getTempPath(String uri);
}
