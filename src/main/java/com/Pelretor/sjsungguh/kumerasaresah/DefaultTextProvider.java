/*
 * Resolves the fallback share text. getDefaultTextId always names the app-name string and ignores
 * its context, and getText looks any id up in the context's resources.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;

/** The text shared when there is nothing more specific to share: the app's name. */
final class DefaultTextProvider {
    private DefaultTextProvider() {
    }

    static int getDefaultTextId(Context context) {
        return R.string.app_name;
    }

    static String getText(Context context, int id) {
        return context.getString(id);
    }
}
