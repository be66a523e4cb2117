/*
 * Holds four tag strings in plain mutable fields that stay null until set.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** The tags read from an audio file. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
