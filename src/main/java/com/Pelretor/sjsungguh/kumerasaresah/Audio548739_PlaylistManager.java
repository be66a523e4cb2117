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
 * Runs load, expand and save jobs one at a time on a worker thread; the status is also written to
 * SharedPreferences so other components can read it through readStatus.
 */
public class Audio548739_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.";

	// Name of the SharedPreferences file that keeps the status.
	private static final String PREFS_NAME =
			"com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager";

	/**
	 * Broadcast Actions
	 */

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Intent Extras
	 */

	private static final String EXTRA_FILENAME =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences settings.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Actions
	 */

	// If there is a current playlist, then this action will expand it.
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	// If there is a current playlist, then this action will save it to the
	// file indicated by the EXTRA_FILENAME.
	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	// This action loads a playlist from the specified file and makes that the
	// current playlist. 
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	// This action will cancel the current load, expand or save action, if any
	// is being done.
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Objects used to perform the load and save.
	 */

	// Used to load the playlist from file and to save it.
	private volatile Playlist.PlaylistLoader loader;

	// Set while ACTION_EXPAND is being processed.
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared, so it stays true until this
	 * instance is destroyed.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value last passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio548739_PlaylistManager() {
		super("Audio548739_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any job runs, as every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This is the last call to our Service. Cancel whatever is still running.
	 */
	@Override
	public void onDestroy() {
		// If it is possibly saving, we do not cancel, but allow the file to
		// stay in a possibly wrong state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled even while saving.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before reading extras so isLoadingOrExpanding reports it for the whole job,
				// including the empty-filename error path.
				setStatus(PlaylistStatus.LOADING);

				final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS
							);

				// A null filename gives an error broadcast with no EXTRA_FILENAME; an empty one
				// carries "".
				if (filename == null	|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =
							loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over a loaded playlist: the result is dropped and
					// currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the fact that the playlist is loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(
									BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Replaced only after a fresh, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast the fact that the playlist is not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Gives receivers the reason: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;

				// Local snapshot, so a setCurrentPlaylist call during the job does not change what
				// is expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// A missing extra reads as 0, which is passed unchecked to getStringArray.
					final int filesArrayResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename =
						intent.getStringExtra(Audio548739_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received earlier skips the expansion and ends the job.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						playlist = expandPlaylist(
								originalPlaylist,
								filesArrayResId,
								titlesArrayResId,
								descriptionsArrayResId,
								trackTypesArrayResId);
					}

					// Cancellation wins over a built playlist; currentPlaylist stays the original.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast the fact that the playlist is expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// From here a later ACTION_SAVE saves the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist broadcasts the results of the save
						// attempt.
						if (saveAfterExpanding) {
							// Runs on this same worker thread, so status moves EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so the error broadcast has no EXTRA_PLAYLIST_ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the save starts so onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOOP, handled in onStartCommand.
			}
		}
	}

	/**
	 * Builds a new playlist keeping the original id, title and metadata, with tracks from four
	 * string arrays. Returns null without an original or resources.
	 */
	private Playlist expandPlaylist(
			Playlist originalPlaylist,
			int filesArrayResId,
			int titlesArrayResId,
			int descriptionsArrayResId,
			int trackTypesArrayResId) {
		if (originalPlaylist == null) {
			return null;
		}
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		// Stored in the field before the work starts so onDestroy and ACTION_CANCEL can cancel it.
		expander = new Playlist.PlaylistExpander(
				originalPlaylist.id, originalPlaylist.title);
		if (expander == null) {
			return null;
		}
		String[] files = resources.getStringArray(filesArrayResId);
		String[] titles = resources.getStringArray(titlesArrayResId);
		String[] descriptions =
				resources.getStringArray(descriptionsArrayResId);
		String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
		Playlist.PlaylistExpander playlistExpander = expander;
		playlistExpander.description = originalPlaylist.description;
		playlistExpander.image = originalPlaylist.image;
		playlistExpander.creator = originalPlaylist.creator;
		playlistExpander.info = originalPlaylist.info;
		return playlistExpander
				.addTracks(files, titles, descriptions, trackTypes)
				.build();
	}

	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and is fresh; otherwise
	 * null with the reason in status.
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading is not counted in the age.
				long thisTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// A cancel leaves status as LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, saved two hours ago gives 7200000, within the one-day default of
				// 86400000, so it is fresh.
				long ageMillisecs =
					thisTimeMillis - loader.timestamp;
				// A maximum of 0 or less turns the age check off, as createLoadIntent uses. A
				// negative age, meaning a saved time in the future, counts as stale.
				if (maxAgeMilliSecs <= 0
						|| (ageMillisecs >= 0
							&& ageMillisecs <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				loadStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(loadStatus);
		}

		return playlist;
	}

	/**
	 * Always ends with either a PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the field so onDestroy sees the saving loader, which it skips while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the fact that the playlist is saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction(
							BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns. Call it
	 * before broadcastError, which reads status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs =
				getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor =
					statusPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
				
			}
		}
	}

	/**
	 * Each id extra is added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Creates an intent that loads the playlist from the given file,
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio548739_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// The cast matters: getLongExtra returns its default for an int extra. 0 disables the age
		// check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Reads the last status saved in the SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs =
				wrapper.getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);
		// valueOf throws on an unknown name; stored names come only from setStatus.
		return statusPrefs != null && statusPrefs.contains(PREFS_STATUS)
				? PlaylistStatus.valueOf(statusPrefs.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()))
				: savedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		return savedStatus == PlaylistStatus.LOADING
				|| savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		return savedStatus == PlaylistStatus.SAVING
				|| savedStatus == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
