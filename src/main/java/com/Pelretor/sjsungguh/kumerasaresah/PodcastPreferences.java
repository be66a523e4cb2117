/*
 * Answers preference lookups with fixed values, so the player type never depends on the context
 * passed in.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Streaming is the only player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
