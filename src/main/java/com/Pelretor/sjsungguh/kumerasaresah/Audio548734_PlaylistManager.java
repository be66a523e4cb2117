/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a file
 * into a Playlist, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. The shared static playlist carries
 * results between requests, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND
 * stored. Each step records its PlaylistStatus both in mStatus and in private SharedPreferences,
 * which lets the static is* helpers answer from any context. Outcomes go out as local broadcasts,
 * and onStartCommand handles a CANCEL intent before it is queued by flagging the running loader or
 * expander.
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

/**
 * An {@link IntentService} subclass for handling playlist management.
 */
public class Audio548734_PlaylistManager extends IntentService {
    /**
     * Current playlist, shared by all instances and by the static accessors. It is set by
     * setCurrentPlaylist and by a successful LOAD or EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist playlist;

    /**
     * Last status given to setStatus. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Loader for the request in progress, written on the worker thread and read by onStartCommand
     * and onDestroy on the main thread. savePlaylist replaces it with a loader that holds the
     * playlist being saved.
     */
    private volatile PlaylistLoader mLoader;
    private volatile PlaylistExpander mExpander;
    /**
     * Set by a CANCEL and never reset in this class, so while this instance lives every later LOAD
     * or EXPAND it handles reports as cancelled.
     */
    private volatile boolean mCancelled = false;

    public Audio548734_PlaylistManager() {
        super("Audio548734_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads and is young enough, and otherwise returns
     * null. In that case mStatus says why (ERROR_LOADING, STALE or NOT_FOUND), or stays LOADING
     * after a cancel.
     */
    private Playlist loadPlaylist(String filename, long ageThreshold) {
        Playlist playlist = null;
        mLoader = new PlaylistLoader();

        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();

            mLoader.load(this, filename);
            // A cancel leaves the status LOADING here; the caller reports it.
            if (mLoader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            if (mLoader.isCancelled() || mLoader.hasFailed()) { return playlist; }

            // check the playlist age
            long age = now - mLoader.timestamp;
            // A threshold of 0 or less turns the check off, and a negative age means the saved
            // timestamp is in the future, which counts as stale. Example: with a threshold of
            // DAY_IN_MILLIS (86,400,000) and a file saved 2 days earlier, age is 172,800,000, so
            // the playlist is rejected as STALE.
            if (ageThreshold > 0 && (age < 0 || age > ageThreshold)) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                playlist = mLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in the
                // static field and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private static final String STATUS_PREF = "STATUS";
    /**
     * Writes with commit rather than apply, so the status is stored synchronously before the next
     * step or broadcast, and readStatus in another component sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs
            = getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(STATUS_PREF, status.name());
            editor.commit();
        }
    }

    /**
     * Reads the status from the same preferences file that setStatus writes, and returns UNKNOWN
     * when nothing was stored. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
            = context.getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
             status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True from the first setStatus of a LOAD or EXPAND request until a later status replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING does not count here; only SAVING and EXPANDING do.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return playlist; }
    static void setCurrentPlaylist(Playlist playlist) { Audio548734_PlaylistManager.playlist = playlist; }

    private static final String ACTION_LOAD = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.CANCEL";

    // params
    private static final String EXTRA_FILENAME = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_INTERVAL
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_SAVED
        = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED
        = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
        = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
        = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR
        = "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.ERROR";

    /**
     * Shared prefix of every action and broadcast name in this class; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist so
     * a file of any age loads. A LOAD intent without that extra uses DAY_IN_MILLIS instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio548734_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_INTERVAL, 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance. All result broadcasts go through it, so only
        // receivers in this process get them.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL reaches the running loader
        // or expander at once instead of waiting behind it in the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // After the flags are set the service is asked to stop, which leads to onDestroy
                // and its own cancel step.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when the status is not SAVING, so a write already in progress
        // runs to completion.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Intent completeIntent;

                // Stored before validation, so isLoadingOrExpanding is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the threshold is one day; createLoadIntent always passes
                // 0.
                final long ageThreshold = intent.getLongExtra(EXTRA_MAX_AGE_INTERVAL,
                                                              DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, ageThreshold);

                // A cancel turns the LOADING status left by loadPlaylist into CANCELLED_LOADING
                // and is reported as ERROR rather than NOT_LOADED.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        completeIntent = new Intent();
                        completeIntent.setAction(ACTION_PLAYLIST_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; a failed or stale
                        // load leaves the previous one in place.
                        Audio548734_PlaylistManager.playlist = playlist;

                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        mBroadcastManager.sendBroadcast(completeIntent);
                    }
                } else {
                    completeIntent = new Intent();
                    completeIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver learns the reason from the status name, such as STALE or
                    // NOT_FOUND.
                    completeIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    completeIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(completeIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Intent completeIntent;
                Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist, so a LOAD or EXPAND must have
                // succeeded first.
                Playlist fromList = Audio548734_PlaylistManager.playlist;
                if (fromList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the later error broadcasts can name the source playlist.
                String playlistId = fromList.id;

                // Each id names a string-array resource. A missing extra becomes 0, for which
                // getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean shouldSave
                    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this request stops it here, before anything is
                // built.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromList.id);
                    playlist = null;
                    return;
                } else if (fromList != null) {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        mExpander = new PlaylistExpander(fromList.id, fromList.title);
                        if (mExpander == null) {
                            playlist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the original playlist's entries into the expander
                            mExpander.creator = fromList.creator;
                            mExpander.description = fromList.description;
                            mExpander.image = fromList.image;
                            mExpander.info = fromList.info;

                            playlist = mExpander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                } else {
                    playlist = null;
                }

                // A cancel that landed during addTracks or build discards the result, even if one
                // was produced.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the shared field changes and before the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    completeIntent = new Intent();
                    completeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio548734_PlaylistManager.playlist = playlist;

                    completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastManager.sendBroadcast(completeIntent);
                }

                // Saving comes after the EXPANDED broadcast, so receivers see the expansion even
                // if the save then fails with ERROR_SAVING.
                if (shouldSave) {
                    savePlaylist(playlist, filename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the save starts keeps onDestroy from cancelling the loader
                // that savePlaylist creates.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio548734_PlaylistManager.playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Every error broadcast carries the current mStatus name, so the status must be set before
     * this is called. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a missing or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapping the playlist writes it, and SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveIntent = new Intent();
                saveIntent.setAction(ACTION_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(saveIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
