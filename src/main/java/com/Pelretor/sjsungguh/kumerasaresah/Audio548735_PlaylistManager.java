/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the app through local broadcasts. Each request sets a PlaylistStatus that is
 * stored in a field and in SharedPreferences, so other components can poll it through the static
 * readStatus helpers. The last loaded or expanded playlist is kept in a static field shared with
 * callers through getCurrentPlaylist and setCurrentPlaylist. A cancel request runs on the main
 * thread in onStartCommand and flags the running loader or expander, which the worker checks once
 * that step returns.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio548735_PlaylistManager extends IntentService {
	/**
	 * RESULT_FILE_NAME has the same key string as EXTRA_FILE_NAME, so a file name put under either
	 * constant is read back under the other; createLoadIntent and the expand branch rely on this.
	 */
	private static final String RESULT_FILE_NAME = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
			RESULT_PLAYLIST_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.PLAYLIST_ID",
			RESULT_STATUS ="com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS",

	PREFS_NAME = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager", PREFS_STATUS = "STATUS",
			BC_PREFIX = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.broadcast.",
			BC_PLAYLIST_LOADED = BC_PREFIX
					+ "PLAYLIST_LOADED",
			BC_PLAYLIST_NOT_LOADED = BC_PREFIX
					+ "PLAYLIST_NOT_LOADED",
			BC_PLAYLIST_SAVED = BC_PREFIX
					+ "PLAYLIST_SAVED",
			BC_PLAYLIST_EXPANDED = BC_PREFIX
					+ "PLAYLIST_EXPANDED",
			BC_ERROR = BC_PREFIX + "ERROR";

	/**
	 * Action and extra keys for incoming intents; ACTION_CANCEL is acted on in onStartCommand, not
	 * in the worker.
	 */
	private static final String ACTION_LOAD = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.action.CANCEL",
			EXTRA_FILE_NAME = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return "com.Pelretor.sjsungguh.kumerasaresah.Audio548735.PlaylistManager.";
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is read and replaced from outside the
	 * worker through the static accessors.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker
	 * creates and uses these objects; savePlaylist also reuses this field for its saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel request and never cleared in this class, so it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio548735_PlaylistManager() {
		super("Audio548735_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age, instead of
	 * the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548735_PlaylistManager.class);
		intent.putExtra(RESULT_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a running service instance;
	 * with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (store != null) {
			if (store.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(store.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left alone here and the
		// save is not interrupted when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	// Executed in a separate thread
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//
			// A PLAYLIST LOAD WAS REQUESTED
			//
			if (ACTION_LOAD.equals(action)) {
				// The stored status stays LOADING if the loader is cancelled without failing,
				// because loadPlaylist sets no other status in that case.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 1
																												// day
																												// default
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
					// The result counts only if neither the cancel flag nor the loader or expander
					// reports cancellation; otherwise CANCELLED_LOADING replaces whatever status
					// loadPlaylist left.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BC_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								result.putExtra(RESULT_FILE_NAME, filename);
								result.putExtra(RESULT_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);
							}
						} else {
							Intent result = new Intent();
							result.setAction(BC_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.putExtra(RESULT_STATUS, status.name());
							result.putExtra(RESULT_FILE_NAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//
			// A PLAYLIST EXPANSION WAS REQUESTED
			//
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds a new playlist from the current one plus tracks read from four
				// string-array resources whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist,
						expandedPlaylist = null;
				if (playlist != null) {
					String sourcePlaylistId = playlist.id;
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(RESULT_FILE_NAME);
					// An empty file name turns off saving after expansion, whatever the extra
					// says.
					final boolean SAVE_AFTER_EXPANDING = !"".equals(filename)	?
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)	:
									false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else	{
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(FILES_RES_ID),
											titles = res.getStringArray(TITLES_RES_ID),
											descriptions = res.getStringArray(DESCRIPTIONS_RES_ID),
											trackTypeStrings = res.getStringArray(TRACK_TYPES_RES_ID);
									// Metadata is copied from the source playlist so the expanded
									// playlist keeps its creator, info, description and image.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.description = playlist.description;
									expander.image = playlist.image;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}
					// Cancellation is checked after the build, so an expansion cancelled partway
					// reports CANCELLED_EXPANDING with the source id instead of a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else	{
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							playlist = expandedPlaylist;
							
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BC_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								result.putExtra(RESULT_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);
							}
							// Saving moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (SAVE_AFTER_EXPANDING)
								savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//
			// A PLAYLIST SAVE WAS REQUESTED
			//
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override 
	 public int onStartCommand(Intent intent, int flags, int startId)		{
		 if (intent!=null)		{
			 final String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action))		{
				 cancelled = true;
				 if (loader!=null)
					 loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				 if (expander!=null)
					 expander.cancel();
				 stopSelf();
			 }
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try	{
				// Now is taken before loading, so the age is measured from when the request
				// started.
				final long NOW = System.currentTimeMillis();
				 loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())	{ // if PlaylistLoader is neither cancelling nor downloading, compute the age
					final long PLAYLIST_AGE = NOW - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a playlist stored 172,800,000 ms
					// earlier is STALE and returns null. A timestamp in the future gives a
					// negative age, which is also STALE. A max age of 0 or less skips the check.
					if (maxAgeMilliSecs <= 0 || (PLAYLIST_AGE >= 0 && PLAYLIST_AGE <= maxAgeMilliSecs))			{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is returned and passed to AudioService; a stale or
						// failed load returns null, and the caller reports that status in a
						// not-loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)	{
				// A missing file gives NOT_FOUND, which callers can tell apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)	{
		// A null playlist or a null or empty file name is reported as ERROR_SAVING without any
		// write.
		if (playlist!=null && filename!=null && !"".equals(filename))		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null)		{
				try	{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BC_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(RESULT_FILE_NAME, filename);
					broadcastManager.sendBroadcast(result);
				}
				catch(IOException e)		{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is set in the field before it is persisted, so broadcastError, which reads the
	 * field, reports it. commit writes synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences store = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status with whichever of file name and playlist id are non-null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(String file, String playlistId)	{
		Intent result = new Intent();
		result.setAction(BC_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(RESULT_STATUS, status.name());
		if (file != null)
			result.putExtra(RESULT_FILE_NAME, file);
		if (playlistId != null)
			result.putExtra(RESULT_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(result);
	}

}
