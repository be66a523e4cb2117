/*
 * IntentService that loads one named cache map on its worker thread and reports the outcome as a
 * local broadcast whose action ends in the result name.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder and registers the map with
 * AudioCacheService.putCache() before it broadcasts LOADED, since the service takes it from there.
 * A missing file, a failure or a stop of this service before the map is registered leaves the
 * registered maps alone and is broadcast as FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast
 * carries FILENAME and MERGE_AND_DELETE as they were asked for.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix for the broadcast actions and, through EXTRA, for the extra keys.
     */
    private static final String PACKAGE = "com.Pelretor.sjsungguh.kumerasaresah.";
    private static final String EXTRA = PACKAGE + "extra.";

    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR for a null or empty filename, and for an IOException or
        // IllegalArgumentException from load.
        String result = "ERROR";
        if (null != filename && 0 < filename.length()) {
            try {
                AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
                // Checked after load returns, so a service stopped during the read registers
                // nothing.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // For example, a missing file yields the action
        // com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent(PACKAGE + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The flag is echoed back and defaults to false when the request lacked it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
