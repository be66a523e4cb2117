/*
 * Names the states a playlist manager reports while loading, expanding and saving a playlist.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * What a PlaylistManager last did. The names are stored in preferences and sent in broadcasts, so
 * they must not be renamed.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
