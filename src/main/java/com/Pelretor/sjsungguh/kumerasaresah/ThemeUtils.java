/*
 * Looks values up in a context's theme: each styled-attribute read obtains a TypedArray, reads
 * index 0 and recycles the array in a finally block so it is returned even when reading throws.
 * Reference attributes are resolved through the theme instead, and a wrapper applies another theme
 * resource on top of a context.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and references out of the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Gives 0, fully transparent, when the theme does not define the attribute.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id a reference attribute holds, 0 when it holds none. */
    static int resolveResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final value, so an attribute pointing at
        // another attribute still yields the resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        // The wrapper keeps the base context's resources and overlays themeRes on top.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        // Shares textColor with a fallback of 0, so a theme without a primary text colour yields
        // transparent.
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, else fallback. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return textColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
