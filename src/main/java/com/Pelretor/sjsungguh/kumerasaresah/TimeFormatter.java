/*
 * Turns a playback position in milliseconds into a minutes and seconds label.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss"; 0 gives "0:00". */
    static String format(int millis) {
        // Negative input clamps to 0 and leftover milliseconds are dropped, so 61500 gives "1:01";
        // minutes do not wrap into hours, so 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
