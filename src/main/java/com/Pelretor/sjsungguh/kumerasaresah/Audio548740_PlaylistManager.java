/*
 * Loads, expands and saves the app's playlist on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through loadPlaylist and rejects it if it is too old. EXPAND builds a new playlist from the
 * loaded one plus string-array resources, and can save it afterwards. SAVE writes the loaded
 * playlist. Every step records a PlaylistStatus through setStatus, both in a volatile field and in
 * private preferences, so readStatus and the is… helpers can report progress to other components.
 * CANCEL is handled in onStartCommand rather than on the worker, so it can flag a loader or
 * expander that is already running.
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

public class Audio548740_PlaylistManager extends IntentService {
	private final static String PACKAGE_PREFIX = "com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.";
	/**
	 * Name of the preferences file where setStatus stores the status under the key "STATUS" and
	 * readStatus reads it back.
	 */
	private final static String SETTINGS_NAME = "com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.";
	public final static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * Mirrors the last setStatus value. It is volatile because onDestroy and onStartCommand read
	 * it on the main thread while the worker writes it. broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, by a CANCEL intent, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the load loader during a load and the save loader during a save, so onDestroy and
	 * onStartCommand can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio548740_PlaylistManager() {
		super("Audio548740_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAgeMS > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio548740_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws for a string that is not a constant
	 * name, and setStatus only ever writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences settings;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		settings = context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can query them without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcasting path uses this, so no intent can be handled before onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save loader, so it is left unmarked. Otherwise a pending
		// or running load is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxPlaylistAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails with ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMS);

					// cancels if the cancelled flag was set in onStartCommand or the loader or expander was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent playlistNotLoadedIntent = new Intent();

						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();

							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist
				// cannot swap the playlist partway through.
				Playlist lastPlaylist = loadedPlaylist;

				if (lastPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = (lastPlaylist != null) ? lastPlaylist.id : null;
					// Callers must supply all four ids. A missing extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for an id that doesn't
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test and is then rejected by savePlaylist
					// with ERROR_SAVING.
					final boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					// A cancel that arrived before expansion began ends the intent here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while addTracks runs.
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the creator, image, info and
								// description of the loaded one.
								expander.creator = lastPlaylist.creator;
								expander.image = lastPlaylist.image;
								expander.info = lastPlaylist.info;
								expander.description = lastPlaylist.description;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// the expander reports a cancel requested in onStartCommand
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
					} else if (playlist != null) {
						// AudioService gets the playlist directly. loadedPlaylist is replaced
						// before the broadcast, so receivers calling getCurrentPlaylist see the
						// expanded one.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();

							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the EXPANDED broadcast, and the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If nothing has been loaded, loadedPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, while the
				// worker may still be inside a load or expansion. That running work then sees
				// these flags. The CANCEL intent later reaches onHandleIntent and does nothing
				// there.
				cancelled = true;

				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id stops the service, and onDestroy then repeats the
				// cancellation for anything still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime;
				long playlistAgeMS;

				startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// If the load was cancelled but did not fail, the status stays LOADING and the
				// playlist stays null. onHandleIntent then sees the cancel and sets
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAgeMS at one day (86,400,000) and a timestamp
					// 90,000,000 ms before startTime, the age exceeds the limit, so the status is
					// STALE and null is returned. A negative age, where the timestamp is after
					// startTime, is also STALE.
					playlistAgeMS = startTime - loader.timestamp;

					if (maxAgeMS > 0L && (playlistAgeMS < 0L || playlistAgeMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field for saving. While the status is SAVING, onDestroy leaves
			// this loader unmarked.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedIntent = new Intent();

					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(playlistSavedIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is written first for in-process readers. commit() writes to preferences
	 * synchronously, so readStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always set. The filename and playlist id are added only when they are
	 * non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();

		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(playlistErrorIntent);
	}
}
