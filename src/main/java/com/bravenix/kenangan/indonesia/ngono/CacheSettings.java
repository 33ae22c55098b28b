/*
 * Holds static cache settings that AudioCacheService must initialise before use. init opens the
 * private preferences and points the cache folder at "audio_cache" inside the app's files folder.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The cache rules, kept in the "CacheSettings" preferences (both on until set otherwise), and the
 * cache folder. AudioCacheService sets them up when it is created.
 */
public class CacheSettings {
    private static SharedPreferences preferences;
    /**
     * Stays empty until init has run.
     */
    static String directory = "";

    static void init(Context context) {
        preferences = context.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Tracks may be downloaded into the cache and cached files are kept.
     */
    public static boolean isCacheEnabled() {
        // Before init the preferences are null, so this rule reads as on.
        return preferences == null || preferences.getBoolean("cache_enabled", true);
    }

    /**
     * Queued tracks are downloaded again when a screen brings its list in line with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        // Like isCacheEnabled, this reads as on before init.
        return preferences == null || preferences.getBoolean("auto_download", true);
    }
}
