/*
 * Keeps one current audio cache map plus a static registry of maps by filename, and hands loading,
 * saving, updating and downloading to separate services that report back through local broadcasts.
 * Clients either bind and call methods such as selectFile, download and deleteFile, or send action
 * intents through onStartCommand. Four inner receivers react to the helper broadcasts and update
 * the current map, the queued-url set and the activeDownloads counter. pendingSaveName,
 * loaderFilename and nextFilename order saves and loads, and comparing lastChangeTime with
 * lastSaveTime decides whether a save is needed. Results are reported as AudioCache.broadcast
 * actions through LocalBroadcastManager.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache. It downloads and deletes cached files, loads, merges
 * and saves the cache maps through helper services, and reports status changes, progress,
 * results and errors through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /** The cache maps kept by the service, by filename */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Add an AudioCacheMap to the map of caches being managed by this service,
     * or remove the entry for the filename if the cache is null.
     * @param filename The filename of the cache
     * @param cache The map of data cache items belonging to this filename
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored, so the registry never holds an empty key. The map
        // is created on the first valid put. Because it is static, it is shared by every instance
        // of the service and stays filled after onDestroy.
        if (null != filename && 0 < filename.length()) {
            if (null == caches) {
                caches = new ConcurrentHashMap<>();
            }
            // Passing a null cache is how an entry is dropped. Otherwise the map replaces any
            // earlier entry under the same filename.
            if (null != caches) {
                if (null != cache) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieve the AudioCacheMap with the given filename.
     * @param filename The filename of the cache to return
     * @return The AudioCacheMap for this filename, or null if there is none
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, or before any put has created the registry.
        // switchTo treats that null as "not registered yet" and starts a load.
        if (null != filename && 0 < filename.length() && null != caches) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only when the reported filename equals
     * pendingSaveName. Because startSave overwrites that field when a different name is saved,
     * results for a superseded save are ignored. Every handled outcome clears pendingSaveName and
     * then starts the deferred load held in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                // Only a successful save moves lastSaveTime. That makes hasChanged false until a
                // later status change stamps lastChangeTime again.
                if (null != filename && filename.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the pending name lets startSave accept this filename again.
                    // startSave refuses a name equal to pendingSaveName.
                    pendingSaveName = "";
                    if (null != nextFilename && 0 < nextFilename.length()) {
                        loadFile(nextFilename);
                        // loadFile clears nextFilename itself only when it actually starts a load.
                        // This line also clears the field when loadFile skipped the name because
                        // it was already loading.
                        nextFilename = "";
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                if (null != filename && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (null != nextFilename && 0 < nextFilename.length()) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                if (null != filename && filename.equals(pendingSaveName)) {
                    // The error broadcast carries an empty FILE extra, so listeners learn that a
                    // save failed but not for which filename.
                    broadcastError();
                    pendingSaveName = "";
                    if (null != nextFilename && 0 < nextFilename.length()) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request. Merge loads come from loadCache
     * with MERGE_AND_DELETE true. Plain loads come from loadFile, which sends no such flag and so
     * reads as false here.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                if (null != filename && 0 < filename.length()) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge load of the file that is current now is ignored. loadCache
                        // already refuses that case when the request is made.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry under its own
                            // filename. If no entry is there, nothing is merged, deleted or
                            // broadcast.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (null != loadedCache) {
                                // put the merged cache map back into the cache
                                if (null != loadedCache) {
                                    // Reattaching the listeners routes status and delete events of
                                    // the loaded map to this service's broadcasts and change time.
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusListener;

                                    // The reference check avoids merging a map into itself.
                                    // Afterwards the loaded map becomes cacheMap and is registered
                                    // under currentFilename, replacing the previous map object
                                    // there. For example, if current is "a" and "b" was
                                    // merge-loaded, the map for "b" now sits under "a".
                                    if (loadedCache != cacheMap && null != cacheMap) {
                                        loadedCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedCache;
                                    putCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is removed there in the
                                // background, and the delete result is ignored.
                                File fileToDelete = getFileStreamPath(filename);
                                if (fileToDelete.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    task.execute(fileToDelete.getAbsolutePath());
                                }
                                // The file has been merged and deleted, so marking it not found
                                // makes later loadCache calls for it do nothing. Removing its
                                // registry entry drops the separate map kept under that name.
                                markNotFound(AudioCacheService.this, filename);
                                if (0 < filename.length() && null != caches) {
                                    caches.remove(filename);
                                }
                                // Stamping the change time makes hasChanged true, so the next
                                // saveIfChanged writes the merged map under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only while its file is still current. If the
                        // user has selected another file in the meantime, this result is ignored.
                        if (filename.equals(currentFilename)) {
                            // switchTo looks the name up in the registry again. If that entry is a
                            // different object from cacheMap, the current data is merged into it
                            // and it becomes cacheMap. If it is the same object, only the
                            // listeners are reattached.
                            switchTo (filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                // Cancellation is matched against loaderFilename, so it applies only to plain
                // loads started by loadFile, never to merge loads.
                if (null != filename && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is only remembered as not found, so loadCache
                // will skip it later. No error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped, and the file is not marked, so a later
                // loadCache call will request it again.
                if (!mergeAndDelete) {
                    if (null != filename && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts the updater for downloads
     * whose AUDIO_CACHE_FILENAME is not the current file. Each outcome removes the url from
     * queuedUrls and lowers activeDownloads, but only if the url is still queued here, so a
     * download is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.KEY");
                if (null != url && 0 < url.length()) {
                    String path = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                    // On SAVED the autoplay PendingIntent from the broadcast is fired. A
                    // CanceledException means it can no longer be sent and is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT"
                        );
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent is no longer valid
                            }
                        }
                    }
                    // Example: with activeDownloads at 2 and this url queued, the counter drops to
                    // 1 and the foreground notification stays. When the last one finishes, the
                    // counter reaches 0, saveIfChanged runs and stopForeground(true) removes the
                    // notification.
                    if (isQueued(url)) {
                        if (null != queuedUrls) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // If decrements ever outnumber increments, the counter is reset to 0
                            // instead of going negative, so the next download() counts from 1.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A url that is not queued here is still reported as downloaded, but it
                        // does not touch the counter or the foreground state.
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.KEY");
                if (null != url && 0 < url.length()) {
                    if (isQueued(url)) {
                        if (null != queuedUrls) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.KEY");
                if (null != url && 0 < url.length()) {
                    if (isQueued(url)) {
                        if (null != queuedUrls) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver updates the cache map managed by the service itself for each
     * download event reported by the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFilename that download() captured when the
            // request was made. The event counts as active only if that file is still current, so
            // a download started before a switch is treated as foreign.
            boolean active = null != cacheFilename && cacheFilename.equals(currentFilename);
            // The actions are tested with separate ifs, but an intent has only one action, so at
            // most one block runs. A return inside a block leaves the whole method.
            if ("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
                if (null == url || 0 >= url.length()) {
                    return;
                }
                // A foreign event still updates cacheMap when the current map already has an item
                // for that url. cacheMap is non-null here because onDestroy unregisters this
                // receiver before clearing the field.
                if (active || cacheMap.hasItem(url)) {
                    String path = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    // DOWNLOADING adds the url to the set again. It is a set, so a url already
                    // added by download() is not duplicated.
                    addQueued(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
                if (null == url || 0 >= url.length()) {
                    return;
                }
                if (active || cacheMap.hasItem(url)) {
                    String path = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH");
                    cacheMap.setDownloaded(url, true);

                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT"
                        );
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent is no longer valid
                            }
                        }
                    }
                    // found has to be read before the url is removed just below, because isQueued
                    // would return false afterwards. It decides whether this download was counted
                    // in activeDownloads.
                    boolean found = active || isQueued(url);
                    if (null != queuedUrls) {
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    // The DOWNLOADED broadcast goes out before the counter may end the foreground
                    // state and start a save.
                    broadcastDownloaded(url, path);
                    if (found) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs for every foreign download, even when the block above also updated the
                // current map for the same url. The event is handed to AudioCacheUpdater so the
                // cache named in AUDIO_CACHE_FILENAME records it. As a foreground-started service,
                // the updater must call startForeground soon after it starts.
                if (!active) {
                    // the download belongs to another cache, so let the updater store it there
                    String path = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH");
                    if (null != cacheFilename && 0 < cacheFilename.length() &&
                            null != url && 0 < url.length() &&
                            null != path && 0 < path.length()) {
                        Intent updaterIntent = new Intent(
                                "com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class
                        );
                        if (null != intent) {
                            // putExtras copies all downloader extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, into the updater request. The three puts that
                            // follow then set the filename, key and path explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.KEY", url);
                        updaterIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
                if (null == url || 0 >= url.length()) {
                    return;
                }
                if (active || cacheMap.hasItem(url)) {
                    // Missing byte counts default to 0. Both values are narrowed to int for
                    // setProgress.
                    long downloaded = intent.getLongExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH");
                    String message = "";
                    if (null != path) {
                        message = path;
                        // Only the last path segment is shown. For example,
                        // "/files/audio/track7.mp3" becomes "track7.mp3". A backslash is looked
                        // for only when there is no slash, and a path with neither is shown whole.
                        // A null path leaves the text empty.
                        int index = message.lastIndexOf('/');
                        if (index < 0) {
                            index = message.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            message = message.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // This uses the same id that download() passed to startForeground, so the
                    // foreground notification is updated in place. The builder is shared, so the
                    // text set here stays until the next setContentText.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
                if (null == url || 0 >= url.length()) {
                    return;
                }
                if (active || cacheMap.hasItem(url)) {
                    // The item is marked CANCELLED. The counter is lowered only for an active or
                    // still-queued url, for the same reason as in the DOWNLOADED branch.
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    if (active || isQueued(url)) {
                        if (null != queuedUrls) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
                if (null == url || 0 >= url.length()) {
                    return;
                }
                if (active || cacheMap.hasItem(url)) {
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
                    // The downloader's own message is forwarded when present. Otherwise a generic
                    // error with an empty FILE extra is sent.
                    if (null != message && 0 < message.length()) {
                        broadcastError(message);
                    } else {
                        broadcastError();
                    }
                    if (active || isQueued(url)) {
                        if (null != queuedUrls) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This dated value is stored in the service for the purpose of deciding whether another
     * save needs to happen. The actual values are not relevant, but the lastSaveTime and
     * lastChangeTime must be set by calling System.currentTimeMillis()
     */
    private long lastSaveTime;

    /**
     * This dated value is stored in the service for the purpose of deciding whether another
     * save needs to happen. The actual values are not relevant, but the lastSaveTime and
     * lastChangeTime must be set by calling System.currentTimeMillis()
     */
    private long lastChangeTime;

    /** The name of the saver task which is currently in progress, if any */
    private String pendingSaveName;

    /** The name of the cache which is being loaded if the loader is running */
    private String loaderFilename;

    /** This is used for receiving the FileDownloader broadcasts */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * This is used for controlling the AudioCacheLoader service
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * This is used for controlling the AudioCacheUpdater service
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** This is used to control the AudioCacheSaver service */
    private AudioCacheSaverReceiver saverReceiver;

    /** The name of the audio_cache filename which currently in use by this model */
    private String currentFilename = "";

    /** The next cache which should be loaded after the current one is saved */
    private String nextFilename = "";

    /** The number of pending service downloads on the queue */
    private int activeDownloads;

    /** These are the urls of downloads that are working or queued */
    private Set<String> queuedUrls;

    /** Check if this is a queued url */
    final boolean isQueued(String url) {
        // Never throws on null. queuedUrls is set back to null whenever it becomes empty, so null
        // simply means nothing is queued.
        return null != queuedUrls && null != url && queuedUrls.contains(url);
    }

    /** Add this url to the set of urls that are queued or working */
    private void addQueued(String url) {
        if (null == queuedUrls) {
            // The set is created only when the first url is queued. The receivers null it again
            // once the last url is removed.
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * The builder is created once and reused for every download. Callers change only the content
     * text and progress before build(). Its channel id "audio_cache" matches the channel created
     * in onCreate on API 26 and later, and setOnlyAlertOnce stops repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private AudioCacheApi.StatusListener externalListener;

    /**
     * Attached to every map that becomes current: in onCreate, in switchTo and on the merge path.
     * Each status change stamps lastChangeTime, which hasChanged compares with lastSaveTime. The
     * change is then rebroadcast and forwarded to externalListener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(status, url);
            if (null != externalListener) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Turns delete results reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, filePath)
                );
            }
        }
    };

    /**
     * This is the object that holds the information for this audio_cache
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private static final String PREFS_NAME = "AudioCacheService";

    LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private void broadcastStatus(CacheItem.CacheState status, String url) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.STATUS_CHANGE");
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
        // also list that category for it to match. The status travels as the enum name, which
        // CacheState.valueOf can turn back into the value.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATUS", status.name());
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage) {
        // the message is sent in the FILE extra
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the only error broadcast that carries both the item key in FILE and a separate
        // ERROR_MESSAGE.
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // broadcast
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // broadcast
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // broadcast
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // broadcast
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Sent by download() in place of DOWNLOADED when the file already exists and overwrite is
        // false. No download is started in that case.
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current cache map under the given filename.
     */
    private void saveCache(String filename) {
        // Always saves the current map, even when a SAVE_CACHE request names a different filename
        // than currentFilename.
        startSave(filename, cacheMap);
    }

    /**
     * Start the AudioCacheSaver service to save the given cache under the given filename,
     * unless a save of that filename is already pending. The result is broadcast.
     * @param filename The filename the cache is saved under
     * @param cache The cache to save
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // Example: while "a" is pending, another startSave("a") does nothing. startSave("b")
        // replaces the pending name, so the saver receiver then ignores the result for "a". The
        // saver intent carries only the filename, so the map is registered under that name first.
        if (null != filename && 0 < filename.length() && null != cache && !filename.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
            pendingSaveName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Load the saved cache with the given filename in the background and merge it into the
     * current cache, then delete the saved file. Nothing happens if the file was marked as
     * not found or if it is the current cache.
     * @param filename The filename of the saved cache
     */
    public final void loadCache(String filename) {
        // filename must not be null. The not-found check reads the same "notfound_" key that
        // markNotFound writes, and a file marked that way is never requested again.
        if (filename.length() > 0) {
            // skip this if it is marked as not found
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (null != prefs) {
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
                // The MERGE_AND_DELETE flag sends the result down the merge branch of the loader
                // receiver, which merges the file into the current map and deletes it afterwards.
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Make the cache with the given filename the current one. If another cache is current,
     * it is stored and saved first.
     * @param filename The filename of the cache that should become the current one
     */
    public final void selectFile(String filename) {
        // Example: with "a" current, selectFile("b") registers and saves the map of "a", then
        // calls switchTo("b", false). If "b" is already registered, its map becomes current
        // without merging. Otherwise "b" starts with an empty map and is loaded.
        if (filename.length() > 0) {
            if (null != cacheMap) {
                if (filename.equals(currentFilename)) {
                    // do nothing, since this cache is already in focus
                    return;
                }
                // With no file selected yet, switchTo merges whatever was collected so far into a
                // registered map for the new name instead of saving it.
                if (null == currentFilename || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // save the current audio_cache first
                putCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null, in which case nothing is saved before switching.
            switchTo(filename, false);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (null != filename && 0 < filename.length()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (null != prefs) {
                // The flag is written to the private preferences under "notfound_" plus the
                // filename. apply() writes it asynchronously.
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    final void loadFile(String filename) {
        // A name that is already being loaded is skipped. loaderFilename is set before
        // startService, so a second request for the same name made in the meantime is dropped.
        if (null != filename && 0 < filename.length() && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // The save goes under currentFilename. startSave ignores an empty name, so nothing is
            // saved before a file has been selected.
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Switch to a new cache item.
     * If it has already been loaded, then just switch the cacheMap to that one,
     * otherwise create a new cache map and start loading the file.
     * @param filename The filename to be made the current cacheMap
     * @param mergeCurrent Whether the current data is merged into an already loaded cache
     */
    private void switchTo(String filename, boolean mergeCurrent) {
        // If the name is not registered, a fresh map is registered under it before loading starts,
        // so a repeated switchTo to the same name finds that map instead of starting a second
        // load. If it is registered, that map is reused.
        AudioCacheMap nextCache = getCache(filename);
        if (null == nextCache) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusListener;
            // if the cache already existed and the current cache is not null,
            // then merge the current data into the existing cache
            if (mergeCurrent && null != cacheMap && nextCache != cacheMap) {
                nextCache.mergeFrom(cacheMap);
            }
            cacheMap = nextCache;
        }
        // currentFilename changes only after cacheMap has been replaced. Download events tagged
        // with the old name then count as not active in FileDownloaderReceiver.
        currentFilename = filename;
    }

    /**
     *  @return true if there have been any changes since the cache was last saved.
     */
    private boolean hasChanged() {
        // Example: lastChangeTime 1000 and lastSaveTime 900 give true, and after a save reported
        // at 1100 the result is false. Equal values count as unchanged. Both start at 0, so a
        // fresh service reports no change until a status change arrives.
        return lastChangeTime > lastSaveTime;
    }

    public final void setValue(String fromUri, int value) {
        // These setters and the getters below do nothing, or return a neutral value, when cacheMap
        // is null, as it is after onDestroy.
        if (null != cacheMap) {
            cacheMap.setValue(fromUri, value);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (null != cacheMap) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (null != cacheMap) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean downloadFile(String fromUrl) {
        // A plain download: it keeps an existing file and requests no autoplay.
        return download(fromUrl, false, false, null);
    }

    /**
     * Start downloading the given url into the current cache, unless it is already queued or,
     * when not overwriting, already cached. This method returns immediately; clients should
     * register for broadcasts to determine when the downloads complete.
     * @param fromUri       the url to be downloaded
     * @return true if the url is queued, already queued or already in the cache
     */
    public final boolean download(
            String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Checked first, so a repeated request for a url in flight returns true without touching
        // the counter or the notification, even when overwrite is true.
        if (isQueued(fromUri)) {
            // this url is already being downloaded or is queued for download, just return
            return true;
        }
        if (null != cacheMap && null != fromUri && 0 < fromUri.length()) {
            // A url the map calls downloaded is served from disk only if its file still exists. If
            // the file is gone, the request falls through and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    if (autoplay && null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the pending intent is no longer valid
                        }
                    }
                    return true;
                }
            }
            // With caching disabled, nothing is queued and the method returns false.
            if (CachePrefs.isCacheEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download handed to the downloader is counted and shows the foreground
                // notification; receivers leave the foreground when the count drops back to zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File folder = new File(cacheMap.getCacheFolder());
                // The result of mkdirs is not checked. It is false when the folder already exists.
                folder.mkdirs();

                String filename = cacheMap.createFilename(fromUri);
                // The generated filename is stored on the item before getPath is read for TO_PATH
                // below.
                cacheMap.setFilename(fromUri, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts return this value, and FileDownloaderReceiver
                // compares it with currentFilename to decide whether an event belongs to the
                // current cache.
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    downloadIntent.putExtra(
                            "com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", autoplayIntent
                    );
                }
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.OVERWRITE", false);

                // reject text/html responses for audio files
                ArrayList<String> notAcceptable = new ArrayList<>();
                // A text/html response is listed as unacceptable, so a server error page is not
                // kept as an audio file.
                notAcceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.Pelretor.sjsungguh.kumerasaresah.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable
                );

                startService(downloadIntent);
                // Example: two requests for different urls leave activeDownloads at 2 and
                // queuedUrls holding both. Each finishing, cancelled or failed download then
                // lowers the count by one.
                addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel the download of the given url if it is queued or downloading.
     */
    public final void cancelDownload(String fromUri) {
        if (null != cacheMap && null != fromUri && 0 < fromUri.length()) {
            // A CANCEL request is sent only for an item that is QUEUED or DOWNLOADING. The outcome
            // arrives later as a CANCELLED broadcast, which FileDownloaderReceiver handles.
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent(
                        "com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class
                );
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                startService(downloadIntent);
            }
        }
    }

    /**
     * Delete the downloaded file of the given url from the current cache and mark it
     * as not downloaded. The file is deleted in the background and the result is broadcast.
     * @return true if the url was downloaded in the current cache
     */
    public final boolean deleteFile(String fromUri) {
        if (null != cacheMap && null != fromUri && 0 < fromUri.length()) {
            if (CachePrefs.isCacheEnabled()) {
                // Returns true for any downloaded item, even when the file is already missing, in
                // which case the map is simply reset, or when the path is empty. Returns false
                // when the item is not downloaded or caching is disabled.
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (null != path && 0 < path.length()) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is captured now because cacheMap may be replaced or cleared
                            // before the background delete reports back.
                            final AudioCacheMap map = cacheMap;
                            FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    // The callback runs after the delete finishes and marks the
                                    // map the file was deleted from, even if the service has
                                    // since been destroyed or switched to another cache.
                                    if (success) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getItem(fromUri);
        }
        // Without a map, the getters fall back to CacheItem.empty(), false or an empty path.
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before the receivers are registered below and before
        // any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The channel is created before
        // download() can post its foreground notification on it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize the audio_cache map if it does not exist yet.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The status listener is attached here so status changes on the first map also stamp
        // lastChangeTime and are broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null check, and onDestroy
        // unregisters it and nulls it again.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting the tracking names as empty strings lets the receivers' equals checks
                // work without a null pending name.
                pendingSaveName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loaderFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no callback can use cacheMap after it is set to
        // null below.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save hands the current map to startSave, which registers it in the static
        // registry. It then stays reachable after this instance drops it.
        saveIfChanged();
        if (null != cacheMap) {
            // The listeners are detached so the registered map stops calling into the destroyed
            // service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the actions requested with the startService intents
        String action = intent.getAction();
        // The intent and its action must be non-null. START_NOT_STICKY tells the system not to
        // restart the service after it is killed unless start requests are still pending, so no
        // null-intent restart is delivered.
        if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.START")) {
            // since this service intent is already started, this action accomplishes nothing
        } else if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSave
            // ignores the request. ONLY_IF_CHANGED limits the save to when hasChanged is true.
            if (null == filename || 0 == filename.length()) {
                if (null != currentFilename && 0 < currentFilename.length()) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FILENAME");
            if (null == filename || 0 == filename.length()) {
                if (null != currentFilename && 0 < currentFilename.length()) {
                    filename = currentFilename;
                }
            }
            // A plain load without merge. loadFile ignores a null or empty name and a name that is
            // already loading.
            loadFile(filename);
        } else if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.SET_ITEM")) {
            // this action accomplishes nothing
        } else if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT"
            );
            // The return value is not used here. The outcome reaches clients through the
            // DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Bound clients receive this instance through the binder and call methods such as selectFile
     * and download directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // return a binder holding this service instance
        return new ServiceBinder<>(this);
    }

    /**
     * This will be called when all clients have unbound from the service.
     * @param intent The Intent that was used to bind to this service,
     *               as given to Context.bindService.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return true for callbacks to onRebind()
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }
}
