/*
 * Builds the track list either directly from resource arrays or through
 * Audio548733_PlaylistManager, and shows a row's details in a dialog. Loading is a broadcast
 * exchange. onCreate sends LOAD, and the receiver registered in onStart either takes the loaded
 * list or, on PLAYLIST_NOT_LOADED, sends EXPAND and later takes the expanded list. Track info
 * follows a fixed order. The context menu sets pendingItem and shows dialog 3, onPrepareDialog
 * starts one lookup for it, and the lookup's callback fills the trackInfo fields and shows dialog
 * 2. A broadcast sent while the screen is stopped is not received.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks of its arrays, the dynamic one expanded by Audio548733_PlaylistManager, and
 * shows a track's info from the row's long-press menu. It has no player.
 */
public class Audio548733 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * LOAD and EXPAND both name this file, so the list saved after expanding is the one loaded
	 * next time.
	 */
	private static final String FILENAME = "Audio548733_playlist.json";
	/**
	 * Every extra key is this prefix plus a name such as FILENAME.
	 */
	private static final String EXTRA = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.";

	// Created on the main thread, so the lookup's results are posted there
	private final Handler handler = new Handler();
	/**
	 * Taken in onCreate; onStart and onStop use it to register and unregister playlistReceiver.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop. The null check in onStart keeps it from being
	 * registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Null until onCreate's resource branch or the receiver supplies a list; the context-menu code
	 * checks for that.
	 */
	private Playlist playlist;
	private PlaylistAdapter adapter;

	// Information dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The scroll offset that onPrepareDialog restores for dialog 2. Every path that fills the
	 * fields resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * True from when a result fills the fields until dialog 2 is closed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2) and reused each time dialog 2 is prepared.
	 */
	private View trackInfoView;
	/** The track whose info is being fetched, from showDialog(3) until the result. */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so that onDestroy and cancelling dialog 3 can stop it. The result
	 * paths set it back to null.
	 */
	InfoTask trackInfoTask;
	/** The live stream whose status page was bad; it is not asked again. */
	volatile String lastHtml;

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548733_activity_title);
		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// playlist is still null at this point; setPlaylist supplies the list once it is built or
		// loaded.
		adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548733);
		recyclerView.setAdapter(adapter);
		// Whether the service is needed is decided from the track types and files arrays. On that
		// path the rows appear only after a broadcast arrives.
		if (Playlist.isExpandable(this, R.array.Audio548733_track_types, R.array.Audio548733_track_files)) {
			// The saved list, up to a day old (86400000 ms); PlaylistManagerReceiver takes it
			Intent intent = new Intent(Audio548733_PlaylistManager.getActionPrefix() + "action.LOAD", null,
					this, Audio548733_PlaylistManager.class);
			intent.putExtra(EXTRA + "FILENAME", FILENAME);
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(intent);
		} else {
			playlist = newExpander().fromResources(this,
					R.array.Audio548733_track_files,
					R.array.Audio548733_track_titles,
					R.array.Audio548733_track_descriptions,
					R.array.Audio548733_track_types).build();
			adapter.setPlaylist(playlist);
		}
	}

	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The folder part names the asset folder of the playlist's asset tracks.
		expander.path = "Audio548733/playlist_991218_417767_548733";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	/**
	 * The manager gets the empty list to expand before the service starts, and saves the expanded
	 * list to the file that the next LOAD reads.
	 */
	private void expandPlaylist() {
		Audio548733_PlaylistManager.setCurrentPlaylist(newExpander().build());
		Intent intent = new Intent(Audio548733_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audio548733_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548733_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548733_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548733_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548733_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so this can update the adapter directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String broadcast = Audio548733_PlaylistManager.getActionPrefix() + "broadcast.";
			// Both success broadcasts are handled alike. The manager's current list replaces ours,
			// and a null list leaves the screen as it was.
			if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
				Playlist loaded = Audio548733_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					adapter.setPlaylist(playlist);
				}
			} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list, or one too old: build it from the arrays
				expandPlaylist();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playlistReceiver == null) {
			String broadcast = Audio548733_PlaylistManager.getActionPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
			filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
			filter.addAction(broadcast + "PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The fetch must not report back into a screen that is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// The base onCreate calls this before this class's onCreate body runs, so
		// findViewById(R.id.recycler) there finds the list.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int index) {
		// Nothing: this screen has no player, a row only offers its long-press menu.
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// A row without a valid item gets no menu entry, so onContextItemSelected only sees
		// indices that pointed at an item when the menu was built.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id carries the row index for onContextItemSelected.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group 6 marks the entry added in onCreateItemContextMenu; other groups go to the
		// platform.
		if (item.getGroupId() == 6 && playlist != null) {
			// onPrepareDialog(3) starts the fetch for pendingItem.
			pendingItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 shows the collected track info. Dialog 3 is the progress dialog shown while that
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog can fill it. The dialog is built once and reused
			// while the platform keeps it cached.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both ways of closing clear the flag, and each new result sets it
							// again before showDialog(2).
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			// Indeterminate, because the lookup tasks report no progress.
			ProgressDialog statusDialog = new ProgressDialog(this);
			statusDialog.setMessage(getString(R.string.getting_track_info));
			statusDialog.setIndeterminate(true);
			statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Removing dialog 3 drops its cached instance, so the next showDialog(3)
					// builds it again.
					if (trackInfoTask != null) {
						// Reached only while a task is running. Once a callback has cleared
						// trackInfoTask, cancelling does nothing further here.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return statusDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * This runs on every showDialog. For dialog 3 it is where the fetch starts, so each showing
	 * starts one task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only after a result path has set the flag and the fields.
			if (showingTrackInfo && trackInfoView != null) {
				((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				// Each section is hidden when its value is null or empty, so a stream result shows
				// its status but no artist, album or year.
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// Only the description section decides whether the scroll position is restored.
				if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					// Posted so it runs after the dialog has laid out the new text.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else if (id == 3) {
			// Read once into a local, so every branch and callback works with the same item.
			final AudioItem item = pendingItem;
			if (item == null) {
				// Nothing to fetch. Posted, so dialog 3 is removed after this showDialog call.
				handler.post(new Audio548733_TrackInfoErrorTask(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose status page was bad opens with the title and description only.
				if (isNewHtml(item.uri)) {
					// Stored before execute, so cancelling dialog 3 can reach the task.
					RemoteInfoTask task = new RemoteInfoTask(new Audio548733_StreamInfoCallback(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					// The empty() instance sends fillTrackInfo down its title-only branch.
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				// A file's own tags: an asset is read from the playlist's folder, any other file
				// by download.
				Audio548733_TrackInfoListener callback = new Audio548733_TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						// playlist cannot be null here, because pendingItem is only non-null when
						// onContextItemSelected found a playlist.
						String folder = playlist.folder;
						// Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or
						// empty folder opens the uri as it is.
						task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
					} catch (IOException e) {
						// A missing asset, or one stored compressed
						e.printStackTrace();
						// The task never started, so its state is cleared here. The title-only
						// result is posted and closes dialog 3 after this prepare returns.
						trackInfoTask = null;
						pendingItem = null;
						handler.post(new Audio548733_TitleOnlyInfoTask(this, item));
					}
				} else {
					DownloadInfoTask task = new DownloadInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/** Shows a dialog section's heading, divider and text, or hides all three for an empty value. */
	private boolean showSection(int heading, int line, int text, String value) {
		// Null and "" both count as empty.
		boolean shown = value != null && value.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(text);
		// The text is set even when the view is hidden, so a hidden view never keeps an earlier
		// track's value.
		textView.setText(value);
		textView.setVisibility(visibility);
		return shown;
	}

	/**
	 * True only for a uri that differs from lastHtml, which Audio548733_StreamInfoCallback writes
	 * when a status page fails.
	 */
	private boolean isNewHtml(String uri) {
		// A null URI never triggers a remote fetch.
		return uri != null && !uri.equals(lastHtml);
	}

	// Copy the track info fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcast;
		// Only the very instance returned by empty() takes the plain branch.
		if (info != null && info != TrackMetadata.empty()) {
			// The platform line separator joins the title parts and every line of the status text.
			String newline = System.getProperty("line.separator");
			// A non-empty now-playing text follows a blank line.
			trackInfoTitle = info.getStreamTitle().length() > 0 ?
					item.title + newline + newline + info.getStreamTitle() :
					item.title;
			// Example: status 0 gives the offline line and any other value the online line. Four
			// more lines follow with the listener counts, peak, maximum and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// A stream has no tags, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * This may be called from a task callback, so the task state is cleared here and the dialog
	 * work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Cleared at once, not in the posted runnable, so dialog 3's cancel handler no longer
		// finds a task that has already answered.
		trackInfoTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
				// dialog 2 only while it is true.
				removeDialog(3);
				fillTrackInfo(item, info);
				// Reset so that the new dialog starts at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}
}
