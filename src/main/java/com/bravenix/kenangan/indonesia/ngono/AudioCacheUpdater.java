/*
 * Records one finished download in a cache file on the IntentService worker thread. The map is the
 * one registered under the filename if there is one, otherwise it is read from the file, otherwise
 * it starts empty. The uri's record then gets the path, is pinned and marked DOWNLOADED, and the
 * whole map is written back. Foreground start and cancellation work as in AudioCacheSaver.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the service's current one, in its registered map or else in the file itself, and
 * saves that file. Answers SAVED, CANCELLED (the service was stopped first) or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread and the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started through startForegroundService
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.KEY");
        String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holder and any status listener see the
            // new record too.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // A damaged file makes read throw IOException, or IllegalArgumentException for
                    // an unknown state name; both end in ERROR.
                    map = AudioCacheMap.read(in);
                }
            } else if (map == null) {
                // Without a file, the written file holds only this one record.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Cancellation is checked after the load, so the file may already have been read when
            // CANCELLED is answered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // setPath keeps only the last name segment of path; each of the three setters
                // reports to the map's status listener, if it has one.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the answer to its request by KEY and
        // PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
