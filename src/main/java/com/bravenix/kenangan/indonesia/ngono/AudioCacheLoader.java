/*
 * Handles each request on the service's worker thread. It reads the named cache file from private
 * storage into an AudioCacheMap and registers that map with AudioCacheService unless the service
 * is being destroyed. It always sends one local broadcast whose action ends in the outcome.
 * onDestroy only raises the cancelled flag; the read in progress is not interrupted.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR,
 * with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread; volatile makes that
     * write visible to the worker.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
        // Resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        // Starts as ERROR, so an exception caught below leaves ERROR as the reply.
        String result = "ERROR";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheMap map = AudioCacheMap.read(in);
                // Checked only after the whole read, so a stop during the read throws the map away
                // instead of registering it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The action is this prefix plus the outcome word, for example ending in
        // ".broadcast.LOADED", so receivers must filter on the full action.
        Intent broadcast = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match the reply to its request by
        // FILENAME.
        broadcast.putExtras(intent);
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
