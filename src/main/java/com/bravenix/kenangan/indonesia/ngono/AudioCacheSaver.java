/*
 * Writes one registered cache map to the app's private storage on the IntentService worker thread,
 * one request at a time. onCreate puts the service in the foreground at once, and onDestroy sets
 * cancelled so that a request handled afterwards answers CANCELLED without writing. The outcome
 * goes out as a local broadcast whose action ends in the result word.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file and answers
 * SAVED, CANCELLED (the service was stopped first) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays for both an unregistered filename and a write that threw.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces any earlier file, and try-with-resources closes it even when
            // write throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast." + result);
        // Added so that receivers whose filters name CATEGORY_DEFAULT match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
