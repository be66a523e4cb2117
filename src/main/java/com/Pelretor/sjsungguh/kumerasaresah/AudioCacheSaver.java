/*
 * Handles each intent in turn on the IntentService worker thread. The map is looked up in
 * AudioCacheService by the same name that getFileStreamPath turns into the file, so one string
 * serves as both key and file name. The result broadcast carries that name back, so listeners can
 * tell which save finished.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, then broadcasts SAVED, or ERROR, or CANCELLED when no map is registered under
 * the name or this service was stopped first. Started as a foreground service, it shows a
 * notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.Pelretor.sjsungguh.kumerasaresah.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile; it only
     * stops saves that have not started.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's helper services, on the channel AudioCacheService made. */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is already in the
        // foreground while the work runs.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        // A missing map and a stopped service both end in CANCELLED rather than ERROR.
        if (null != map && !destroyed) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
