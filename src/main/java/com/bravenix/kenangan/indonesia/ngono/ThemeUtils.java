/*
 * Looks up theme resource ids and resolves theme attributes to resource ids and colours.
 * getThemeResIdForClass reads an activity's theme through the package manager and falls back to
 * the application theme. getThemeForClass wraps a context in that theme, so the resolve methods,
 * which always read context.getTheme(), see that activity's attributes. Nothing is kept between
 * calls.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes and their attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource id of the activity class named, as the manifest gives it, or the
     * application's theme.
     */
    static int getThemeResIdForClass(Context context, String className) {
        // getActivityInfo throws NameNotFoundException when the component is not declared, and a
        // declared activity with no theme of its own reports 0; both cases fall through to the
        // application theme.
        try {
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            if (theme != 0) {
                return theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: the application's theme applies
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * A context with the theme of the activity class named.
     */
    static Context getThemeForClass(Context context, String className) {
        return getThemedContext(context, getThemeResIdForClass(context, className));
    }

    /**
     * A context with the given theme.
     */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The resource id a theme attribute of the context's theme points at, or 0.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a chain of references is followed so resourceId names the
        // final resource; an attribute the theme lacks makes resolveAttribute return false, giving
        // 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute of the context's theme gives.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour attribute is either a reference to a colour resource (non-zero resourceId, read
        // through ContextCompat) or an inline ARGB literal held in data; when nothing resolved,
        // both are 0 and the result is 0, fully transparent.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The text colour of the context's theme, which contrasts with its background.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour dimmed by the context's theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // The colour's own alpha is scaled, not replaced: an opaque 0xFF2196F3 with a
        // disabledAlpha of 0.5 gets round(255 * 0.5) = 128, so the result is 0x802196F3.
        int alpha = Math.round(Color.alpha(activeColor) * value.getFloat());
        // The mask keeps the RGB bits, and the shifted alpha, at most 255, fills the top byte.
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
