/*
 * Declares the single callback through which a tag read hands back its result.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** Receives a file's tags on the main thread; null when they could not be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
