/*
 * Gives the resource id of the manifest label and turns such an id into text.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getNameResId(Context context) {
        // This is zero when the label is not a resource, and getString(0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
