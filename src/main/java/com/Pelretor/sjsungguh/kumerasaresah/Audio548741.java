/*
 * Shows a playlist of audio tracks with player controls (play, pause, previous, next, seek bar,
 * shuffle and repeat), a track-info dialog and a per-track context menu for ringtone, download,
 * share and playback actions. Each onStart binds AudioService and AudioCacheService and registers
 * local receivers for player, ringtone and playlist-manager broadcasts, and each onStop undoes all
 * of it. The playlist is either built directly from resource arrays or, when expandable, requested
 * from Audio548741_PlaylistManager, which loads or expands it and answers by broadcast;
 * PlaylistManagerReceiver then installs it, reconciles it with the service's playlist and attaches
 * it to the RecyclerView. Shuffle and repeat choices are stored in shared preferences and pushed
 * into both the activity's playlist and the service's, and the playback widgets are redrawn from
 * service state on connect and on every state broadcast.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * AudioActivity presents playlist of audio files.
 * <p>
 * Activity which presents a playlist of audio files to user, with
 * player controls and metadata for any external stream.  The files can
 * be stored in app's assets folder, or stored externally.
 */
public class Audio548741 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is not found. It is
     * compared against the no_track string to decide whether a new title may replace it, and it
     * survives recreation through the "StatusText" bundle key.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Until it is set,
     * playback controls fall back to doing nothing or to acting on the local playlist only.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set while bound to the cache service and nulled on disconnect. Download, delete and
     * download-and-play actions call it directly when set; otherwise they send intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * View of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it from the track*
     * fields below, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

	// Tasks
	AudioItem pendingItem;
	/**
	 * pendingItem is the item whose info dialog 3 is gathering, and infoTask is the lookup now
	 * running for it. Both are cleared when a result arrives, when the progress dialog is
	 * cancelled and in onDestroy. pendingItem is also saved in the bundle so the lookup restarts
	 * after recreation.
	 */
	InfoTask infoTask;

    /**
     * Read by hasChangedHtml: a live stream whose URI equals this value skips the remote lookup
     * and shows empty metadata. It is restored from the "LastBad7Html" bundle key and marked
     * volatile so every thread reads the latest value.
     */
    volatile String lastBadHtml;

	/**
	 * Chooses where the playlist comes from: true means the playlist manager loads, expands and
	 * saves it, and false means it is built from resource arrays in onCreate and never saved.
	 */
	private boolean playlistExpandable;
    /**
     * Set false in onCreate. When true and no specific autoPlayTrack is waiting, track 0 is
     * started once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when needRefresh is true; null before the options menu is
     * created and after the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed (startRefreshSpinner with no
     * refreshItem), so onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheBinder;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate resolves it, and the share paths use it to look up
     * default text when no track text is available.
     */
    int defaultTextId = -1;

    /**
     * Request code of pending set-as-ringtone action.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index of pending set-as-ringtone action.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a fast series of messages replaces the shown text instead
     * of queuing stale toasts.
     */
    private Toast toast = null;

    /**
     * Both tints start equal; applyThemeColors replaces them with theme or swatch colours.
     * activeTint marks controls and enabled modes, and inactiveTint marks disabled shuffle and
     * repeat indicators.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * True while this activity is bound to AudioService.
     */
    private boolean serviceBound = false;

    /**
     * True after service binding request has been initiated.
     * Used to prevent duplicate bindings.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches: ringtone, notification, alarm and share gate the matching context-menu
     * entries and their handlers, and shareMenuEnabled decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick; it gives the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, in whichever of onServiceConnected or setupPlaylistView runs with both the playlist
     * and the service present, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, runs any pending auto-play and refreshes the playback widgets and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            refreshPlaybackUi();

			// A service paused on this activity's playlist gets the blinking time display
			// immediately, without waiting for a Paused broadcast.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Playlist reconciliation: a service with no tracks receives this activity's playlist,
			// with start position 0 and auto-resume off. A service already holding an equivalent
			// list keeps its own instance, and the activity and adapter switch to it so both share
			// one current index and state.
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					// Adopting the service's object rather than replacing it keeps the service's
					// current track and shuffle order intact.
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
					if (pa != null)
						pa.setPlaylist(audioServicePlaylist);
				}

				// Auto-play from the intent takes precedence over autoPlayPending. Both flags are
				// cleared even when the guard declines to play, so the request is not retried on a
				// later connect.
				if (autoPlayTrack >= 0)
				{
					// Only a stopped service, or one paused on another playlist, is started.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the saved modes, which may differ from the service's current modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService itself keeps its last value here; only the bound flag changes, so
            // onStop does not try to unbind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the cache data file and starts a
     * CacheSyncTask to reconcile row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is selected and loaded before the sync task starts, because the task
            // reads item states through hasItem and getItem.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Audio548741_cache.dat");

            // Brings the rows' cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference rather than
            // through copies.
            cacheTask.activity = Audio548741.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * BlinkTimer blinks current play time while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current-time view between visible and invisible; stopBlinking
            // stops the timer and forces the view visible again. Nothing happens before the view
            // has been looked up.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text once a second while the service plays, reposting
     * itself only while isPlaying is true, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService) != null)
            {
                if ((seekBar) != null)
                {
                    int mseconds = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known; the bar is then
                    // given -1, which SeekBar clamps to its minimum, and the text shows "0:00".
                    if (mseconds != -1)
                    {
                        seekBar.setProgress(mseconds);
                        setCurrentTimeText(TimeFormatter.format(mseconds));
                    }
                    else
                    {
                        seekBar.setProgress(mseconds);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
     * An external item gets its URI appended after a space. An item without a title uses its URI
     * alone. A null item yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // A null item, or one with neither title nor URI, leaves text empty, and the empty string
        // is returned unwrapped so callers can substitute default text.
        String text = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                text = item.title;
                boolean haveArtist = (item.artist != null && item.artist.length() > 0) ? true : false;
                boolean haveAlbum = (item.album != null && item.album.length() > 0) ? true : false;
                boolean haveYear = (item.year != null && item.year.length() > 0) ? true : false;
                // Separators depend on which parts exist. Album "B" with year "2001" and no artist
                // gives "Song (B, 2001)", and year alone gives "Song (2001)".
                if ((haveArtist) || (haveAlbum) || (haveYear))
                {
                    // Title, then artist, album and year in parentheses
                    text += " (";
                    if (haveArtist)
                    {
                        text += item.artist;

                        if (haveAlbum)
                            text += ", " + item.album;
                        if (haveYear)
                            text += ", " + item.year;
                    }
                    else if (haveAlbum)
                    {
                        text += item.album;

                        if (haveYear)
                            text += ", " + item.year;
                    }
                    else if (haveYear)
                        text += item.year;
                    text += ")";
                }

                // The URI is appended only on the titled path; an untitled item already consists
                // of its URI alone.
                if (item.hasShareableUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
                text = item.uri;
        }

        // Non-empty text is wrapped in the listening_to format string, so "Song (A)" becomes that
        // string with "Song (A)" filled in.
        return(text.length() > 0 ? getString(R.string.listening_to, text) : text);
    }

    /**
     * Handles user's choice to save item to device.
     * @param requestCode 1 (ringtone), 2 (notification) or 3 (alarm).
     */
    private void handleStorageSave(int requestCode, int position)
    {
        // Save pending request so it can be completed once permission is granted
        pendingRequestCode = requestCode;
        // Stored before any permission check, so onRequestPermissionsResult and onActivityResult
        // can finish the action later; every exit path that completes or abandons it resets both
        // fields to -1.
        pendingTrackIndex = position;

        // Without write-storage permission, the request code 1, 2 or 3 doubles as the permission
        // request code, so onRequestPermissionsResult knows which ringtone type to set.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirm dialog is shown first and the
            // permission request is made only after OK.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (show)
            {
                // Show message followed by actual permission request
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode equals the requestCode argument saved above,
                                // so this request carries the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio548741.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            // Any button other than OK (the shared listener also receives Cancel)
                            // abandons the pending action.
                            default:
                                // User declined
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed - simply request permission
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // Returns with the pending fields still set; onRequestPermissionsResult clears them
            // whatever the outcome.
            return;
        }

        // Permission already held: the action runs at once. Codes other than 1, 2 and 3 do nothing
        // but still clear the pending fields.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared after a direct run so a later write-settings result cannot repeat the action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio548741_playlist.json" if its age is within
     * maxAge milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.LOAD", null,
                this, Audio548741_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548741_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives stream metadata from the stream-info callback, possibly off the UI thread. Task
     * fields are cleared at once so a cancel no longer targets a finished task, and the dialog
     * work is posted to the main handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta)
    {
        infoTask = null;
        pendingItem = null;
        // handler is final and assigned at construction, so this check always passes.
        if ((handler) != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String status;

                    // TrackMetadata.empty() is compared by reference, so only that exact object,
                    // or null, takes the no-metadata branch.
                    if ((meta != null) && (meta != TrackMetadata.empty()))
                    {
                        // Build stream metadata text
                        String nl = System.getProperty("line.separator");
                        // A non-empty stream title goes two line separators below the item title;
                        // item "Radio" with stream title "Song" shows "Radio", a blank line, then
                        // "Song".
                        trackTitle = (meta.getStreamTitle().length() > 0)
                                ? item.title + nl + nl + meta.getStreamTitle() : item.title;

                        // A nonzero status shows online, zero shows offline.
                        status = getString(meta.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +

                                getString(R.string.metadata_current_listeners,
                                        meta.currentListeners,
                                        meta.uniqueListeners) + nl +

                                getString(R.string.metadata_peak_listeners,
                                        meta.peakListeners) + nl +

                                getString(R.string.metadata_max_listeners,
                                        meta.maxListeners) + nl +

                                getString(R.string.metadata_bitrate,
                                        meta.bitrate);
                    }
                    else
                    {
                        // Without metadata the dialog shows the item title and description only,
                        // because an empty shoutcast text hides that section in onPrepareDialog.
                        trackTitle = item.title;
                        status = "";
                    }

                    trackShoutcast = status;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE gets the active tint; SEQUENTIAL and any other value reset the drawable and
     * apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if ((ib) != null)
        {
            int tint;
            // The SHUFFLE case sets only the tint, which is applied after the switch; the default
            // case applies its own filter and returns.
            switch (mode)
            {
                case SHUFFLE:
                    tint = activeTint;
                    break;

                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode of playlist and service, if running,
     * and saves it in user prefs.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Keep playlist and service, if running, in sync
        if ((playlist) != null)
        {
            // Shuffling the activity's list first lets the service check below see whether its
            // list already has this same order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if ((audioService) != null)
            servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist) != null)
        {
            // The service's list gets the new mode. For SHUFFLE it is shuffled only when there is
            // no local list or hasSameOrder reports a different order, so a list shared with the
            // activity is not shuffled twice.
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports it differs from ours,
            // which was just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle service's list unless it is equivalent to ours
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        // The icon, saved preference and optional toast follow even when neither playlist exists.
        updateShuffleIcon(mode);

        // Save playlist mode for future use
        SharedPreferences prefs = getPrefs();
        // Stored under "PLAYLIST_MODE" as the enum name, the key getSavedShuffleMode reads back
        // with valueOf.
        if ((prefs) != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * OFF uses the plain repeat drawable and inactive tint; ONE_TRACK switches to the repeat-one
     * drawable; ALL_TRACKS uses the plain drawable. Both enabled modes end with the active tint
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if ((iv) != null)
        {
            int tint;
            // Any value outside the three cases takes the default branch, which applies the
            // inactive tint and returns early.
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Keep service, if running, and playlist in sync
        if ((audioService) != null)
            audioService.setRepeatMode(mode);
        // Service first, then local playlist; either may be missing, and the preference is written
        // regardless.
        if ((playlist) != null)
            playlist.repeatMode = mode;
        // Saved under "REPEAT_MODE" as the enum name; a null or empty toastMessage, as passed from
        // the options menu, shows no toast.
        updateRepeatIcon(mode);

        // Save repeat mode for future use
        SharedPreferences prefs = getPrefs();
        if ((prefs) != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by checking for
     * BUTTON_POSITIVE; the cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        // Exactly one of play and pause is visible: pause only while the service plays this
        // activity's playlist. A service playing another list shows play here.
        boolean playing = (servicePlaying && isPlayingCurrentPlaylist()) ? true : false;

        if ((playButton) == null)
            playButton = findViewById(R.id.play);
        if ((playButton) != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if ((pauseButton) == null)
            pauseButton = findViewById(R.id.pause);
        if ((pauseButton) != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * File names are resolved through cacheService.getPath. An unbound cache service, a null name
     * or an empty name all give false, which the sync task treats as a missing file.
     */
    private boolean cachedFileExists(String fileName)
    {
        return((cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getPath(fileName)).exists()));
    }

    /**
     * A null URI counts as unchanged, and so does one equal to lastBadHtml; both send live streams
     * to the empty-metadata path.
     */
    private boolean hasChangedHtml(String uri)
    {
        return((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Asks user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Save this action so it can be resumed when permission is granted
        pendingRequestCode = requestCode;
        // The pending action is kept while the system write-settings screen is open, and
        // onActivityResult with code 50 resumes it through handleStorageSave.
        pendingTrackIndex = position;

        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The settings screen is opened for this package with request code 50, the
                        // code onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        // User declined
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // User cancelled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service, keeping
     * the current track if the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list; a service holding no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Comparison state is prepared before the isSame and isSamePlaylist checks below
                // run.
                Playlist.prepareComparison();
                // When the service's list is not the one this activity currently shows, the new
                // list replaces it only if it is an equivalent playlist; otherwise the service
                // keeps playing its own list untouched.
                if (!servicePlaylist.isSame(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only when the item at that index is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Search by item equality first, then by URI. Example: the service
                            // plays X at index 3 of its old list, and the new list holds X at 5,
                            // so index becomes 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index still -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state so rows render paused or
                // playing correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Start position 0 is set after every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Create single toast and reuse it to cut down on queued, old messages
            if ((toast) == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ((toast) != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * A tint of -1 means to derive the active colour from the toolbar theme's primary text colour.
	 * If no toolbar theme resolves, the previous activeTint is kept.
	 */
	private void applyThemeColors(int tint)
	{
		if (tint == -1)
		{
			int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeTint = tint;
		}
		// The inactive tint starts equal to the active one and is replaced by the theme's
		// secondary text colour, derived from activeTint, when a toolbar theme exists.
		inactiveTint = activeTint;

		// The theme attribute is resolved again here because the swatch branch above does not
		// resolve it.
		int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);

		ImageView ib = findViewById(R.id.play);
		if (ib != null)
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ib = findViewById(R.id.pause);
		if (ib != null)
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		// TextView colors
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeTint);
		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeTint);
		ib = findViewById(R.id.prev);
		if (ib != null)
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ib = findViewById(R.id.next);
		if (ib != null)
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeTint);
	}

    private void setAsRingtone(int ringtoneIndex, int type)
    {
        // See if external storage is writable
        String storageState = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for the ringtone type only, a telephony-capable device. Each failure shows
        // its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
			if (playlist != null)
			{
				AudioItem item = null;
				// An invalid index leaves item null and reaches the could-not-get-item toast.
				if (playlist.isValidIndex(ringtoneIndex))
					item = playlist.getItem(ringtoneIndex);
				if (item != null)
				{
					// See if item is a live stream
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}

					else
					{
						// Check if device has no telephony
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}

						else
						{
							// The actual work goes to SetRingtoneService with the item, the
							// playlist folder and the RingtoneManager type; its result returns as
							// a broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else
        {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this field, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(String timeText)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(timeText);
    }

    /**
     * The local current index is set first, so even when playback cannot start (no adapter item or
     * no service) the list still marks the chosen row.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

		// Get current item
		AudioItem item = null;

		// The item comes from the adapter rather than the playlist; a missing adapter leaves item
		// null and ends the call.
		PlaylistAdapter plAdapt = (PlaylistAdapter) recyclerView.getAdapter();
		if (plAdapt != null)
			item = plAdapt.getItem(position);

		if ((item == null) || (audioService == null))
			return;

		// The service always receives this activity's playlist before the play command, switching
		// it away from any other list.
		audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

		// The play intent carries the track index and goes through startService, so the service
		// keeps running after the activity unbinds.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", position);
		startService(intent);

        // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
        // replace it with the service's now-playing text.
        trackTitleView = null;
        // When not yet bound, binding with the play intent happens here, and onServiceConnected
        // does the UI refresh instead.
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
	}

    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventAction()
    {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Returns friendly name of type of ringtone to display to user.
     */
    private String getRingtoneTypeName(int tone)
    {
        // Maps a RingtoneManager type to a user-visible name; any other value throws
        // IllegalArgumentException.
        int resId;
        switch ((tone))
        {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + tone);
        }

        return(getString(resId));
    }

    private void setTrackTitle(String title)
    {
        // Recorded first so that the text survives even when the view does not exist yet.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A placeholder
     * playlist with the saved modes is published first, and the result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548741_PlaylistManager.class);
        // The expander carries the same path, modes and owner class as the resource-built list in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio548741/playlist_991218_417767_548741";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();

        expander.ownerClassName = getClass().getName();
        // The built playlist is published through the manager's static setter before the EXPAND
        // intent is sent.
        Audio548741_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource array ids, not contents, for files, titles, descriptions
        // and track types.
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548741_track_files);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548741_track_titles);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548741_track_descriptions);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548741_track_types);

        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548741_playlist.json");
        // Asks the manager to save after expanding; the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh spinner while expanding
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list view, restores the scroll
     * position and starts any pending auto-play.
     */
    private void setupPlaylistView()
    {
        // Without the list view nothing is attached and no auto-play runs.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548741));
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        // Reads "listIndex" from the activity-private preferences that savePlaybackState writes,
        // defaulting to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a bound service; when either is missing, the request
        // stays for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // The track starts only when the service is stopped, or paused on another playlist, so
            // a service already playing this list is not restarted.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request the method returns and autoPlayPending stays false.
                if (!autoPlayPending)
                    return;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared with anything that opens this name; they hold shuffle and repeat
     * modes, while scroll and track state go to getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return(getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Returns repeat mode saved by user, or the playlist's
     * or service's mode if none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if ((prefs) != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        // With a default given to getString, mode is null only when the preferences object is
        // null; the fallbacks are then the playlist's mode, the service's mode and OFF.
        if (mode == null)
        {
            if ((playlist) != null)
                return(playlist.repeatMode);
            if ((audioService) != null)
                return(audioService.getRepeatMode());
            mode = Playlist.RepeatMode.OFF;
        }
        return(mode);
    }

    /**
     * Returns shuffle mode saved by user, or the playlist's
     * or service's mode if none was saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if ((prefs) != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if ((playlist) != null)
                return(playlist.shuffleMode);
            if ((audioService) != null)
                return(audioService.getShuffleMode());
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(mode);
    }

    /**
     * Saves the scroll position, and when a playlist exists its playback state name and current
     * index, into activity-private preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Current scrolled position of list
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, such as a row taller than the screen, position 0 is
            // stored.
            if (scrollPosition == RecyclerView.NO_POSITION)
                scrollPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ((prefs) != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", scrollPosition);

                    if ((playlist) != null)
                    {
                        // Stored as the enum name; currentTrack may be -1 when no track is
                        // current.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's list is the same playlist as this
     * activity's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Indicates whether writing system settings is allowed.
     */
    private boolean canWriteSettings()
    {
        // Below Android M the write-settings check always passes.
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionGranted = Settings.System.canWrite(this);

        return(permissionGranted);
    }

    /**
     * Returns true if this device is a phone, false otherwise.
     */
    private boolean hasTelephony()
    {
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony.
        TelephonyManager systemService = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return((systemService == null) || (systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as a spinner, or records the request in
     * progressWhenReady until onCreateOptionsMenu has created the item.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Stops spinner and returns menu item to normal state.
     */
    void stopRefreshSpinner()
    {
        // Also clears any deferred request so a later menu creation does not start the spinner.
        if ((refreshItem) != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Redraws the playback widgets from service state. The seek bar is looked up on every call
     * because onStop clears it, and nothing is drawn when it is missing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if ((seekBar) != null)
        {
            // This branch runs only for a service playing this activity's list; every other case
            // resets the widgets to "no track".
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);

                if ((audioService.isPrepared()))
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been looked up, nothing was
                    // shown yet, or it shows the no_track text, so a title set by a broadcast is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    int mseconds = audioService.getCurrentPosition();

                    String currentPosition;
                    if (mseconds != -1)
                    {
                        seekBar.setProgress(mseconds);
                        currentPosition = TimeFormatter.format(mseconds);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);

                    mseconds = audioService.getDuration();
                    String totalDuration;
                    if (mseconds != -1)
                        totalDuration = TimeFormatter.format(mseconds);
                    else
                        totalDuration = "0:00";
                    setTotalTimeText(totalDuration);

                    // Slider animation
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        // Only user drags act. The service seeks only while this list is playing,
                        // but the time text follows the drag anyway.
                        if (fromUser && audioService != null)
                        {
                            // (Don't start playing if current playlist's item isn't playing)
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {}
                });

                updatePlayPauseButtons((audioService.isPlaying()));
                return;
            }

            // Reached for a missing service or another playlist: the bar is disabled, the times
            // reset, blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes this activity's playlist through the manager's static setter, then sends SAVE for
     * the playlist JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.action.SAVE", null,
                this, Audio548741_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548741_playlist.json");

        // Published before startService so the manager finds this list when it handles the intent.
        Audio548741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // Without a looked-up time view the blinker is not stopped either.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as an unbound row position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills popup menu for playlist items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		// Each entry uses its group id as the action code and its item id as the row position;
		// onContextItemSelected switches on the group and uses the item id as the playlist index.
		if ((playlist == null) || (!playlist.isValidIndex(position)))
			return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the item exists.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone (group 1) also requires telephony, matching the check in setAsRingtone.
        if ((ringtoneEnabled) && (hasTelephony()))
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The download cache's entries, each for the items onContextItemSelected serves.
        boolean downloadable = (item != null) && item.isDownloadable() && !item.type.isLiveStream();
        // Download and play (11), download (12) and, while the cache service is bound, cancel
        // download (13) appear only for downloadable, non-live items.
        if (downloadable)
        {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            if (cacheService != null)
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        // playlist is non-null here because of the early return, so current is true only when the
        // service holds this list and the row is its current index.
        boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        if (current)
        {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart (18) needs the service plus either the current row or a bound cache service,
        // matching the two rewind routes in onContextItemSelected.
        if ((audioService != null) && (current || (cacheService != null)))
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        if (downloadable)
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_file);
    }

    /**
     * The localised activity title, also used as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio548741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" parent key.
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
        // permission now held, the saved action continues through the storage check; otherwise it
        // is dropped. Other codes go straight to the superclass.
        if (requestCode == 50)
        {
            // Returned from write settings screen
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    handleStorageSave(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
	super.onBackPressed();
    }

    /*
     * ==========================================================
     * Player controllers
     * ==========================================================
     */

    @Override
    public void onClick(View v)
    {
        // Routes the control bar buttons by view id; ids with no case are ignored.
        if ((v) == null)
            return;

        Intent intent;

        switch (v.getId())
        {
            // Play hands this activity's playlist to the service and starts the playlist's current
            // index, or index 0 when there is no playlist. Nothing happens before the service is
            // bound.
            case R.id.play:
                if (audioService != null)
                {
                    // Handing over the list here switches the service from any other playlist to
                    // this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null)
                        currentTrack = playlist.getCurrentIndex();
                    intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Previous and next go to the service only while it plays this list; otherwise they
            // only move the local current index and redraw rows, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                            ra.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                            ra.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than
            // the playlist's.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch ((repeatMode))
                {
                    case OFF:
                        // .. change to repeat one track and tell user that is new mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // .. change to repeat all tracks and tell user that is new mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // .. change to non-repeating mode and tell user that is new mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Gets option selected by user from context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 means no row position, so the superclass handles it.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        AudioItem localItem;

        switch (item.getGroupId())
        {
			// Track info keeps the item in pendingItem and opens the progress dialog;
			// onPrepareDialog then chooses and starts the lookup.
			case 6:
                // Track info
                if (playlist != null)
                {
                    localItem = playlist.getItem(id);
                    if (localItem != null)
                    {
                        localItem.type.isLiveStream();
                        pendingItem = localItem;
                        showDialog(3); // Calls onPrepareDialog()
                    }
                }
				break;

			// Groups 1 to 3 need write-settings permission first, then storage permission through
			// handleStorageSave, which also performs the action.
			case 1:
                if (ringtoneEnabled)
				{
					if (canWriteSettings())
						handleStorageSave(1, id);
					else
						requestWriteSettingsPermission(1, id);
				}
				break;

            case 2:
                if (notificationEnabled)
                {
					if (canWriteSettings())
						handleStorageSave(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;

			case 3:
                if (alarmEnabled)
				{
					if (canWriteSettings())
						handleStorageSave(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;

			case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem plItem = playlist.getItem(id);
                        if (plItem != null)
                        {
							String nowPlaying = buildNowPlayingText(plItem);
                            // An empty share text (item with no title and no URI) falls back to
                            // the default text inside the listening_to format.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if ((intent) != null)
                        startActivity(intent);
                }
                break;

            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent that
            // the cache service can fire once the file is ready, together with a pending LOAD
            // intent for the playlist file.
            case 11:
                // Download item and play it when ready
                if (playlist != null)
                {
                    localItem = playlist.getItem(id);
                    if ((localItem != null) && (localItem.isDownloadable()) && (!localItem.type.isLiveStream()))
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // because PendingIntent matching ignores extras and would otherwise reuse
                        // an earlier one.
                        int requestCode = IdGenerator.next();
                        String title = localItem.title;

                        Intent playIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548741_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);

                        Intent loadIntent = Audio548741_PlaylistManager.createLoadIntent(this, "Audio548741_playlist.json");
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Launches AudioService with PLAY intent
                        PendingIntent readyIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the ready intent to AudioCacheService.
                        if (readyIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(localItem.uri, false, true, readyIntent);
                            }
                            else
                            {
                                // Launch AudioCacheService with download request
                                intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", localItem.uri);
                                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
                                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", readyIntent);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Plain download has no ready intent and sends AUTOPLAY false through the intent
            // route.
            case 12:
                // Download item
                if (playlist != null)
                {
                    localItem = playlist.getItem(id);
                    if ((localItem != null) && (localItem.isDownloadable()) && (!localItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(localItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", localItem.uri);
                            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; there is no intent fallback.
            case 13:
                // Cancel download
            	if ((playlist != null) && (cacheService != null))
            	{
                    localItem = playlist.getItem(id);
                    if (localItem != null)
                        cacheService.cancelDownload(localItem.uri);
            	}
            	break;

			// Groups 14 and 15 both play the row through playTrack.
			case 14:
			case 15:
				playTrack(id);
                getEventAction();
                getActivityTitleForAnalytics();
				break;

			// Pause (16) and stop (17) act only when the row is the current index of the list the
			// service holds, since the menu offered them only then.
			case 16:
				// Pause current item
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// Stop current item
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// Rewind item to beginning
				if ((audioService != null) && (playlist != null))
				{
					// Restart on the current row seeks the service to 0 and resets the cache value
					// for its URI. Any other row only resets the cache value, which requires the
					// cache service. Rows are redrawn only if one of these happened.
					boolean rewound = false;

                    // Rewind track using service if that is current track
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setValue(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    // Otherwise rewind cache item
                    else if (cacheService != null)
                    {
                        cacheService.setValue(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                            ra.notifyDataSetChanged();
                    }
				}
				break;

            case 19:
                // Delete downloaded file
                if (playlist != null)
                {
                    localItem = playlist.getItem(id);
                    if (localItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(localItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", localItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

			default:
				return super.onContextItemSelected(item);
		}

        // Every handled group returns true, including cases that did nothing because a check
        // failed.
        return(true);
    }

    /*
     * ==========================================================
     * Activity event handlers
     * ==========================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: superclass, broadcast manager, toolbar title, controls inflation, click
        // listeners, list view, restored state, launch intent, then the choice of playlist source.
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed by onStart to register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548741_activity_title);

        // The controls stub is filled with music_controls; if inflation returns null the stub is
        // hidden.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id set in its own layout.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if ((playButton) == null)
            playButton = findViewById(R.id.play);
        if ((playButton) != null)
            playButton.setOnClickListener(this);

        if ((pauseButton) == null)
            pauseButton = findViewById(R.id.pause);
        if ((pauseButton) != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib;
        ib = findViewById(R.id.prev);
        if ((ib) != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.next);
        if ((ib) != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.indicator_shuffle);
        if ((ib) != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.indicator_repeat);
        if ((ib) != null)
            ib.setOnClickListener(this);

        // recyclerView is assumed present here; later calls use it without null checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextId == -1)
            defaultTextId = DefaultTextProvider.getDefaultTextId(this);

        boolean showTrackInfo = false;
        // Restores the track-info dialog fields, the spinner and refresh flags and the status
        // title. A saved pendingItem means a lookup was in progress, and showTrackInfo records
        // that a dialog was or will be showing.
        if ((savedInstanceState) != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ((pendingItem) != null)
                showTrackInfo = true;

            // Restore track info shown in dialog
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ((statusText) != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the "AutoPlayTrack" extra is used.
        final Intent passedInIntent = getIntent();
        if ((passedInIntent) != null)
        {
            autoPlayTrack = passedInIntent.getIntExtra("AutoPlayTrack", -1);
            passedInIntent.getBooleanExtra("fromNotification", false);
		}
        // Launches always start without pending auto-play of track 0.
        autoPlayPending = false;

        // When the manager is idle, this activity decides the source itself; when it is busy, its
        // broadcast will deliver the list.
        if (!Audio548741_PlaylistManager.isLoadingOrExpanding(this))
        {
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio548741_track_types, R.array.Audio548741_track_files);

            if (playlistExpandable)
            {
                // Load saved list (if less than one day old)
                needRefresh = true;
		// Normally a saved list up to one day old is accepted. While a track-info dialog is
		// showing or being restored, the max age is 0 instead.
		loadPlaylist((!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build playlist from resources
                Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);

		// The non-expandable list is built synchronously from the four resource arrays and
		// attached at once.
		localExpander.path = "Audio548741/playlist_991218_417767_548741";
                Playlist.PlaylistExpander expander = localExpander.fromResources(this, R.array.Audio548741_track_files,
                        R.array.Audio548741_track_titles, R.array.Audio548741_track_descriptions,
                        R.array.Audio548741_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Use current mode settings, if any,
                // or playlist's default settings if never set
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();

                expander.ownerClassName = getClass().getName();

                // The modes on the expander come from preferences, so the built list starts with
                // the user's last choices.
                playlist = expander.build();
                setupPlaylistView();
            }
        }

		else
		{
			// After recreation the restored flags stand; on a fresh start they are computed from
			// the resource arrays.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio548741_track_types, R.array.Audio548741_track_files);
				needRefresh = playlistExpandable;
			}

			// See if PlaylistManager is already expanding
			if (Audio548741_PlaylistManager.isExpanding(this))
			{
				// Show spinner signifying refresh in progress
				startRefreshSpinner();
			}
		}

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Starting rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves rotation at -1.
        if ((display) != null)
            rotation = display.getRotation();

		// Theme colours are applied from the toolbar theme now; onToolbarSwatchReady may apply
		// other colours later.
		applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
        // is fetched; other ids go to the superclass.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // reopen the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Cancel ends a running lookup and removes the dialog. When no task exists
                        // the fields and dialog stay as they are.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if ((share) != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ((share) != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * ==========================================================
     * Options menu
     * ==========================================================
     */

    /**
     * Handles user's options menu choice.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handled items return true. Unhandled ones, and both shuffle items, which keep handled
	    // false after applying the mode, are passed to the superclass.
	    int id = item.getItemId();
	    boolean handled = false;
	    switch ((id))
	    {
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	    		break;

	    	// Refresh saves the scroll position first, then asks the manager to expand the list
	    	// again.
	    	case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

	            handled = true;
	    		break;

	        case R.id.repeat_mode_all:
	        	if ((playlist) != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	break;

	        case R.id.repeat_mode_off:
	        	if ((playlist) != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	break;

	        case R.id.repeat_mode_single:
	        	if ((playlist) != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	break;

            case R.id.share:
                share();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if ((audioService) != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // The superclass result is returned unchanged.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return(true);
            else
                return(false);
        }
        else
            return(true);
	}

    /**
     * Opens share dialog with the current track.
     */
    private void share()
    {
        // Share text comes from the service's now-playing text while it is prepared, otherwise
        // from the playlist's current item, and finally from the default text.
        String nowPlaying = "";

        // The service's text is used even when it plays another playlist; the no_track text is
        // treated as empty.
        if ((audioService != null) && (audioService.isPrepared()))
        {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) &&
                    (!title.equals(getString(R.string.no_track))))
                nowPlaying = getString(R.string.listening_to, title);

            // Add URL (only for external files)
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.hasShareableUrl()))
            {
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                nowPlaying += item.uri;
            }
        }
        else
        {
            // Without a current index the text stays empty and the default text is used.
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Substitute default text if there is no current status
        if (nowPlaying.length() == 0)
            nowPlaying = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        // Scroll position and track state are saved on every pause.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the track* fields; dialog 3 starts the info lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section (artist, album, year, shoutcast, description) shows its heading, rule
            // and text only when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
                            : getString(R.string.track_has_no_title));

                // Missing views are skipped individually, so a layout without some section still
                // works.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position of the dialog
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a posted runnable so it runs after the dialog
                        // has laid out its text.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after scheduling the scroll; description is the last section, so
                        // nothing is skipped.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Lookups: live streams go to a remote stream-info task, assets to an asset tag
            // reader, and everything else to a remote download reader. Each result reaches
            // showTrackInfo or FileInfoListener, which close this dialog.
            AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream whose URI matches lastBadHtml skips the remote call and shows the
                // item with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (hasChangedHtml(item.uri))
                    {
                        pendingItem = item;
                        RemoteInfoTask streamTask = new RemoteInfoTask(new Audio548741_StreamInfoCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // Called directly while dialog 3 is being prepared; showTrackInfo posts its
                    // dialog work, so the removal happens afterwards.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                // The listener captures the item so its title and description still fill gaps when
                // the tags are empty.
                FileInfoListener listener = new FileInfoListener(item);
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path; folder "music" and
                        // URI "a.mp3" open "music/a.mp3".
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // A failed asset open clears the lookup state and posts a title-only
                        // dialog instead.
                        infoTask = null;
                        pendingItem = null;
                        // Posted rather than called directly, since this runs while the dialog is
                        // being prepared. The info dialog then shows title and description only.
                        if (handler != null)
                            handler.post(new Audio548741_TitleOnlyInfoTask(this, item));
                        return;
                    }
                }

                // Items that are neither live streams nor assets have their tags read from their
                // URI.
                DownloadInfoTask remoteTask = new DownloadInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }

            // Without a pending item there is nothing to look up: the progress dialog is closed
            // and the failure told in a toast.
            if (handler != null)
                handler.post(new Audio548741_TrackInfoErrorTask(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Sync shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item matching the saved shuffle mode; any mode other than SEQUENTIAL
        // maps to the shuffle-on item.
        if ((shuffleMenu) != null)
        {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if ((shuffleSub) != null)
            {
                int shuffleId;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSub.findItem(shuffleId);
                if ((shuffleItem) != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Sync repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if ((repeatMenu) != null)
        {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if ((repeatSub) != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // OFF and unknown values keep the repeat-off item checked.
                switch (mode)
                {
                    case ONE_TRACK : repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS : repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF :
                    default : break;
                }
                MenuItem repeatItem = repeatSub.findItem(repeatId);
                if ((repeatItem) != null)
                    repeatItem.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from handleStorageSave and map to ringtone, notification and alarm. An
        // empty result array counts as denied, and other codes go to the superclass.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status starts a new expansion, and a SAVED
        // status reloads the file with a one-day limit.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            // The status is read from the manager; other statuses cause no action.
            PlaylistStatus status = Audio548741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The scroll position is taken from the live dialog when it is showing; otherwise the
        // older trackInfoScrollY is not written and restores as 0.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Every track field is saved even when no dialog shows, so a restored lookup still has the
        // data.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is refreshed from preferences each time the activity starts.
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting)
        {
            // Connect to AudioService
            serviceStarting = true;
			Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound without a start intent.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receive status broadcasts
        if (audioReceiver == null)
        {
            // Receivers are null after each onStop, so they are registered again on every start.
            IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Registered through the local broadcast manager, so only broadcasts sent through it
            // within this app arrive.
            if ((audioReceiver) != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Get ringtone status broadcasts
        if ((ringtoneReceiver) == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ((ringtoneReceiver) != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

		// Get playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ((playlistReceiver) != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Expandable lists are saved unless the manager is already saving or expanding, which
        // would race with this save.
        super.onStop();

        // Save playlist unless PlaylistManager is saving or expanding it
        if (playlistExpandable && !Audio548741_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel tasks
        if ((cacheTask) != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending counts as bound, because bindService was already called and must be
        // matched by unbindService.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if ((audioReceiver) != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ((ringtoneReceiver) != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if ((playlistReceiver) != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Release resources
        trackTitleView = null;
        // Cached views are dropped here and looked up again after the next start.
        seekBar = null;

        // The spinner is collapsed; a refresh still running resumes it only if requested again.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor)
    {
        // -1 means no swatch, leaving the controls bar background unchanged.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if ((llMusicControls) != null)
                llMusicControls.setBackgroundColor(toolbarColor);
        }

        // Passes the body text colour to applyThemeColors; -1 falls back to theme colours.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/******************** Class declarations ********************/

    /**
     * Receives metadata of a live stream.
     */
    private final class StreamInfoListener extends InfoTask.Callback
    {
        /**
         * Item whose stream metadata is awaited; it fills the title and description that the
         * metadata lacks.
         */
        private final AudioItem item;

        StreamInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onInfoReady(TrackMetadata result)
        {
            // Passes metadata, possibly null, to showTrackInfo, which posts the dialog to the UI
            // thread.
            showTrackInfo(item, result);
        }
    }

    /**
     * Receives tags read from an asset or remote file.
     */
    private final class FileInfoListener implements TrackInfoListener
    {
        /**
         * Item whose file tags are awaited; its title stands in when the tags have none.
         */
        private final AudioItem item;

        FileInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo tags)
        {
            // Cleared before posting so a cancel after completion finds no task.
            infoTask = null;
            pendingItem = null;
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        // Null tags give the item title and empty artist, album and year. Non-null
                        // tags pass their fields through as they are, and onPrepareDialog hides
                        // any that are null or empty.
                        trackTitle = ((tags != null) && (tags.title != null) && (tags.title.length() > 0))
                                ? tags.title : item.title;
                        trackArtist = (tags != null) ? tags.artist : "";
                        trackAlbum = (tags != null) ? tags.album : "";
                        trackYear = (tags != null) ? tags.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Receives broadcasts reporting result of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
            String action = intent.getAction();
            if (!"com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PlaylistManagerReceiver receives status broadcasts sent
     * from PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles loaded, not-loaded, expanded and error broadcasts; PLAYLIST_SAVED needs no
            // action.
            String action = intent.getAction();

            // Loaded: the new list takes the saved modes, is reconciled with the service, attached
            // to the view, saved back and redrawn, and blinking starts if the service is paused on
            // it.
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if service plays this playlist
                boolean amPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)))) ? true : false;

                // amPlaying is computed against the old list before it is replaced; a service with
                // no playlist also counts as playing this one.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio548741_PlaylistManager.getCurrentPlaylist();

                if ((p) != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciliation runs before the view is attached so the rows show the
                    // service's current index.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list is saved again so the file carries the preference modes
                    // applied above.
                    savePlaylist();

                    // When the service was playing the old version of this list, or had none, it
                    // is switched to the new instance.
                    if (amPlaying)
                    {
                        // Sync new playlist with service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If paused, blink play time
                    if ((audioService != null) && (isPlayingCurrentPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                return;
            }

            // A missing or expired saved file triggers an expansion from resources.
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist
                expandPlaylist();
                return;
            }

            // Expanded: same steps as loaded, without saving here (expansion asked the manager to
            // save) and always ending the spinner, even when no list was published.
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Get and communicate new playlist
                boolean amPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)))) ? true : false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager's published playlist may be null, in which case only the spinner
                // stops.
                Playlist p = Audio548741_PlaylistManager.getCurrentPlaylist();

                if ((p) != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (amPlaying)
                    {
                        // Sync new playlist with service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // This condition holds only for the ERROR action.
            if (!"com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelretor.sjsungguh.kumerasaresah.Audio548741.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // See whether error on save or expand
                String errorStatus = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
                if ((errorStatus) != null)
                {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch ((status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/**
	 * Broadcast receiver to handle AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlayingCurrentPlaylist())
				return;

			// Playback state changes update the title, buttons, seek bar and blinker, then redraw
			// rows so their states follow.
			if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
				intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);

				// The state extra must hold a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the pause button and resets the time to zero before the
					// track begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
						break;

					// Stopped resets time and bar, shows play and blanks the title unless it
					// already shows no_track.
					case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;

					// Playing does a full refresh, which also restarts the once-a-second progress
					// loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and blinks the time until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
                        break;
				}

				// Rows are redrawn after every state change, including unknown ones.
				RecyclerView.Adapter ra = recyclerView.getAdapter();
				if (ra != null)
					ra.notifyDataSetChanged();
				return;
			}

			// Position updates move the bar and time text only when the seek bar has been looked
			// up.
			if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action))
			{
				// Track time
				if ((seekBar) != null)
				{
                    int position = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			// Now-playing text updates the title, with empty text shown as no_track.
			if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Current title of audio stream
				String text = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped and the title shows something other than
					// no_track, incoming text is replaced by an empty title.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						text = "";
				}
				setTrackTitle(text);
				return;
			}

			// This condition holds only for the ERROR action; its message, when present, replaces
			// the title.
			if (!"com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Brings cache states of playlist items in line with saved
	 * files and the service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; doInBackground reads the playlist and both
		 * services through it on a worker thread.
		 */
		Audio548741 activity;

		@Override
		protected final Object doInBackground(Object[] items)
		{
			// Returns false at once without a playlist or cache service, so onPostExecute leaves
			// the list untouched.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist == null) || (activity.cacheService == null))
			{
				return new Boolean(changed);
			}

			// When the cache preference is off, every cached file counts as missing below.
			boolean cacheLocalFiles = CachePrefs.isCacheEnabled();
			boolean downloadAutomatically = CachePrefs.isAutoDownloadEnabled();

			// Two loops: with the service running, row states are also matched to its current item
			// and queued downloads may start; without it, only file existence is checked.
			if (activity.audioService != null)
			{
				// The service is running

				boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another list, no item counts as current, since
				// isCurrentItem also requires isPlayingCurrentPlaylist.
				AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String localUri = item.uri;

					boolean isCurrentItem = false;
					if ((item.matches(currentItem)) && isPlayingCurrentPlaylist)
						isCurrentItem = true;

					// See if file is already in cache
					if (activity.cacheService.hasItem(localUri))
					{
						// An item saved to public storage is marked not downloaded when its file
						// is missing or caching is off.
						CacheItem cacheItem = activity.cacheService.getItem(localUri);

						// A saved item is checked only on this branch; the DOWNLOADED branch below
						// applies to unsaved items.
						if (cacheItem.saved)
						{
							// Saved to public external storage
							boolean fileOk = cacheLocalFiles && activity.cachedFileExists(localUri);

							if (!fileOk)
							{
								// Deleted or no permission
								activity.cacheService.setDownloaded(localUri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Saved to local cache
							boolean fileOk = cacheLocalFiles && activity.cachedFileExists(localUri);

							// A locally cached file that is missing resets the state to NONE; one
							// still present is confirmed downloaded. Either outcome counts as a
							// change.
							if (!fileOk)
								activity.cacheService.setStatus(localUri, CacheItem.CacheState.NONE);
							else
								activity.cacheService.setDownloaded(localUri, true);
							// Set on both outcomes, so any DOWNLOADED item triggers a list redraw.
							changed = true;
						}

						// See if queued files should be downloaded
						CacheItem.CacheState state = cacheItem.state;
						// Queued items start downloading only when automatic download is on and
						// the item is downloadable and not a live stream.
						if ((downloadAutomatically) && (state == CacheItem.CacheState.QUEUED))
						{
							if ((item.isDownloadable()) && (!item.type.isLiveStream()))
								activity.cacheService.downloadFile(item.uri);
						}
						else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
						{
							// Item marked as playing is no longer the current item
							if (!isCurrentItem)
							{
								// A row left marked playing or streaming that is no longer the
								// current item is set to STOPPED.
								activity.cacheService.setStatus(localUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Restore playing or paused status of current item
					if (isCurrentItem)
					{
						// The current item's row is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.cacheService.setStatus(localUri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setStatus(localUri, CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setStatus(localUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} // for each file
			} // if audioService != null
			else
			{
				// Service is not running
				int count = activity.playlist.size();
				// Without the service only the two file checks run; playing states are left as
				// they are.
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String localUri = item.uri;

					// See if file is already in cache
					if (activity.cacheService.hasItem(localUri))
					{
						CacheItem cacheItem = activity.cacheService.getItem(localUri);

						if (cacheItem.saved)
						{
							// Saved to public external storage
							boolean fileOk = cacheLocalFiles && activity.cachedFileExists(localUri);

							if (!fileOk)
							{
								// Deleted or no permission
								activity.cacheService.setDownloaded(localUri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Saved to local cache
							boolean fileOk = cacheLocalFiles && activity.cachedFileExists(localUri);

							if (!fileOk)
								activity.cacheService.setStatus(localUri, CacheItem.CacheState.NONE);
							else
								activity.cacheService.setDownloaded(localUri, true);
							changed = true;
						}
					}
				} // for each file
			} // if audioService == null

			// The Boolean result tells onPostExecute whether any row state changed.
			return new Boolean(changed);
		} // doInBackground()

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only for an uncancelled task that changed something, and only while
			// the list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
