/*
 * Both cache settings are fixed answers: each method returns a constant and reads no stored
 * preference.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** Download-cache settings: downloads are kept; queued items are not fetched on their own. */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
