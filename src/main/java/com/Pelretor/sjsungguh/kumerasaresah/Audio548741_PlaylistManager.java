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
 * PlaylistManager service.
 *
 * <p>PlaylistManager loads, expands and saves playlists on the worker thread of an
 * {@link android.app.IntentService} and reports the results to the rest of the app with
 * local broadcasts.
 * </p>
 *
 * <p>The work is organized into these kinds of {@link Intent}s:
 *
 *         <dl>
 *             <dt>LOAD</dt>
 *             <dd>Loads the named playlist file.  If a maximum age is given and the playlist
 *             is older, it is rejected as stale.  The result is announced with a
 *             PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.</dd>
 *             <dt>EXPAND</dt>
 *             <dd>Expands the most recently loaded playlist with the track files, titles,
 *             descriptions and types taken from string-array resources, announces it with a
 *             PLAYLIST_EXPANDED broadcast and, if asked to, saves it.</dd>
 *             <dt>SAVE</dt>
 *             <dd>Saves the most recently loaded or expanded playlist.</dd>
 *             <dt>CANCEL</dt>
 *             <dd>Handled in {@link #onStartCommand(Intent, int, int)}: cancels any running
 *             load or expansion and stops the service.</dd>
 *         </dl>
 * </p>
 *
 * <p>The current status is kept in shared preferences, so that other components can read
 * it with {@link #readStatus(ContextWrapper)}.  Failures are announced with an ERROR broadcast.
 * </p>
 */

public class Audio548741_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;  // one day

    private static final String PREFERENCES_NAME =
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager";
    private static final String PlaylistManager_STATUS_KEY = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // status of the playlist

  
    private volatile boolean cancelled;  // set once a CANCEL request has been received
    // Sends local broadcasts announcing loaded, expanded and saved playlists and errors.
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently loaded or expanded playlist, used by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    public Audio548741_PlaylistManager() {
        super("Audio548741_PlaylistManager");
    }
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio548741_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // Passing 0 switches off the stale check for this load. The one-day default applies only
        // to LOAD intents that lack this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist with a new {@link Playlist.PlaylistLoader}.
     *
     * @param filename of the playlist to load
     * @param maxAgeMilliseconds if greater than 0, compare the age of the loaded playlist
     *                against this value, and return null if the playlist is too old.
     * @return the loaded playlist, or null if loading was cancelled, the playlist was too old,
     * or there were any errors.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy can reach it from the
        // main thread.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                final long currentDate = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                // This returns null, changing the status only on a failure. The caller decides
                // on CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Age is measured from the time taken before loading started. Example:
                    // currentDate 1,000,000 and timestamp 990,000 give an age of 10,000 ms, which
                    // is fresh under the one-day default of 86,400,000.
                    final long playlistAge = currentDate - this.playlistLoader.timestamp;

                    boolean tooOld = false;
                    // A max age of 0 or less turns the check off. A negative age, meaning a saved
                    // timestamp later than the local clock, counts as too old.
                    if (maxAgeMilliseconds > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                        tooOld = true;
                    }

                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
                        // and before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PlaylistManager_STATUS_KEY)) {
            // A stored name that is no longer a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException. A missing key yields UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PlaylistManager_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast." and a name, such as "broadcast.ERROR".
     * Extras keys use a different prefix without the Audio548741 segment.
     */
    public static String getActionPrefix() {
        return "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.";
    }

    /**
     * This replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This field is written on the worker thread and read on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Setting the status before broadcastError matters, because the error broadcast carries
        // the current status.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);

        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);

            // SAVED is set only when save() returns without an IOException. An IOException falls
            // through to ERROR_SAVING below.
            this.setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();

            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes both to the field and to shared preferences. commit() writes synchronously,
     * so readStatus in other components sees the new value as soon as this returns, even after this
     * service instance is gone.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null) {
                editor.putString(PlaylistManager_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status, so every caller sets the failure status before calling
        // here.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING );
    }

    /**
     * This field is written on the worker thread and read by onStartCommand and onDestroy on the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled. An
        // expander is cancelled in any state that is started or running.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistLoader != null &&
                (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * <p>Handles the LOAD, EXPAND and SAVE actions on the worker thread.  The status is
     * updated as the work proceeds, and the result is announced with a local broadcast.
     * CANCEL is handled in {@link #onStartCommand(Intent, int, int)}.
     * </p>
     * @param intent with extras indicating what work to do
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                final Intent broadcastIntent = new Intent();
                // The status was already LOADING, so an empty or missing filename turns it into
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation takes priority over a loaded playlist, so the result is
                    // discarded and CANCELLED_LOADING is reported. A cancelled expander still held
                    // from an earlier EXPAND in this service instance also counts.
                    if (cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            ((this.playlistExpander != null && this.playlistExpander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        // let listeners know that a playlist is ready
                        {
                            broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                    ".PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The field is static, so it outlives this service instance. Later
                            // EXPAND and SAVE requests read it.
                            this.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                ".PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // This reads the static playlist left by the last successful LOAD, EXPAND or
                // setCurrentPlaylist call.
                final Playlist playlistToExpand = this.currentPlaylist;
                if (playlistToExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                String savedFilename = null;

                final String playlistId;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    playlistId = null;
                }

                // Each id must name an existing string-array resource. Resources.getStringArray
                // throws Resources.NotFoundException otherwise, and 0 is what a missing extra
                // yields.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a missing (null) filename does not.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(savedFilename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false
                            );
                }

                // The cancel flag is checked only once, before the expander is created.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources playlistResources = getResources();

                    if (playlistResources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (this.playlistExpander != null) {

                            // the track data comes from string-array resources named in the intent
                            final String[] files =
                                    playlistResources
                                            .getStringArray(filesResId);
                            final String[] titles =
                                    playlistResources
                                            .getStringArray(titlesResId);
                            final String[] descriptions =
                                    playlistResources
                                            .getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    playlistResources
                                            .getStringArray(trackTypesResId);
                            // These must be set on the expander before build() below.
                            this.playlistExpander.creator = playlistToExpand.creator;
                            this.playlistExpander.image = playlistToExpand.image;
                            this.playlistExpander.info = playlistToExpand.info;
                            this.playlistExpander.description = playlistToExpand.description;

                            expandedPlaylist = this.playlistExpander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // This catches a cancel() from onStartCommand that arrived during build(). A
                // cancelled expansion is reported even when build() returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                    ".PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            this.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, savedFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist ends
                // in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = this.currentPlaylist;
                final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlistToSave, savedFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a CANCEL request as soon as it arrives, rather than after the work queued for
     * {@link android.app.IntentService#onHandleIntent(Intent)}: marks the service as cancelled,
     * cancels any running load or expansion and stops the service.
     *
     * @param intent possibly holding the CANCEL action
     * @param flags passed on to the superclass
     * @param startId passed on to the superclass
     * @return the result of {@link android.app.IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread, so it takes effect while the worker thread is
                // busy. Only this line sets the flag and nothing here clears it, so later LOAD and
                // EXPAND requests in this instance also report cancellation.
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service regardless of requests still
                // queued.
                this.stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
