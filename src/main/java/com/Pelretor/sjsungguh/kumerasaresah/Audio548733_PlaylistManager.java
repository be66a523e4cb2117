/*
 * Runs playlist jobs in the background: it loads a saved playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves it. onHandleIntent picks the
 * job by intent action. Each job records its progress through setStatus and ends with a local
 * broadcast saying the playlist was loaded, not loaded, expanded or saved, or that an error
 * happened. A successful load or expand replaces a static playlist that getCurrentPlaylist
 * returns, and a later SAVE writes that same playlist. The loader and expander in use sit in
 * volatile fields, so main-thread code can cancel them.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is written to shared preferences so other components can read it through
 * readStatus.
 */
public class Audio548733_PlaylistManager extends IntentService
{
    /**
     * Static, so every instance of the service and every caller of getCurrentPlaylist shares one
     * playlist. It is replaced after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader for the current load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent sets it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Once set by a CANCEL intent, nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last value passed to setStatus, so broadcasts can report it without reading
     * preferences.
     */
    private volatile PlaylistStatus status;
    
    public Audio548733_PlaylistManager() {
        super("Audio548733_PlaylistManager");
        // The status starts as UNKNOWN in memory only; nothing is written to preferences until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The maximum age is set to 0, which makes loadPlaylist accept a saved playlist of any age.
     * The one-day default in onHandleIntent applies only when the extra is missing.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.LOAD", null, context, Audio548733_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on every path except a fresh, successful load, so the caller must read status
     * or the loader to tell the reasons apart.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            PlaylistStatus playlistStatus;
            try {
                // Time is read before loading, so age counts from when the load started. A
                // cancelled load returns null without setting a new status, so LOADING stays in
                // place; a failed one sets ERROR_LOADING.
                final long currentTimeMillis = System.currentTimeMillis();
                this.storage.load(this, fileName);
                if (this.storage.isCancelled()) {
                    return null;
                }
                else if (this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Worked example: the load starts at 10,000 ms and the file timestamp is 4,000, so
                // age is 6,000. With maxAge 5,000 the playlist is STALE; with maxAge 0 it is
                // accepted.
                final long age = currentTimeMillis - this.storage.timestamp;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = this.storage.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
        }
        return null;
    }
    
    /**
     * Reads the value that setStatus last committed. It uses the same preferences name and
     * "STATUS" key, so those must stay in step. With no stored key it returns UNKNOWN. Because the
     * value is persisted, a caller sees the last committed status even after the process restarts.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }
    
    /**
     * The load, expand, save and cancel actions, and the broadcast actions, all begin with this
     * prefix, followed by "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING. The
     * error broadcast then carries the file name only when it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
            
                this.setStatus(PlaylistStatus.SAVING);
                this.storage = new Playlist.PlaylistLoader(playlist);
                if (this.storage != null) {
                    try {
                        this.storage.save(this, fileName);
                        // SAVED is stored before the broadcast, so a receiver that reads readStatus
                        // sees it.
                        this.setStatus(PlaylistStatus.SAVED);
                        final Intent intent = new Intent();
                        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(intent);
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads it. commit writes
        // synchronously, so readStatus sees the new value once this returns.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Takes the status extra from the status field, so every caller runs setStatus first. For
     * example, EXPAND with no loaded playlist sends status ERROR_EXPANDING with neither a file
     * name nor a playlist id.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These three checks read the persisted status, not the field, so any component holding a
     * context can call them without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because IntentService delivers intents only after
        // onCreate has finished. Every broadcast in this class goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left alone when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding turns
            // true at once, even for a request that fails straight away.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loadPlaylist returns, whatever its result, so a CANCEL
            // that arrives mid-load turns into CANCELLED_LOADING rather than a not-loaded
            // broadcast.
            if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is replaced before broadcasting so receivers can fetch it
                // with getCurrentPlaylist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            return;
        }
        if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist loadedPlaylist = getCurrentPlaylist();
            if (loadedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing. The caller has to supply
            // real string-array ids, because all four arrays are fetched and passed together to
            // addTracks.
            final int filesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
            // Only an empty file name turns off saving. A missing name still counts, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(saveFileName);
            Playlist expanded = null;
            // A CANCEL that came before the expand began stops it here, before any resources are
            // read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            }
            else {
                if (loadedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the loaded playlist's id and title, and the next
                        // steps copy its image, creator, description and info. The built playlist
                        // therefore keeps the original metadata and gains the tracks from the four
                        // arrays.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.image = loadedPlaylist.image;
                            this.expander.creator = loadedPlaylist.creator;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.info = loadedPlaylist.info;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // This check runs after build, so an expansion cancelled while it was running is
            // reported as CANCELLED_EXPANDING even if it produced a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the shared one before the broadcast, so a
                    // receiver that calls getCurrentPlaylist gets the expanded version.
                    Audio548733_PlaylistManager.loadedPlaylist = expanded;
                    expandedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                }
                // Without a save the final status stays EXPANDED. With one, savePlaylist moves it
                // on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, saveFileName);
                    return;
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the shared static playlist holds at this moment. If nothing has
            // been loaded or set, savePlaylist finds it null and reports ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation itself is handled in onStartCommand
        "com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.CANCEL".equals(action);
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That lets a
     * CANCEL set the flag and stop the current loader and expander while another job is still
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.Pelretor.sjsungguh.kumerasaresah.Audio548733.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy. The CANCEL
            // intent itself is still passed on to super, and onHandleIntent ignores it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
