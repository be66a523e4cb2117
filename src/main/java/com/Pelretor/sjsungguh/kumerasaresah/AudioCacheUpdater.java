/*
 * Handles one request per intent on the IntentService worker thread. It checks the three extras,
 * checks that the downloaded file still exists, then marks the key as downloaded and writes the
 * map file. The live map registered with AudioCacheService is preferred, so a running service sees
 * the change at once; only when none is registered is the map read from disk. The result broadcast
 * copies every extra of the request.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the file PATH as the download of KEY in the cache map file
 * AUDIO_CACHE_FILENAME: in the map registered under that name if there is one, else in the map
 * read from the file (or a new one), and writes the file. It broadcasts SAVED, or ERROR, or
 * CANCELLED when the downloaded file is already gone; each broadcast carries the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = "com.Pelretor.sjsungguh.kumerasaresah.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast at all.
        if (null == intent || !(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as ERROR, so a missing or empty extra and a failed save both report ERROR.
        String result = "ERROR";
        if (null != filename && 0 < filename.length() && null != key && 0 < key.length()
                && null != path && 0 < path.length()) {
            // CANCELLED means the download vanished before it could be recorded; no map is
            // touched.
            if (!new File(path).exists()) {
                result = "CANCELLED";
            } else {
                try {
                    setDownloaded(filename, key, path);
                    result = "SAVED";
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setDownloaded(String filename, String key, String path) throws IOException {
        // The same name is the key of the live map and the map file in the app's files folder.
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (null == map) {
            try {
                map = AudioCacheMap.load(file);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(null);
            }
        }
        // Only the last path segment is stored, because getPath joins it to the cache folder. It
        // is set before setDownloaded, so the record already has its name when the listener hears
        // of the change.
        map.setFilename(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        // Written here even when the map is the live one, so the change reaches disk without
        // waiting for AudioCacheSaver.
        map.save(file);
    }
}
