/*
 * Starts an activity of this app from a class-name string through an explicit intent.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a screen by its class name.
 */
final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void start(Context context, String className) {
        Intent intent = new Intent();
        // The name must be fully qualified.
        intent.setClassName(context, className);
        context.startActivity(intent);
    }
}
