/*
 * Keeps one record per URL in insertion order and guards it with the object's own monitor. Every
 * setter changes the record under the lock and tells statusListener only after releasing it, and
 * only when a field really changed. Records are created on first write through obtain. Reads go
 * through getItem and fall back to CacheItem.empty(), so a read never adds a URL. save and load
 * turn the records into a JSON object holding an "items" array and back again, and mergeFrom folds
 * a newer map in, deleting superseded files after its lock is dropped.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the download cache knows, by URL: each URL's state, whether its file is downloaded and
 * kept, the file's name in the cache folder and a stored playback position. The map is written to
 * and read from a JSON file in the app's files folder by the AudioCacheSaver and AudioCacheLoader.
 * It may be used from the main thread and from worker threads; the listeners are called outside
 * its lock.
 */
class AudioCacheMap {
    /**
     * success is also true when the file was already gone before the delete was tried.
     */
    interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /** Never the current map of AudioCacheService; it replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told when this map deletes a file itself, which a merge does when it drops a duplicate. */
    volatile DeleteListener deleteListener;
    /** Told of every change to an item, so its owner knows the map needs saving. */
    volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Insertion-ordered, so save writes URLs in the order they were first recorded; touched only
     * while holding this object's lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder on the shared storage (the folder Context.getExternalCacheDir() names),
     * worked out without a Context because the service creates its maps without one.
     */
    String getCacheFolder() {
        // The folder is only named here, not created; code that writes files into it has to make
        // it first.
        File app = new File(Environment.getExternalStorageDirectory(), "Android/data/com.Pelretor.sjsungguh.kumerasaresah");
        return new File(app, "cache/audio").getPath();
    }

    /**
     * The same URL always gets the same name: a hash of the URL, then the URL's last path segment
     * with anything but letters, digits, '.', '-' and '_' replaced.
     */
    String createFilename(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole URL, query included, so URLs that differ only in their query
        // share the readable part but get different prefixes. %08x gives eight lowercase hex
        // digits, negative hashes included. A URL ending in '/' has an empty last segment and
        // yields just the eight digits, with no underscore.
        return String.format(Locale.US, "%08x", url.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    /** The cached file's full path, or "" while the URL has no file name. */
    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // A record made only by setStatus or setValue has no file name yet, which also yields "".
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheFolder(), item.fileName).getPath();
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** The URL's item, or CacheItem.empty() when the map does not hold it. */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The fallback is returned without being stored, so asking about a URL never adds it to
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    synchronized boolean isDownloaded(String url) {
        return getItem(url).saved;
    }

    void setStatus(String url, CacheItem.CacheState state) {
        // changed stays null when the new state equals the old one, so notifyChanged stays silent
        // for a no-op.
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.state != state) {
                item.state = state;
                changed = state;
            }
        }
        // The listener runs after the lock is released, so a listener that reads this map or
        // blocks does not hold up other threads waiting on the monitor.
        notifyChanged(url, changed);
    }

    void setDownloaded(String url, boolean downloaded) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.saved != downloaded) {
                item.saved = downloaded;
                // The state itself did not change, so the listener is given the item's current
                // state; the call only signals that the map needs saving.
                changed = item.state;
            }
        }
        notifyChanged(url, changed);
    }

    /** Stores the playback position, in milliseconds. */
    void setValue(String url, int value) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.value != value) {
                item.value = value;
                changed = item.state;
            }
        }
        notifyChanged(url, changed);
    }

    /** Sets the bare file name in the cache folder; getPath() returns it at once. */
    synchronized void setFilename(String url, String name) {
        // No listener is told here. AudioCacheUpdater follows this call with setDownloaded and
        // setStatus, which do notify.
        obtain(url).fileName = name;
    }

    /**
     * Takes in the other map's items, which are the newer data: they replace this map's items,
     * except that a downloaded file whose item the other map does not mark as downloaded is kept.
     * When both maps hold a different downloaded file for a URL, the one this map held is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map's items are copied under its lock, and that lock is released before this
        // one is taken, so two maps merging into each other never hold both locks at once.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        Map<String, String> dropped = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                String url = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(url);
                // Only a record of ours that is downloaded and has a name can keep or lose a file;
                // in every other case theirs replaces ours unchanged.
                if (mine != null && mine.saved && mine.fileName != null) {
                    String path = getPath(url);
                    // Example: ours is saved as "abc_x.mp3", which is on disk, and theirs is not
                    // saved. Theirs then takes saved=true and our file name, while its state and
                    // value still come from the other map.
                    if (!theirs.saved && new File(path).exists()) {
                        theirs.saved = true;
                        theirs.fileName = mine.fileName;
                    } else if (theirs.saved && theirs.fileName != null && !mine.fileName.equals(theirs.fileName)) {
                        dropped.put(url, path);
                    }
                }
                // theirs is a private copy, so this map shares no record object with the other
                // map.
                items.put(url, theirs);
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            File file = new File(entry.getValue());
            // A file that is already gone counts as deleted. The deletes and listener calls run
            // outside both locks.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(entry.getKey(), entry.getValue(), success);
            }
        }
    }

    /** Writes the map to the file; a failed write leaves the file as it was. */
    void save(File file) throws IOException {
        String text;
        try {
            JSONArray list = new JSONArray();
            // Only building the JSON holds the lock; the disk write below runs without it and
            // writes this snapshot even if the map changes meanwhile.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    list.put(new JSONObject().put("url", entry.getKey()).put("saved", item.saved)
                            .put("fileName", item.fileName).put("state", item.state.name()).put("value", item.value));
                }
            }
            // Shape: {"items":[{"url","saved","fileName","state","value"},...]}. JSONObject.put
            // drops a null fileName, and load reads the missing key back as null.
            text = new JSONObject().put("items", list).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(text.getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // failWrite puts the previous file back before the error is rethrown to the caller.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads a map written by save(); throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // AtomicFile.readFully prefers a backup left by an interrupted save over a
            // half-written file.
            JSONArray list = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8")).getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.saved = json.optBoolean("saved");
                // The null default keeps a missing fileName null rather than turning it into an
                // empty string.
                item.fileName = json.optString("fileName", null);
                // A missing state loads as NONE. An unknown state name makes valueOf throw
                // IllegalArgumentException, which is turned into IOException like malformed JSON.
                item.state = CacheItem.CacheState.valueOf(json.optString("state", CacheItem.CacheState.NONE.name()));
                item.value = json.optInt("value");
                // A record without "url" throws JSONException and fails the whole load. A repeated
                // url keeps the later record's values.
                map.items.put(json.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * The caller must hold this map's lock. It creates the record on first write so that later
     * setters always have one to change.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Field-by-field copy, so merged records are never shared with the map they came from.
     */
    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.saved = from.saved;
        item.fileName = from.fileName;
        item.state = from.state;
        item.value = from.value;
        return item;
    }

    /** A null state means nothing changed. */
    private void notifyChanged(String url, CacheItem.CacheState state) {
        // Read once into a local, so the check and the call see the same listener even if another
        // thread replaces it in between.
        AudioCacheApi.StatusListener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }
}
