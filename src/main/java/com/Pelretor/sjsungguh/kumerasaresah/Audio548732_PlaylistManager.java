/*
 * An IntentService that loads, expands and saves a playlist on its worker thread for LOAD, EXPAND,
 * SAVE and CANCEL actions, and reports outcomes as local broadcasts. The static currentPlaylist
 * carries data between actions: a successful LOAD sets it, EXPAND reads it and replaces it with
 * the expanded playlist, and SAVE writes it out, so EXPAND and SAVE need an earlier load or
 * setCurrentPlaylist. Each status change is committed to shared preferences, so other components
 * can follow progress through readStatus and the isXxx helpers. CANCEL is acted on in
 * onStartCommand, which sets a flag and cancel markers that the worker checks after loading and
 * before and after expanding.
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

public class Audio548732_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written by onStartCommand or onDestroy on the main thread and read
     * by onHandleIntent on the worker thread. cancelled is never reset, so once set, every later
     * LOAD or EXPAND handled by this instance reports a cancel.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last status written to preferences and starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio548732_PlaylistManager() {
        super("Audio548732_PlaylistManager");
    }

    /**
     * MAX_AGE is set to 0, which turns off the age check in loadPlaylist, while an intent without
     * this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.LOAD", null, context, Audio548732_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data or an exception. Stale, missing and
     * unreadable files set their own status. A cancel leaves the status the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // The time is taken before loading, so load time does not add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A saved playlist older than maxAgeMillis (when positive) is not used.
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A negative age means a timestamp in the future, which is also treated as stale.
                // Example: with a one-day limit of 86,400,000 ms, a file saved 25 hours ago has
                // age 90,000,000 and is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for a
                // cancel or broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Returns UNKNOWN when nothing is stored. A stored name that matches no enum constant
            // makes valueOf throw IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every path ends in a broadcast: a null playlist or a null or empty name gives ERROR_SAVING
     * with an ERROR broadcast, success gives SAVED with PLAYLIST_SAVED and the file name, and an
     * IOException gives ERROR_SAVING with ERROR. The field holds the saving loader, and onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns, at the cost of blocking the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the error status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, and a
        // pending or running expander is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
                // One day is the default age limit when the intent has no MAX_AGE extra.
                long maxAgeMillis = intent.getLongExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a result: a cancel during loading reports
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is then
                    // left unchanged.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so later changes to currentPlaylist do not affect this
                // expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
                // Saving is requested only when SAVE_AFTER_EXPANDING is true and the file name is
                // not empty; a missing (null) name still sets it, and savePlaylist then reports
                // ERROR_SAVING.
                if (!("".equals(saveFileName) || !intent.getBooleanExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expanded = null;
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies id, title, creator, image, info and description from
                        // the source, then appends tracks from four parallel string arrays named
                        // by the resource ids.
                        this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.creator = source.creator;
                            this.playlistExpander.image = source.image;
                            this.playlistExpander.info = source.info;
                            this.playlistExpander.description = source.description;
                            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked after build, so a cancel during expansion reports CANCELLED_EXPANDING
                // even when a playlist was built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast so receivers and a following SAVE see the
                        // expanded playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and savePlaylist moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, and a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME"));
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can flag work the worker is
        // doing now. The CANCEL intent is still passed to super, and stopSelf leads to onDestroy,
        // which cancels again whatever is pending or running.
        if (intent != null && "com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
