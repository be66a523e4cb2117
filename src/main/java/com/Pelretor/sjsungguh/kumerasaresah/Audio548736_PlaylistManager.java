/*
 * Runs playlist work on a background IntentService worker thread: loading a file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each outcome is sent as
 * a local broadcast. Progress is kept as a PlaylistStatus in private SharedPreferences so other
 * components can poll it through readStatus and the is... helpers. onHandleIntent dispatches on
 * the intent action. LOAD stores its result in the static currentPlaylist, which EXPAND and SAVE
 * then read, so a load or setCurrentPlaylist call must come first; otherwise they report
 * ERROR_EXPANDING or ERROR_SAVING. CANCEL is acted on in onStartCommand on the main thread, which
 * sets the volatile cancelled flag and cancels the active loader or expander.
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

import com.Pelretor.sjsungguh.kumerasaresah.Playlist.PlaylistExpander;
import com.Pelretor.sjsungguh.kumerasaresah.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548736_PlaylistManager extends IntentService {

    /**
     * Every request action and broadcast action starts with this prefix, which getActionPrefix
     * returns to callers.
     */
    private static final String ACTION_PREFIX = "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys shared by request intents and broadcasts; EXTRA_STATUS carries the name of a
     * PlaylistStatus constant.
     */
    private static final String EXTRA_STATUS = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less accepts a saved playlist of any age; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * setStatus writes status.name() under STATUS_PREFERENCE_KEY in this private preferences file,
     * and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL request; the worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send in this class
     * has a manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist is kept across service instances; callers reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist only when it loaded and is young enough, and null otherwise. A stale,
     * missing or unreadable file sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no
     * status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment loading starts. For example, with a maximum
                // of 86,400,000 ms and a saved timestamp 90,000,000 ms earlier, the age exceeds
                // the maximum and the result is STALE. A timestamp later than the start gives a
                // negative age, which is also STALE when a maximum is set.
                long loadStartMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAgeMillis = loadStartMillis - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (loadAgeMillis >= 0 && loadAgeMillis <= maxAgeMillis)) {
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts it.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or if the write
     * throws, the method ends with ERROR_SAVING and an error broadcast naming the file. Replacing
     * loader while the status is SAVING means onDestroy leaves this save running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction(PLAYLIST_SAVED_ACTION);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);
                // Returning here skips the error tail, which is shared by invalid input and a
                // failed write.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of zero, so any saved
     * playlist is accepted regardless of age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio548736_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus, so
     * they are names of PlaylistStatus constants that valueOf can parse.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on, without loading it
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so readStatus called from elsewhere sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError and onDestroy see the new status even
        // before the preference is written.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as EXTRA_STATUS, so setStatus must be called before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ERROR_ACTION);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    public Audio548736_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio548736_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // A save is never cancelled here, while an expansion is cancelled whatever the status.
            // The loader is cancelled by setting cancelReason, and the expander by calling
            // cancel().
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        // Cancel a pending or running expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time in arrival order, so a SAVE queued after a
        // LOAD sees the playlist that the load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled load is reported as a CANCELLED_LOADING error even if a playlist
                    // was read. A cancelled expander left from an earlier EXPAND also counts as
                    // cancelling this load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_LOADED_ACTION);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes
                        // out as EXTRA_STATUS, which receivers can use to tell the cases apart.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without any file
                    // being touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    Resources resources = getResources();
                    // Each absent resource id defaults to 0. The four arrays are passed to
                    // addTracks in this order: files, titles, descriptions, track types.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterwards = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, naming
                    // the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && resources != null) {
                        // The expander starts from the current id and title, so the expanded
                        // playlist keeps the same id.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Carry the playlist's properties over to the expander
                            expander.description = playlist.description;
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.info = playlist.info;
                            newPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                    // A cancel during addTracks or build wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set and AudioService notified before the broadcast. A
                        // following save then moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING, so the final stored status reflects the save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        if (saveAfterwards) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // A null result, for example when resources is null, is reported with the
                        // id of the playlist that was to be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent ignores it. stopSelf() requests that the service stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any existing loader or expander
                if (loader != null) {
                    loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
