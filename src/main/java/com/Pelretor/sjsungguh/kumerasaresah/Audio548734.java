/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by handing the playlist to a bound AudioService and sending it action intents,
 * while a bound AudioCacheService keeps per-track download state. A playlist built from resource
 * arrays is made synchronously in onCreate; an expandable one comes from
 * Audio548734_PlaylistManager, whose local broadcasts replace the playlist field and pass it to
 * the service when the service held the old one. Service bindings and local receivers are set up
 * mainly in onStart and released in onStop, and the transport controls follow the service's
 * broadcasts only while it holds this activity's playlist. Context-menu actions set a track as a
 * system sound after settings and storage permission checks, share a description, fetch track info
 * into a managed dialog, or drive the download cache; shuffle and repeat modes persist in shared
 * preferences.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the playlist rows; refreshPlaylistView passes this instance to the PlaylistAdapter
 * constructor for all three roles.
 */
public class Audio548734 extends AndromoActivity implements
	// Event handler
	View.OnClickListener,
	// RecyclerView adapter
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Saved instance state keys
	final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * onSaveInstanceState writes pendingItem under this key only while an info fetch is pending,
	 * and onCreate treats its presence as a sign that info was being shown.
	 */
	final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Written only when the info dialog is showing and its scroll view is found; onCreate reads it
	 * with a default of 0, so the dialog opens at the top otherwise.
	 */
	final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Carries progressWhenReady across recreation so a spinner that was asked for before the menu
	 * existed still starts once onCreateOptionsMenu finds the refresh item.
	 */
	final static String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String STATE_STATUS_TEXT = "StatusText";
	
	// Status item strings
	private String statusText;
	
	// Theme
	private int swatchColor;
	/**
	 * Both colors start at the same literal and are replaced by applyColorTheme, which onCreate
	 * calls and onToolbarSwatchReady calls again with the toolbar's text color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	// Services
	private AudioService audioService;
	private boolean serviceBound = false; // flag indicates that we are now connected to the service
	private boolean bindRequested = false; // flag indicates that we have made the bind request and are waiting for response
	/**
	 * Set in cacheConnection.onServiceConnected and cleared by onStop or a disconnect; onStart
	 * binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives and again after a disconnect; the download and
	 * delete menu actions send intents to the service instead while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi cacheBinding;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each of these flags gates both adding a context-menu entry and acting on it in
	 * onContextItemSelected; shareActionEnabled instead decides whether the toolbar share item is
	 * shown or removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Broadcasts
	private PlaylistManagerReceiver playlistReceiver;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager; // used only for our (local) broadcasts
	
	/**
	 * -1 means no fallback text has been chosen; the share actions turn this id into a made-up
	 * title through DefaultTextProvider when a track offers no text.
	 */
	int defaultTextId = -1;
	/**
	 * These two hold the context-menu group (1 to 3) and row while a permission round trip is in
	 * progress; -1 in either means nothing is pending, and onActivityResult resumes only when both
	 * are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources need manager-driven loading; it decides whether onStop saves
	 * the playlist and onRestart reloads or re-expands it, and it survives recreation through
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once a playlist and a service both exist; onCreate clears it and
	 * the auto-play paths clear it after use.
	 */
	private boolean autoPlayOnConnect;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1; the first of
	 * refreshPlaylistView or onServiceConnected to see both a playlist and a service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Playlist
	private Playlist playlist;

	// Handler for progress updating and UI blinking
	private final Handler handler = new Handler();
	/**
	 * Toggled on each blinker tick; the runnable applies the current value and then flips it, so
	 * successive ticks alternate the time view between INVISIBLE and VISIBLE.
	 */
	private boolean blinkVisible = false;
	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The tick does nothing until setCurrentTime has looked up the time view; stopBlink
			// stops the timer and forces VISIBLE so a stopped blink never leaves the time hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Layout elements
	private SeekBar seekBar;
	/**
	 * These views are found lazily by setCurrentTime, setTotalTime and setTrackTitle; onStop nulls
	 * trackTitleView and seekBar so later calls look them up again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * updatePlayPauseButtons keeps exactly one of these two visible when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * onCreate calls setHasFixedSize on the result of findViewById without a check, so the layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Cache sync async task
	private CacheSyncTask cacheTask;
	
	// Toast
	private Toast toast = null;
	
	// Refresh
	private boolean needRefreshAction;
	/**
	 * Null unless the options menu was built while needRefreshAction was set; while it is null the
	 * spinner methods record the request in progressWhenReady instead.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady; // True to start progress animation ASAP when the refresh action becomes available
	private boolean retainingInstance; // Set to true while the activity is retained during config changes
	
	// Information dialog
	String trackInfoTitle;
	/**
	 * Text for dialog 2: fillTrackInfo sets these, onSaveInstanceState and onCreate carry them
	 * across recreation, and onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be up; its OK button and its cancel clear it, and onCreate
	 * uses it to pick a zero maximum age for the playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info dialog 3 is fetching; showTrackInfo and the failure paths clear it, and it
	 * is saved as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy both cancel it and drop the
	 * reference.
	 */
	InfoTask trackInfoTask;
	/**
	 * Volatile, so a write made on another thread is seen here; hasNewBadHtml compares it with an
	 * item's URI to decide whether a remote lookup runs again.
	 */
	volatile String lastBadHtml;

	/**
	 * Rotation of the default display read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548734_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity names come from a string-array resource rather than from code.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle save) {
		// Order matters in this method: the local broadcast manager must exist before onStart
		// registers receivers, the recycler and its layout manager must exist before
		// refreshPlaylistView runs, and saved state is read before the playlist branch because
		// showingTrackInfo changes the load's maximum age.
		super.onCreate(save);
		
		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Action bar
		setToolbarTitle(R.string.Audio548734_activity_title);

		// Music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps whatever id the music_controls layout gives it
		// instead of taking one from the stub; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// UI element references
		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1 in each new instance, so this lookup runs on every creation,
		// including recreation after rotation.
		if (defaultTextId == -1) {
			// Set up seed for fallback name
			defaultTextId = DefaultTextProvider.getDefaultTextId(this);
		}
		// Local flag that also turns true when a fetch was pending, unlike showingTrackInfo;
		// either one switches the playlist load's maximum age from one day to 0.
		boolean showingInfo = false;
		if (save != null) {
			// Initialize from saved state
			showingInfo = save.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			// Read under the same literal key that onSaveInstanceState writes; the two must change
			// together.
			lastBadHtml = save.getString("LastBad7Html");
			// A non-null item means an info fetch was running; onPrepareDialog for dialog 3 reads
			// it and starts the fetch again when that dialog is prepared.
			pendingItem = save.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = save.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = save.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = save.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = save.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = save.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = save.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = save.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = save.getString(STATE_STATUS_TEXT);
			// Restores the last title text; setTrackTitle also stores it back into statusText and
			// finds the title view if it exists yet.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = save.getBoolean(STATE_PROGRESS_WHEN_READY);
			needRefreshAction = save.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = save.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		
		// Check intent parameters if any
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Set up the playlist
		autoPlayOnConnect = false;
		// While the manager is already loading or expanding, no new load is started here; the
		// broadcast the manager sends later fills the playlist through PlaylistManagerReceiver.
		if (!Audio548734_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio548734_track_types,
					R.array.Audio548734_track_files);
			// When isExpandable is true, the playlist comes from Audio548734_PlaylistManager
			// and the menu gets a refresh action. Otherwise the playlist is built here,
			// synchronously, from the resource arrays.
			if (playlistExpandable) {
				// Get the tracks from the playlist manager
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, one day, passed as the MAX_AGE_MILLISECS extra
				// of the load intent; with info showing 0 is sent instead.
				startPlaylistLoad((showingTrackInfo || showingInfo ? 0 : (long)(24*60*60*1000)));
			} else {
				// Expand tracks from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path and resource arrays are used by expandPlaylist, so both routes
				// describe one playlist.
				expander.path = "Audio548734/playlist_991218_417767_548734";
				expander = expander.fromResources(this,
						R.array.Audio548734_track_files,
						R.array.Audio548734_track_titles,
						R.array.Audio548734_track_descriptions,
						R.array.Audio548734_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				// On a new instance audioService is still null here, so the auto-play check inside
				// refreshPlaylistView does nothing yet; onServiceConnected handles it after
				// binding.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The playlist is being loaded or expanded
			if (save == null) {
				// Only a fresh start recomputes expandability; after recreation the saved flags
				// are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio548734_track_types,
						R.array.Audio548734_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu is not built yet, refreshItem is null and this only sets
			// progressWhenReady; onCreateOptionsMenu starts the spinner later.
			if (Audio548734_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad layout
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        
        // Determine current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, which leaves displayRotation at -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
        }

        // Apply color theme
        applyColorTheme(-1);
    }

	// Customize options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Called after onCreate and again after invalidation; the share and refresh items are
		// removed or adjusted each time, depending on flags already set.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share as an action
	    if (shareActionEnabled) {
            // The share item is shown as an always-visible action with the share icon when
            // shareActionEnabled is set, and removed otherwise.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Change action type
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null) {
				    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            // Change icon
			        item.setIcon(R.drawable.ic_share_black_24dp);
	        	}
            }
	    } else {
            menu.removeItem(R.id.share);
        }
        // Add refresh to menu if it is needed
        if (needRefreshAction) {
            // Keeping the item lets the spinner methods expand and collapse its action view; a
            // spinner requested earlier through progressWhenReady starts now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
        } else {
            refreshItem = null;
	        menu.removeItem(R.id.refresh);
        }
    
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	// Handle option menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean result = true;
		// doSuper decides whether the base class also handles the item: the shuffle items always
		// pass on, the repeat items only when there is no playlist, and the other actions handled
		// here stop it.
		boolean doSuper = false;
	    switch (item.getItemId()) {
		case R.id.refresh:
			// Run playlist expander service and start progress spinner
			savePlaybackState();
			// savePlaybackState first stores the list position and current track, because
			// expanding replaces the playlist the manager holds.
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			// A null message means no toast; the toolbar path changes the mode silently, unlike
			// the indicator button.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			doSuper = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			doSuper = true;
			break;
		case R.id.repeat_mode_off:
			// With no playlist the repeat mode is not changed here and the base class gets the
			// item instead.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				doSuper = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				doSuper = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				doSuper = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop playing
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				// The stop action and class come from the bound service, so this only works once
				// the player connection has delivered audioService.
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share: {
				final String noTrack = getString(R.string.no_track);
				// The message is built from the service when it has a prepared track, otherwise
				// from the playlist's current item; an empty result falls through to a generated
				// title.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// A title equal to the no_track string is ignored, so "No track" is never
					// shared as if it were a track.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(noTrack)) {
						// We have a track title other than "No track"
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						// Add URI to message
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					// No audio service, check for information from a playlist
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// describeItem already wraps its result in listening_to, so this branch
						// needs no further wrapping.
						message = describeItem(playlist.getCurrentItem());
					}
				}
				// A message that is still empty here gets a generated title from defaultTextId.
				if (message.length() == 0) {
					// There is no information about the current track; make something up 
					message = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
				}
				// Send message
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			break;
		default:
			doSuper = true;
			break;
		}

		// Items handled here report true without consulting the base class.
		if (!doSuper) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Set the menu item state prior to showing the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check for the "Shuffle" option
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Check marks follow the saved preferences rather than the playlist fields, so they match
		// what the indicator buttons show.
		if (shuffleItem != null) {
			// Check current setting
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem mode = submenu.findItem((getSavedShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		// Check for the "Repeat" option
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			// Check current setting
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
				// OFF is the default selection, so an unexpected mode checks the "off" item.
				int selection = R.id.repeat_mode_off;
				switch (currentRepeat) {
				case ALL_TRACKS:
					selection = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selection = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem mode = submenu.findItem(selection);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		// Continue on
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 is the track-info alert built around trackInfoView, 3 is an
		// indeterminate progress dialog shown while info is fetched; showDialog creates each once
		// and onPrepareDialog refreshes it on every show.
		Dialog result;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
			break;
		case 3:
			ProgressDialog statusDialog = new ProgressDialog(this);
			statusDialog.setMessage(getString(R.string.getting_track_info));
			statusDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and calls removeDialog(3), so the
			// next showDialog(3) builds a fresh dialog; with no task running the cancel does
			// nothing further.
			statusDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
					);
			result = statusDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled only while showingTrackInfo is set and the view exists, so a stale
		// dialog keeps its last text otherwise.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Prepare data for dialog
			if (showingTrackInfo && trackInfoView != null) {
				// Update the dialog with the track information
				TextView itemTitle = trackInfoView.findViewById(R.id.title_text);
				// A null or empty title shows the track_has_no_title string instead of a blank
				// line.
				if (itemTitle != null) {
					itemTitle.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View sectionHeading;
				View sectionDivider;
				TextView itemDetail;

				// Artist
				sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
				// Each section below follows one rule: heading, divider and text become visible
				// together when the field is non-empty, and are all GONE otherwise.
				sectionDivider = trackInfoView.findViewById(R.id.artist_line);
				itemDetail = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
					if (itemDetail != null) {
						itemDetail.setText(trackInfoArtist);
						itemDetail.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the Artist entry
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
					if (itemDetail != null) {
						itemDetail.setVisibility(View.GONE);
					}
				}

				// Album
				sectionHeading = trackInfoView.findViewById(R.id.album_heading);
				sectionDivider = trackInfoView.findViewById(R.id.album_line);
				itemDetail = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
					if (itemDetail != null) {
						itemDetail.setText(trackInfoAlbum);
						itemDetail.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the Album entry
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
					if (itemDetail != null) {
						itemDetail.setVisibility(View.GONE);
					}
				}

				// Year
				sectionHeading = trackInfoView.findViewById(R.id.year_heading);
				sectionDivider = trackInfoView.findViewById(R.id.year_line);
				itemDetail = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
					if (itemDetail != null) {
						itemDetail.setText(trackInfoYear);
						itemDetail.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the Year entry
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
					if (itemDetail != null) {
						itemDetail.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				itemDetail = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
					if (itemDetail != null) {
						itemDetail.setText(trackInfoShoutcast);
						itemDetail.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the shoutcast entry
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
					if (itemDetail != null) {
						itemDetail.setVisibility(View.GONE);
					}
				}

				// Description
				sectionHeading = trackInfoView.findViewById(R.id.description_heading);
				sectionDivider = trackInfoView.findViewById(R.id.description_line);
				itemDetail = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
					if (itemDetail != null) {
						itemDetail.setText(trackInfoDescription);
						itemDetail.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// trackInfoScrollY comes from saved state or is reset to 0 by
						// showTrackInfo.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide the description entry
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
					if (itemDetail != null) {
						itemDetail.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Dialog 3 is the trigger for fetching info: the fetch starts here, on each show,
			// using pendingItem set by the context menu or restored in onCreate.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				AudioStream stream = item.type;
				// hasNewBadHtml is true when the URI is non-null and differs from lastBadHtml; for
				// example with lastBadHtml null and any URI the remote lookup runs, while a URI
				// equal to lastBadHtml skips it and shows empty metadata at once.
				if (stream.isLiveStream()) {
					// Check bad HTML to see if we need to execute the task again
					if (hasNewBadHtml(item.uri)) {
						// Get track info from the remote host
						pendingItem = item;
						// A failed lookup still opens the info dialog, with empty metadata, and a bad
						// status page is remembered in lastBadHtml.
						Audio548734_StreamInfoCallback listener = new Audio548734_StreamInfoCallback(this, item);
						// trackInfoTask is stored before execute so the progress dialog's cancel
						// and onDestroy can stop it.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Get track info from the file metadata
					pendingItem = item;
					// The file's tags go into the info dialog with the item's title and description.
					Audio548734_TrackInfoListener listener = new Audio548734_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Asset paths are relative to the playlist folder when there is one;
							// folder "music" with uri "a.mp3" opens "music/a.mp3".
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which lands in the catch below.
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// openFd failed. The pending fetch is dropped and the info dialog
							// opens with the item's title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio548734_TitleOnlyInfoTask(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read from their URI
						// by a download task.
						DownloadInfoTask task = new DownloadInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// There is nothing to fetch. The removal is posted so it runs after this
				// showDialog call has finished, and the failure is told in a toast.
				if (handler != null) {
					handler.post(new Audio548734_TrackInfoErrorTask(this));
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen; the pending action resumes only if permission is now granted, otherwise the
		// pending pair is cleared.
		if (requestCode == 50) {
			// Result from WRITE_SETTINGS Intent
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// This call may still stop to ask for storage permission before the sound is
					// set.
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands the playlist to the service, resets startPosition, and asks it to play the
			// playlist's current index (0 without a playlist) as player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves the track itself; otherwise only
				// the local cursor moves and the rows are redrawn to show the new current item.
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// MANUAL is passed as the reason so the playlist can tell a user step from an
					// automatic advance.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved preference rather than the playlist field, matching
				// the icon the user sees.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				switch (getSavedRepeatMode()) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids carry the row position, which
		// onContextItemSelected reads back; an invalid position leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// With no item at the row the header falls back to a generic title and the
				// track-info entry is left out.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; hasTelephony reports true when no
			// TelephonyManager is available.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download cache's entries, each for the items onContextItemSelected serves.
			boolean downloadable = item != null && item.isDownloadable() && !item.type.isLiveStream();
			if (downloadable) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				// Cancelling needs the bound cache service, so the entry only appears once
				// cacheConnection has delivered it.
				if (cacheService != null) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// The pause and stop entries appear only for the row the service is currently playing
			// from this playlist.
			boolean current = isPlayingOurPlaylist() && playlist.isCurrentIndex(position);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current row, or for any row while the cache service is
			// bound, provided the audio service exists.
			if (audioService != null && (current || cacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}
			if (downloadable) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int rowIndex = item.getItemId();
		// An item id of -1 carries no row, so such items go straight to the base class.
		if (rowIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings permission the request is parked in
					// pendingRequestCode and pendingTrackIndex and resumed from onActivityResult.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, rowIndex);
					} else {
						requestSettingsPermission(1, rowIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, rowIndex);
					} else {
						requestSettingsPermission(2, rowIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, rowIndex);
					} else {
						requestSettingsPermission(3, rowIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(rowIndex);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							// An empty description means the item has neither title nor URI, so a
							// generated title is shared instead.
							if (message.length() == 0) {
								// There is no information about the current track; make something up 
								message = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
							}
							// Send message
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio548734.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio548734.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) {
						boolean isLive = audioItem.type.isLiveStream();
						// Get track info
						pendingItem = audioItem;
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// dialog 3 reads it to start the fetch.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Download-and-play builds a PLAY intent for this row and wraps it
								// in a PendingIntent under a fresh IdGenerator request code, so
								// separate requests are not merged into one PendingIntent by the
								// platform.
								final int id = IdGenerator.next();
								String title = audioItem.title;
								Intent playIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", rowIndex);
								playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX", Audio548734_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);
								}
								// A second PendingIntent carries the manager's load intent for the
								// saved playlist file and rides along as an extra of the PLAY
								// intent.
								Intent playlistIntent = Audio548734_PlaylistManager.createLoadIntent(this, "Audio548734_playlist.json");
								playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
								// The PLAY PendingIntent goes to the cache service, directly when
								// bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent
								// otherwise.
								PendingIntent completion = PendingIntent.getService(this, id, playIntent, 0);
								if (completion != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, completion);
									} else {
										// The application context is used so the started service
										// is not tied to this activity instance.
										Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
										intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", completion);
										this.startService(intent);
									}
									getEventKey();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio548734.this,
											R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Plain download: same checks as above but with AUTOPLAY false and
								// no PendingIntent.
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
								} else {
									Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancel needs the bound service; there is no intent fallback as for download and
				// delete.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				// Note there are two cases 14 and 15 that do the same thing
			case 15:
				// Both play groups end here; playTrack moves the cursor and starts the service.
				playTrack(rowIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Cases 16 and 17 act only when the service holds this playlist and the row is
				// its current track. They pause or stop whatever the service is playing; no intent
				// names the row.
				if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(rowIndex)
						) {
					// startPosition and autoResume are reset on the service object before the
					// pause intent is sent.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(rowIndex)
						) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
					startService(intent);
				}
				break;
			// Case 18 rewinds. The service seeks to 0 only if it holds this playlist and the row
			// is its current track. The cached progress is zeroed whenever the cache service is
			// bound.
			case 18:
				boolean stopped = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(rowIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// The service seeks in place; the track keeps its current playing or
						// paused state.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setValue(playlist.getUri(rowIndex), 0);
						}
						stopped = true;
					} else {
						// For a row that is not current only the cache's stored value is reset,
						// which needs the bound cache service.
						if (cacheService != null) {
							cacheService.setValue(playlist.getUri(rowIndex), 0);
							stopped = true;
						}
					}
					// Rows are redrawn only if one of the branches above changed something.
					if (stopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// Delete goes through the bound service when present and through a
							// DELETE intent otherwise.
							cacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every known group reports the item as handled, even when a branch had nothing to act
			// on.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored before they reach
		// playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad slot is reloaded after the base class handles the delayed ad.
		super.onDelayedAdLoad();
		// Set up ad layout
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before binding so a second onStart before the callback cannot bind
		// twice; onStop clears both flags.
		if (!serviceBound && !bindRequested) {
			// Attempt to bind to music service
			bindRequested = true;
			Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then fills
			// audioService.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is independent of the player binding and gated only by cacheBound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers go through the local broadcast manager; a null field means not registered, and
		// onStop nulls each after unregistering so the next onStart registers again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the player service has not connected yet, audioService is null on a new instance and
		// this shows the idle state; onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and current track are saved on every pause, so refreshPlaylistView can
		// scroll back to them later.
		savePlaybackState();
		// indicate we are not retaining
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Attempt to save the playlist
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding.
			if (!Audio548734_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancel current tasks
		if (cacheTask != null) {
			// The sync task is cancelled so it stops touching the cache while the activity is
			// stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Need to disconnect from audio service
        if (serviceBound || bindRequested) {
            // A pending request, or a binding whose service went away, is released too.
            unbindService(playerConnection);
            serviceBound = false;
			bindRequested = false;
        }
		// The cache service is unbound but the cacheService field is left as is.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Need to unregister the receivers to avoid memory leak
		if (audioReceiver != null) {
			// Receivers are unregistered before their fields are nulled, which is what onStart
			// checks to register them again.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Forget UI element references
		trackTitleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so a spinner request does not carry into the next menu.
		stopRefreshSpinner();
	}

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here keeps its callback from showing dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
		// Don't announce completion
		pendingItem = null;
		// Discard service
		audioService = null;
        super.onDestroy();
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The reachability answer comes from the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * This builds "title (album, artist, year)" with absent parts left out, adds the URI when
	 * hasShareableUrl is true, and wraps a non-empty result in listening_to. For example, title
	 * "Song" with only artist "B" gives "Song (B)". With no title, the URI stands alone.
	 */
	private String describeItem(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
				String detail = "";
				// Parts are joined with ", " inside parentheses in the order album, artist, year;
				// album "A" with year "Y" and no artist gives "(A, Y)".
				if (haveAlbum || haveArtist || haveYear) {
					detail = "(";
					if (haveAlbum) {
						detail += audioItem.album;
						if (haveArtist) {
							detail += ", ";
							detail += audioItem.artist;
						}
						if (haveYear) {
							detail += ", ";
							detail += audioItem.year;
						}
					} else if (haveArtist) {
						detail += audioItem.artist;
						if (haveYear) {
							detail += ", ";
							detail += audioItem.year;
						}
					} else if (haveYear) {
						detail += audioItem.year;
					}
					detail += ")";
				}
				if (detail.length() > 0) {
					title += " " + detail;
				}
				// Append the URI to the track title
				if (audioItem.hasShareableUrl()) {
					// The title is non-empty in this branch, so a space always separates it from
					// the URI.
					message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					message = title;
				}
			} else {
				// Use the URI as some kind of a title
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		// An empty result stays empty so callers can substitute a generated title.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4: ringtone, notification and alarm.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				startSetRingtoneService(pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				startSetRingtoneService(pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				startSetRingtoneService(pendingTrackIndex, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Services

	// Broadcast receiver for audio service and UI state coordination
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Registration and unregistration are done in the activity's
        // onStart() and onStop() methods respectively

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread through the local broadcast manager; registered in onStart
            // and unregistered in onStop.
            String action = intent.getAction();
			// Broadcasts are ignored while the service holds a different playlist or none, so
			// these controls show only this playlist's playback.
			if (!isPlayingOurPlaylist()) {
				return;
			}
            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
				// Indicates the player is preparing, playing, paused or stopped
                String stateStr = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
                int playerType = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for null or any other string.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                case Preparing:
					// Display the current track prior to starting playback
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The pause button appears as soon as preparing starts, before audio is heard.
					updatePlayPauseButtons(true);
					stopBlink();
					// Reset elapsed time
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// Make sure position is zeroed out
					if (seekBar == null) {
						// The seek bar reference may have been cleared by onStop, so it is looked
						// up again before zeroing.
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					// Set buttons
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is cleared only when it is not already the no_track text, so "No
					// track" stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
                    break;
				case Playing:
					// refreshPlayerUi sets the seek bar range and restarts progressUpdater for the
					// new playback.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
                case Paused:
					// Paused starts blinking the current time; each other state stops it.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
                }
				// Rows are redrawn on every state change so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar reference is null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped a real title is
				// blanked, unless the current title is no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Clear the title when stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
				// Errors replace the track title rather than opening a dialog.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
        }

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		@Override
        public void onReceive(Context context, Intent intent) {
        }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
            // starts an expansion, and ERROR stops the spinner only for expansion failures.
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service was using the same playlist as this activity
				boolean sharedPlaylist = false;
				// sharedPlaylist must be decided before the playlist field is replaced below,
				// because isSamePlaylist compares the service's playlist with the one this activity
				// held until now.
				if (audioService != null) {
					// A service with no playlist also counts as shared, so it receives the new
					// playlist too.
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)) {
						sharedPlaylist = true;
					}
				}

				// Saved modes are reapplied because the loaded playlist carries whatever modes it
				// was stored with.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager keeps the loaded playlist in a static slot; a null slot leaves the
				// current playlist untouched.
				Playlist refreshedPlaylist = Audio548734_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Restore playback state and current track of the playlist
					syncServicePlaylist(playlist);
					// refreshPlaylistView also scrolls to the saved list position and may start
					// auto-play now that a playlist exists.
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is saved back, with the reapplied modes and synced
					// index.
					savePlaylist();
					// sharedPlaylist was decided before the playlist field changed, so it still
					// reflects the old playlist.
					if (sharedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// A paused service on this playlist restarts the blinker that the Paused
					// broadcast would have started.
					if (audioService != null && isPlayingOurPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service was using the same playlist as this activity
				boolean sharedPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)) {
						sharedPlaylist = true;
					}
				}

				// The playlist has been expanded by the manager, so update the activity
				// variables to track it
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Same steps as LOADED but without savePlaylist; expandPlaylist already asked the
				// manager to save after expanding.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist refreshedPlaylist = Audio548734_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Restore playback state and current track of the playlist
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (sharedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws
				// otherwise.
				String statusString = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					default:
						break;
					// Only expansion errors change the UI; saving and loading errors are ignored
					// here.
					case ERROR_EXPANDING:
						// Stop the refresh spinner
						stopRefreshSpinner();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Cache sync async task

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; cacheConnection.onServiceConnected sets it to the activity
		 * that started the task.
		 */
		Audio548734 activity;


		@Override
		protected final Object doInBackground(Object[] any) {
			Boolean changed = new Boolean(false);
			if (activity.playlist != null && activity.cacheService != null) {
				// Both preferences are read once per run, before the loop.
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist, currentTrack is AudioItem.empty()
					// rather than the service's item.
					boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isOurPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						// Cancellation is checked per item so onStop's cancel ends the loop at the
						// next track.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								// Get actual cache state
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A saved item keeps the flag only while caching is enabled and
								// its file exists; a saved item whose file was deleted is
								// unflagged and reported as a change.
								boolean manualCached = cacheItem.saved;
								if (manualCached) {
									// Clear the saved flag if the cached file is gone
									boolean cached = (keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(uri)).exists());
									if (!cached) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A download is finished
									boolean cached = (keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(uri)).exists());
									// A finished download becomes saved when its file exists and
									// falls back to NONE otherwise; either way the rows need
									// redrawing.
									if (cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when auto-download is on and
								// the item is a downloadable non-live track.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Start downloading the file
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Check against the current track and set to stopped if necessary
									if (!isOurPlaylist || !isCurrentTrack) {
										// A PLAYING or STREAMING mark on anything but the
										// service's current track of this playlist is reset to
										// STOPPED.
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (isOurPlaylist) {
								// Make sure the current track is marked with the player state
								if (isCurrentTrack) {
									// The current track is marked STREAMING or PLAYING while the
									// service plays, PAUSED while paused, and left alone
									// otherwise.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// There is no audio service
					int count = activity.playlist.size();
					// Without an audio service only file-backed states are reconciled; no playing
					// states are touched.
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								// Get actual cache state
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								boolean manualCached = cacheItem.saved;
								if (manualCached) {
									// Clear the saved flag if the cached file is gone
									boolean cached = (keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(uri)).exists());
									if (!cached) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A download is finished
									boolean cached = (keepCached &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(uri)).exists());
									if (cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService utilCacheService = activity.cacheService;
				}
			}
			// Reports whether any cache state changed, so onPostExecute can skip a needless
			// redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws rows only when the task was not cancelled and
			// something changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				// Refresh UI
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	////
	// Helpers
	////

	private static String getEventKey() {
		// "Audio".toLowerCase() gives "audio", so the key is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void stopBlink() {
		// The time view is forced visible because the blinker may have stopped during its
		// invisible phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a grant the user gives in system settings;
		// earlier releases have no such check.
		if (Build.VERSION.SDK_INT >= 23) {
			return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}

	private boolean hasNewBadHtml(String uri) {
		// A null URI never counts as new, so such a live item skips the remote lookup.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Copy the track info fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcast;
		// Metadata is used only when it is non-null and not the object empty() returns; otherwise
		// the dialog shows only the item's title and description.
		if (info != null && info != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// A stream title is added below the item title after a blank line: title "Radio" with
			// stream title "Song" gives "Radio", a blank line, then "Song".
			trackInfoTitle = info.getStreamTitle().length() > 0 ?
					item.title + newline + newline + info.getStreamTitle() :
					item.title;
			// The statistics block reports online when status is non-zero, then listener counts
			// and bitrate, one value per line.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callable from the info listeners; clearing the task and pending item first means later
	 * cancels and saves see no fetch in flight.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so it runs after the caller
			// returns: drop the progress dialog, fill the fields, reset the scroll and show dialog
			// 2.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// Carry the current track and playback state over from the service playlist
	private void syncServicePlaylist(Playlist refreshedPlaylist) {
		if (audioService != null && refreshedPlaylist != null) {
			// Get the playlist owned by the service
			Playlist servicePlaylist = audioService.getPlaylist();
			// Without a service playlist only the hand-over below happens, with no index sync.
			if (servicePlaylist != null) {
				// prepareComparison is called before the isSame and isSamePlaylist checks that
				// follow.
				Playlist.prepareComparison();
				if (!servicePlaylist.isSame(playlist)) {
					// A service playlist that is neither the activity's nor a match for the
					// refreshed one makes this return without handing the refreshed playlist to
					// the service.
					if (!servicePlaylist.isSamePlaylist(refreshedPlaylist)) {
						return;
					}
					// The service playlist's own index is kept if it still points at the playing
					// item; otherwise the playing item is looked up in the refreshed list by item
					// and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem()
							)) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = refreshedPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = refreshedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the refreshed playlist's cursor
					// unchanged.
					if (refreshedPlaylist.isValidIndex(index)) {
						refreshedPlaylist.setCurrentIndex(index);
					}
				}
				// Restore playback state to match the service
				refreshedPlaylist.playbackState = audioService.getState();
			}
			// The refreshed playlist becomes the service's playlist whenever a service exists.
			audioService.setPlaylist(refreshedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the adapter and
	 * its listeners are kept.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio548734);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll the list to a saved position
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			// listIndex is written by savePlaybackState into the same activity-private
			// preferences; 0 when absent.
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check for auto-play
		if (playlist != null && audioService != null) {
			// Auto-play needs both a playlist and a service, so it waits for whichever arrives
			// last.
			if (autoPlayTrack >= 0) {
				// Get the playlist owned by the service
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sharedPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play starts only while the service is stopped, or is paused on another
				// playlist. Either way the request is consumed.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sharedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when the service state blocked playback.
				autoPlayTrack = -1;
				autoPlayOnConnect = false;
			} else if (autoPlayOnConnect) {
				// Get the playlist owned by the service
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sharedPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sharedPlaylist)) {
					playTrack(0);
				}
				autoPlayOnConnect = false;
			}
		}
	}

	// Play a track from the current playlist through the audio service
	private void playTrack(int trackIndex) {
		// The cursor moves before the adapter lookup so the row highlight and the service intent
		// agree on the index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		// Nothing is sent when the adapter has no item at that index or the service is not
		// connected yet.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// A null title view makes refreshPlayerUi rewrite the title from the service's
			// now-playing text.
			trackTitleView = null; // Force a refresh
			// If the binding has dropped, the play intent is also used to bind again; otherwise
			// the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	
	// True if the service is playing this activity's playlist
	private boolean isPlayingOurPlaylist() {
		// Compares by isSamePlaylist, not by reference, so an equal playlist object held by the
		// service also counts.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Connection to the audio player service
	private ServiceConnection playerConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder; a binder of another type would throw here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// A paused service holding this playlist starts the blinker, as the Paused broadcast
			// does.
			if (audioService != null && isPlayingOurPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, receives this activity's
				// playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so pass ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When both hold the same playlist the activity adopts the service's object,
					// so both share one cursor and the adapter shows the service's state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// Auto-play as fallback
				if (autoPlayTrack >= 0) {
					// As in refreshPlaylistView, it plays only while the service is stopped, or is
					// paused on another playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					// Unlike refreshPlaylistView, this branch plays track 0 without checking the
					// service state.
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}

			// Update shuffle and repeat icons
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept; only serviceBound is cleared, which makes onStop skip the
			// unbind.
			serviceBound = false;
		}

	};

	// Connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service gets its file name and loads this playlist's cache before the sync
			// task starts reading it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Audio548734_cache.dat");
			// Brings the rows' cache states in line with the files and the player.
			cacheTask = new CacheSyncTask();
			// The task gets its activity before execute because doInBackground dereferences it at
			// once.
			cacheTask.activity = Audio548734.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Both fields are cleared, so menu actions fall back to intents until the next
			// connection.
			cacheBound = false;
			cacheService = null;
		}

	};

	// Updates the seek bar and current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service reports playing; it stops when
			// playback stops or the seek bar reference is gone.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00"; the seek bar receives -1 and clamps it to its
					// minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Configure player ui elements when connected to the service
	private void refreshPlayerUi() {
		SeekBar.OnSeekBarChangeListener seekChanged;
		// The seek bar is looked up again each time, since onStop clears the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service holds this playlist; otherwise the else
			// branch resets everything to the idle state.
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar range is the track duration, so progress values from the
					// service and from the user share one scale.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set the total time of the track
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Start the position timer if the music service is playing
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop; progressUpdater keeps it going
						// while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Attach listener to player updates
				seekChanged = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek; setProgress calls made by this code report
						// fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								// Seek to the given position in the sound file
								if (isPlayingOurPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				};
				seekBar.setOnSeekBarChangeListener(seekChanged);
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			} else {
				// Disable the SeekBar
				seekBar.setEnabled(false);
				// The idle state also sets the title to no_track and redraws rows, which clears
				// any playing marks.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	//// Playlist

	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager reads the named JSON file, subject to the maximum age; results come back as
		// PlaylistManagerReceiver broadcasts.
		Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.LOAD", null,
				this, Audio548734_PlaylistManager.class);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
				"Audio548734_playlist.json");
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// The application context is used so the expansion is not tied to this activity instance.
		Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio548734_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio548734/playlist_991218_417767_548734";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Use the saved modes
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The manager's current playlist is replaced before the service starts, so the expansion
		// begins from this freshly built, unexpanded playlist.
		Audio548734_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548734_track_files);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548734_track_titles);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548734_track_descriptions);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548734_track_types);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548734_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file used by
		// load and save.
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Started after the request is sent; the EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548734.PlaylistManager.action.SAVE", null,
				this, Audio548734_PlaylistManager.class);
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548734_playlist.json");
		// The manager saves whatever this activity holds, set into its static slot just before the
		// service starts.
		Audio548734_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	//// UI updating

	void stopRefreshSpinner() {
		// Collapsing the refresh item's action view ends the progress display.
		if (refreshItem != null) {
			// Stop progress indicator
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false; // Update this flag in any case
	}

	private void startRefreshSpinner() {
		// Without a menu item yet, the request is parked in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			// Start progress indicator
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// The stored string must name a ShuffleMode constant, since valueOf throws otherwise;
		// setShuffleMode writes mode.name(), so the values round-trip.
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode shuffleMode = (sp != null ?
				Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null);
		// The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
		// returned.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Update the shuffle mode
			int color;
			// SEQUENTIAL uses the inactive tint and SHUFFLE the active tint; SHUFFLE keeps
			// whatever drawable the button already shows.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Switching to SHUFFLE reorders the local playlist at once; switching back only changes
		// the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Perform the shuffle
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when hasSameOrder reports an order
			// different from ours, or when there is no local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				// Shuffle the service playlist unless it has the same contents
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Save settings
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getSavedShuffleMode already sees the
				// new value.
				spe.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Same scheme as getSavedShuffleMode, under "REPEAT_MODE" with OFF as default.
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode repeatMode = (sp != null ?
				Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) :
				null);
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// Update the repeat mode
			int color;
			// OFF and ALL_TRACKS share the plain repeat drawable and ONE_TRACK has its own; OFF
			// gets the inactive tint, both repeating modes the active one.
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary)
						);
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is pushed to the service, the playlist, the icon and the preferences, in that
		// order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Save settings
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setTrackTitle(String msgText) {
		// statusText is kept even when no view exists, so saved state and the stopped-state checks
		// still see the current title.
		statusText = msgText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msgText);
		}
	}

	private void setCurrentTime(String msgText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(msgText);
		}
	}

	private void setTotalTime(String msgText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(msgText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; playing
		// another playlist leaves the play button shown.
		boolean showPause = (isPlaying && isPlayingOurPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven playlists are refreshed when the activity comes back into view.
		if (playlistExpandable) {
			// Restore banner ads
			AdHelper.onActivityRestart();
			// Check playlist status
			PlaylistStatus status = Audio548734_PlaylistManager.readStatus(this);
			// EXPANDED repeats the expansion, while SAVED reloads the file with the one-day
			// maximum age; other statuses leave the playlist alone.
			if (status == PlaylistStatus.EXPANDED) {
				// Refresh expanded playlist
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24*60*60*1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate we will retain instance
		retainingInstance = true;
		// retainingInstance stays true only until the next onPause.
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// Wi-Fi-only devices report PHONE_TYPE_NONE, which hides the ringtone entry.
			return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		// Without a TelephonyManager the device is treated as having telephony.
		return true;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Persist the current list position
			int currentItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is stored as 0, so the list scrolls to the top next time.
			if (currentItemIndex == RecyclerView.NO_POSITION) {
				currentItemIndex = 0;
			}
			// These values use the activity-private preferences of getPreferences, separate from
			// the named file getPrefs uses for shuffle and repeat.
			SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putInt("listIndex", currentItemIndex);
					if (playlist != null) {
						// Stores the playback state by enum name and the current index, which may
						// be -1.
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named file shared by any code in this app that opens the same name.
		return getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		// pendingItem is saved only while a fetch is in flight, which onCreate uses to tell a
		// fetch apart from a shown dialog.
		if (pendingItem != null) {
			save.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		// Written under the literal key that onCreate reads back.
		save.putString("LastBad7Html", lastBadHtml);
		save.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog view so the restored dialog
				// reopens at the same spot.
				trackInfoScrollY = scrollView.getScrollY();
				save.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		save.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		save.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		save.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		save.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		save.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		save.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		save.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
		save.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		save.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		save.putString(STATE_STATUS_TEXT, statusText);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so rapid toggles replace its text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio548734.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void requestSettingsPermission(int requestCode, int rowIndex) {
		// pendingRequestCode holds the context-menu group (1–3) and pendingTrackIndex holds the
		// row; onActivityResult reads them back.
		pendingRequestCode = requestCode;
		// These values stay set while the user is in the settings screen and are cleared if the
		// dialog is declined or cancelled.
		pendingTrackIndex = rowIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The settings screen is opened for this package; its return lands
								// in onActivityResult with request code 50.
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Set the selected file as a sound
	private void setAsSoundWithPermission(int requestCode, int rowIndex) {
		// Recorded first so the rationale dialog and onRequestPermissionsResult can continue the
		// same request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = rowIndex;
	    // Check the storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog comes first and its
			// OK triggers the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio548734.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The context-menu group doubles as the permission request code, which
				// onRequestPermissionsResult maps to a sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage permission granted, groups 1, 2 and 3 map to sound types 1, 2 and 4,
			// then the pending pair is cleared.
			switch (requestCode) {
				case 1:
					startSetRingtoneService(rowIndex, 1);
					break;
				case 2:
					startSetRingtoneService(rowIndex, 2);
					break;
				case 3:
					startSetRingtoneService(rowIndex, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * soundType must be 1, 2 or 4, because getSoundTypeName throws for any other value on the
	 * error paths.
	 */
	private void startSetRingtoneService(int rowIndex, int soundType) {
		// Validate external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Verify that there is a playlist
			if (playlist != null) {
				// Get the selected track
				AudioItem track = null;
				// An invalid row leaves track null, which leads to the could-not-get-item toast.
				if (playlist.isValidIndex(rowIndex)) {
					track = playlist.getItem(rowIndex);
				}
				if (track != null) {
					boolean error = false;
					// Verify that it is not streaming
					if (track.type.isLiveStream()) {
						// Cannot set streams as ringtones
						error = true;
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on any device.
					if (!error && soundType == 1 && !hasTelephony()) {
						// Must have telephony to set the ringtone
						error = true;
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					if (!error) {
						// Set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, whose result broadcasts SetRingtoneReceiver gets.
						intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					// Track is null
					Toast.makeText(Audio548734.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(Audio548734.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not mounted
			Toast.makeText(Audio548734.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		int resourceId;
		// Any value other than 1, 2 or 4 throws IllegalArgumentException.
		switch (soundType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		case 1:
			resourceId = R.string.ringtone;
			break;
		case 2:
			resourceId = R.string.notification_sound;
			break;
		case 4:
			resourceId = R.string.alarm_sound;
			break;
		}
		return getString(resourceId);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener ok,
									  DialogInterface.OnCancelListener cancel) {
		// Both buttons use the same click listener, which tells them apart by its which argument;
		// dismissing the dialog calls the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, ok)
		.setNegativeButton(android.R.string.cancel, ok)
		.setOnCancelListener(cancel)
		.create()
		.show();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch, leaving the transport background unchanged; the text color is
		// applied either way.
		if (swatch != -1) {
			swatchColor = swatch;
			// Set swatch on transport controls
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyColorTheme(int textColor) {
		// -1 asks for the color to come from the toolbar_theme attribute; if that attribute does
		// not resolve, activeColor keeps its previous value.
		if (textColor == -1) {
			// No text color given, use toolbar_theme to determine it
			int toolbarExtras = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarExtras != 0) {
				// Use primary color from the theme
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarExtras));
				textColor = activeColor;
			}
		} else {
			activeColor = textColor;
		}
		// The inactive tint defaults to the active one and is replaced by the theme's secondary
		// text color when the attribute resolves.
		inactiveColor = activeColor;
		int toolbarExtras = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarExtras != 0) {
			// Attempt to resolve the `Inactive' color
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarExtras), activeColor);
		}
		ImageView view;
		// Apply active color to active icons
		view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView viewText = findViewById(R.id.track_title);
		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}
		viewText = findViewById(R.id.time_current);
		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply `Inactive' to the mode indicators
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		viewText = findViewById(R.id.time_total);
		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class, which calls this instead of onCreate doing it.
		setContentView(R.layout.audio_main);
	}

}
