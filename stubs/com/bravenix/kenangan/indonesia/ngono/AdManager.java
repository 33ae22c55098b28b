package com.bravenix.kenangan.indonesia.ngono;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and fetches nothing.
 * The screens call it where ads would load; the ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the layout; the layout is left empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads after the activity restarts. */
    public static void refresh() {
    }
}
