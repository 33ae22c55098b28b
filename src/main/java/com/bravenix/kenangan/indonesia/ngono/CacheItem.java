/*
 * Holds one cache entry as plain public fields that its users read and write directly.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * One track in an AudioCacheMap: the name of its cached file inside the cache folder, whether
 * that file is kept (pinned), its download or playback state and its stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh item that is in no map.
     */
    public static CacheItem empty() {
        // Every call returns a new item with the field defaults: no file name, not pinned, state
        // NONE and progress 0.
        return new CacheItem();
    }
}
