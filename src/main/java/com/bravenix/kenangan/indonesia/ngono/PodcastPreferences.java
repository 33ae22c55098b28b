/*
 * Static helpers only; PLAYER_TYPE is the preference key.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * Unset falls back to STREAM; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
