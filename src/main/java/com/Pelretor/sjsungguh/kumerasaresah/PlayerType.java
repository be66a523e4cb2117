/*
 * Has a single constant, so the ordinal is always 0.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** How AudioService plays; the PLAYER_TYPE extra is the ordinal. */
enum PlayerType {
    STREAM
}
