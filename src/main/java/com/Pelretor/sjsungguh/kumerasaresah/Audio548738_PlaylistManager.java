/*
 * Runs playlist load, expand, save and cancel requests on the IntentService's background worker,
 * one intent at a time, and reports each outcome as a local broadcast. Each request records a
 * PlaylistStatus in private shared preferences, so the static queries can report progress from any
 * context. LOAD reads a file through a PlaylistLoader and makes the result the static current
 * playlist. EXPAND builds a new playlist from that current one plus four string-array resources
 * and can then save it; SAVE writes the current playlist. CANCEL is acted on in onStartCommand, on
 * the main thread, by flagging the service and the loader or expander in use, then stopping the
 * service.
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

public class Audio548738_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy to cancel work in flight, hence volatile; the same loader field holds the
     * loader of a load and of a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read this copy rather
     * than the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and other classes can read or replace it through the static
     * accessors.
     */
    private static Playlist loadedPlaylist;

    public Audio548738_PlaylistManager() {
        super("Audio548738_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age loads; an intent without that extra gets one
     * day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(new StringBuilder().append(getActionPrefix())
                .append("action.LOAD").toString(), null,
                context, Audio548738_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from the same preferences file setStatus writes, so it works from any
     * context without a running service; with no stored value it returns UNKNOWN, and a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                "com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistStatus.valueOf(pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed; a cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Time is taken before loading, so age is measured against when the load started.
                // With the default one-day max age of 86,400,000 ms, a timestamp 90,000,000 ms
                // before now gives an age over the limit and STALE; a timestamp after now gives a
                // negative age and STALE too.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A positive max age rejects playlists saved too long ago or in the future
                    if ((maxAgeMillis > 0)
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is set and AudioService notified here, before onHandleIntent checks
                    // for a cancel, which may still overwrite the status.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    // A cancelled loader falls through with no status change and returns null,
                    // leaving the caller to detect the cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch paths reach here; the try block returns on its own.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename never reaches save and is reported as
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent playlistSavedBroadcast = new Intent();
                playlistSavedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistSavedBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers both rejected input and an IOException from save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the ERROR_SAVING status just stored and the filename as
            // given, which may be null.
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status with whichever of filename and playlist id is non-null; callers set
     * the status first, since the STATUS extra is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; only a pending or
        // running loader is flagged, and through cancelReason rather than a cancel call.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is an error before any loader is made, and no cancel
                // check is made on this path.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals wins over the load result, including a load that
                    // already set FRESH: the service flag from onStartCommand, a loader cancel, or
                    // an expander cancel left over from an earlier EXPAND on this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent playlistNotLoadedBroadcast = new Intent();
                            playlistNotLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries what loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                        } else if (playlist != null) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one only after the cancel
                            // check, so later EXPAND and SAVE requests work on it.
                            loadedPlaylist = playlist;
                            playlistLoadedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND needs a current playlist, from an earlier LOAD or setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four ids default to 0; each is passed to getStringArray, so the intent
                    // must name four string-array resources.
                    final int filesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the save flag set the save still
                    // runs and savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(
                            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked once, before expanding; a cancel arriving during addTracks or build
                    // reaches the expander instead and is caught after the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.title);
                                if (expander != null) {
                                    final String[] mediaFiles = res.getStringArray(filesResId);
                                    final String[] trackTitles = res.getStringArray(titlesResId);
                                    final String[] trackDescriptions = res
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the current playlist's id,
                                    // title, creator, image, info and description; only the tracks
                                    // come from the resources.
                                    expander.creator = currentPlaylist.creator;
                                    expander.image = currentPlaylist.image;
                                    expander.info = currentPlaylist.info;
                                    expander.description = currentPlaylist.description;
                                    playlist = expander.addTracks(
                                            mediaFiles,
                                            trackTitles,
                                            trackDescriptions,
                                            trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Order here: status, AudioService, then the new playlist becomes
                            // current and is broadcast, and only then the optional save, which
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                expandedBroadcast.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(expandedBroadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when the build returned null or getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current when the worker reaches this intent,
                // not when it was sent; with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
        // takes effect while an earlier intent is still being handled. The cancelled flag is only
        // ever set to true, so every later LOAD and EXPAND handled by this instance ends as
        // cancelled.
        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent
                .getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, after which onDestroy repeats the cancel for a loader or
            // expander that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
