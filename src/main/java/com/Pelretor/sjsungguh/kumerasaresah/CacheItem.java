/*
 * A plain record of one URL's download-cache state, file name, kept flag and stored position. One
 * shared instance stands for every URL the cache does not hold.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** What the download cache knows of one URL. */
class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * Every call to empty() returns this same instance.
     */
    private static final CacheItem EMPTY = new CacheItem();
    /** The file is downloaded and kept. */
    boolean saved;
    /** Bare file name in the cache folder. */
    String fileName;
    CacheState state = CacheState.NONE;
    /** Stored playback position, milliseconds. */
    int value;

    /** The item of a URL the cache does not hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
