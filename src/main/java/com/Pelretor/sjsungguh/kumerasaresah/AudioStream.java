/*
 * Maps a track-type name to one of four kinds. Names match case-insensitively after trimming, and
 * anything unmatched falls back to FILE.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * The type of a track, as named in the Audio5487NN_track_types arrays: an audio file shipped in
 * the assets, a downloadable remote file, a live stream, or the URL of an M3U playlist that the
 * PlaylistManager expands into the tracks it lists.
 */
enum AudioStream {
    ASSET, FILE, STREAM, DYNAMIC;

    /** Unknown names count as a remote file. */
    static AudioStream fromName(String name) {
        for (AudioStream type : values()) {
            // A null name is treated as empty, so it matches no constant and falls through to
            // FILE. For example, " dynamic " gives DYNAMIC.
            if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return type;
            }
        }
        return FILE;
    }

    boolean isLiveStream() {
        return this == STREAM;
    }
}
