/*
 * Contract for asking the cache to download a URL and for hearing status changes for each file.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** The download cache as its clients see it. */
interface AudioCacheApi {
    boolean downloadFile(String fromUrl);

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
