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
 * The activity is its own click listener for every control button, and the PlaylistAdapter reports
 * row taps and long presses back through onItemClick and onCreateItemContextMenu with the row's
 * index, which is also the playlist index used everywhere below.
 */
public class Audio548739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen. onCreate fills it from DefaultTextProvider.getDefaultTextId.
     */
    int defaultTextId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether service text may overwrite the title.
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as this fixed value and are replaced by applyColorTheme; accentColor
     * paints the main controls and texts, tintColor the shuffle and repeat indicators while those
     * modes are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick; the visibility applied on a tick is the value before the flip,
     * so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time text while playback is paused. It is started on the Paused state,
     * both here in the receivers and in onServiceConnected, and resetBlink stops it and leaves the
     * view visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text once a second. It reposts itself through the seek bar's
     * queue only while the service reports playing, so the chain ends on pause or stop, and
     * refreshPlaybackUi starts it again; it also stops once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the text then shows 0:00,
                // and ProgressBar clamps the -1 progress to the bar's minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand; it decides between the asynchronous load path and the synchronous build in onCreate,
     * and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service plays it
     * and resets it to -1, so it is played at most once.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private MenuItem refreshItem;
    /**
     * Keeps the refresh entry in the options menu; it is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefresh;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private boolean retainingInstance;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls, restarts the pause
     * blink, reconciles the service's playlist with this screen's and then starts any auto-play
     * request, in that order, because playTrackAt needs the reconciled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before playlist reconciliation, so the seek bar and title show the service's
            // state as soon as the binding exists.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist equal to this one, the screen
            // adopts the service's instance so both share one current index and playback state.
            // When the service has no playlist or an empty one, this screen's playlist is handed
            // over. A service holding a different non-empty playlist keeps it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Example: a launch with AutoPlayTrack 3 while the service is stopped plays track
                // 3 here; if the service is already playing this same playlist the request is just
                // dropped.
                if (autoPlayTrack >= 0) {
                    // Only a stopped service, or one paused on another playlist, is started.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons follow the stored preferences, which take priority over the service's modes in
            // getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * State of the track info flow: pendingItem is the row whose info is being fetched,
     * pendingTask the fetch, and the trackInfo fields hold what dialog 2 shows. All of them are
     * written to the instance state so the dialog or the fetch comes back after recreation.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoDialogView;
    /**
     * Compared with an item's uri in isNewHtml, where an equal uri skips the remote fetch for a
     * live stream; volatile because fetch callbacks may run off the main thread. It is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * Receives the AudioCacheService binding, then loads the cache and starts one CacheSyncTask
     * pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548739_cache.dat");
            // Brings the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services from its worker thread
            // through this reference; onStop cancels it.
            cacheSyncTask.activity = Audio548739.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops the cache service.
            audioCacheService = null;
        }
    };
    private AudioCacheApi cacheHolder;
    private boolean refreshSpinning;

    /**
     * Worked example: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Cancels any track info fetch still running and drops its item before the activity goes, so
     * no info result remains tied to this instance.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference outlives onStop, which only unbinds; it is cleared only here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(com.Pelretor.sjsungguh.kumerasaresah.R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler view and its layout manager are set before any playlist work, because
     * refreshPlaylistView returns early without a recycler view and uses the layout manager to
     * scroll.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.Pelretor.sjsungguh.kumerasaresah.R.string.Audio548739_activity_title);

        final ViewStub headerStub = findViewById(R.id.music_controls);
        if (headerStub != null) {
            // Once inflated, the stub is replaced in the hierarchy by the music_controls layout,
            // and the buttons below are found inside it.
            headerStub.setLayoutResource(com.Pelretor.sjsungguh.kumerasaresah.R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id rather than giving it a new one.
            headerStub.setInflatedId(View.NO_ID);
            if (headerStub.inflate() == null) {
                headerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility switches them
        // repeatedly; the other buttons only need a click listener, so local lookups suffice.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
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
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // changes to rows do not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This id later picks the fallback text used in share messages when no track text can be
        // built.
        if (this.defaultTextId == -1) {
            this.defaultTextId = DefaultTextProvider.getDefaultTextId(this);
        }

        // Set while track info was shown or still being fetched before the restart
        boolean trackInfoPending;
        // trackInfoPending also turns true when an item was still being fetched, since pendingItem
        // was restored; the playlist load below then asks for a maximum age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores a spinner request that was made before the menu existed, so
            // onCreateOptionsMenu can start it once the refresh item is there.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default of -1 means no auto-play; any value of 0 or more is kept until a service
            // and a playlist are both present.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is started and the playlist arrives through the PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast.
        if (!Audio548739_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_types, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Worked number: 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; this age goes to
                // the manager with the LOAD request.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Non-expandable playlists are built here at once from the files, titles,
                // descriptions and types arrays, with modes from preferences, so
                // refreshPlaylistView can show them before any service is bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio548739/playlist_991218_417767_548739";
                expander = expander.fromResources(this, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_files, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_titles, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_descriptions, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {

            // On a fresh start the flags are worked out from the resources; on recreation they
            // already came from the saved bundle.
            if (savedInstanceState == null) {

                needRefresh = playlistExpandable = Playlist.isExpandable(this, com.Pelretor.sjsungguh.kumerasaresah.R.array.Audio548739_track_types, R.array.Audio548739_track_files);
            }
            // Shows the refresh spinner again if an expansion is still running after recreation.
            if (Audio548739_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colors from the toolbar theme, because the toolbar
        // swatch is not known yet.
        applyColorTheme(-1);
    }

    /**
     * Each mode chooses a drawable and a color, and the filter applied after the switch is the one
     * that remains. OFF ends in tintColor, while ONE_TRACK and ALL_TRACKS end in accentColor, with
     * ONE_TRACK using the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, com.Pelretor.sjsungguh.kumerasaresah.R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                // Any other mode gets the plain icon and the tint color and returns at once.
                default:
                    repeat.setImageDrawable(getResources().getDrawable(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets accentColor and tintColor and repaints every control with them. A textColor of -1 means
     * derive the accent from the toolbar theme's primary text color; if the theme attribute
     * resolves to 0 the accent keeps its previous value. Opaque white, 0xFFFFFFFF, is also -1 as
     * an int and so takes the derive path.
     */
    private void applyColorTheme(int textColor) {

        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceAttribute(this, com.Pelretor.sjsungguh.kumerasaresah.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = textColor;
        }

        // tintColor starts equal to the accent and, when a toolbar theme exists, becomes the
        // theme's secondary text color computed from that accent.
        this.tintColor = this.accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceAttribute(this, com.Pelretor.sjsungguh.kumerasaresah.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the tint here whatever the current mode; updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent for modes that are on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration-change instance is being retained; onPause clears the flag
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the first visible row and the playlist's
        // state and index are written to the activity's preferences.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When a delayed ad load is due, the content ad is loaded into the same layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog shown while info is
     * fetched. The inflated info view is kept in trackInfoDialogView so onPrepareDialog can fill
     * it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoDialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                        // saving the dialog as open.
                        Audio548739.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio548739.this.showingTrackInfo = false;
                    }
                });
                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is about to be shown, including when the system restores one
     * after recreation. For id 2 it copies the trackInfo fields into the view; for id 3 it starts
     * the fetch for pendingItem, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoDialogView != null) {
                    TextView titleText = this.trackInfoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    // Each optional section below (artist, album, year, shoutcast, description)
                    // shows its heading, divider and text only when the value is non-empty;
                    // otherwise all three are GONE, so the dialog leaves no empty block.
                    View heading = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.artist_heading);
                    View line = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.artist_line);
                    TextView artistText = this.trackInfoDialogView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.album_heading);
                    line = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.album_line);
                    TextView albumText = this.trackInfoDialogView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.year_heading);
                    line = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.year_line);
                    TextView yearText = this.trackInfoDialogView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.shoutcast_heading);
                    line = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.description_heading);
                    line = this.trackInfoDialogView.findViewById(com.Pelretor.sjsungguh.kumerasaresah.R.id.description_line);
                    TextView descriptionText = this.trackInfoDialogView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; the saved offset from trackInfoScrollY then applies to the
                            // measured content.
                            final ScrollView scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio548739.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem was set by the context menu's info entry before showDialog(3), or
            // restored from the saved bundle.
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                // Live streams ask the remote status page only for a uri isNewHtml accepts;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // A bad status page is remembered in lastHtml, so it is not asked again.
                        Audio548739_StreamInfoCallback listener = new Audio548739_StreamInfoCallback(this, item);
                        pendingTask = new RemoteInfoTask(listener);
                        pendingTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {

                    this.pendingItem = item;
                    // The file's tags go into the info dialog with the item's title and
                    // description.
                    Audio548739_TrackInfoListener listener = new Audio548739_TrackInfoListener(this, item);

                    // Asset tracks are read through an asset file descriptor, with the playlist's
                    // folder put in front of the uri when set; for example folder "a" and uri
                    // "t.mp3" open "a/t.mp3". openFd throws IOException when the asset cannot be
                    // opened.
                    if (item.isAsset()) {
                        pendingTask = new AssetInfoTask(listener);
                        try {
                            String path = item.uri;

                            String directory = this.playlist != null ? this.playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                path = directory + "/" + path;
                            }
                            ((AssetInfoTask) pendingTask).execute(getAssets().openFd(path));
                        } catch (IOException ex) {

                            ex.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;

                            // The dialog is removed through the handler, so it happens after
                            // onPrepareDialog has returned, and the info dialog then opens with
                            // the item's title and description only.
                            if (this.handler != null) {
                                this.handler.post(new Audio548739_TitleOnlyInfoTask(this, item));
                            }
                        }
                    } else {
                        // Tracks that are not assets have their info read from the uri by a
                        // download task.
                        pendingTask = new DownloadInfoTask(listener);
                        pendingTask.execute(new String[]{item.uri});
                    }
                }
            } else {

                // There is no item to fetch, for example when the dialog is restored without one,
                // so the progress dialog is closed again and the failure is told in a toast.
                if (this.handler != null) {
                    this.handler.post(new Audio548739_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Fills the trackInfo fields from an item and fetched metadata and opens dialog 2. The work is
     * posted to the Handler, which was created on the main thread with the activity, so the dialog
     * calls run there even when a fetch task calls this from elsewhere; the pending fields are
     * cleared first so no fetch is saved as pending any more.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // With no metadata only the item title is used and the shoutcast text stays
                    // empty, so its section is hidden. Example with metadata: item title "Radio"
                    // and stream title "Song" give "Radio", two line separators, then "Song".
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio548739.this.trackInfoTitle = item.title;
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {

                            Audio548739.this.trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        } else {
                            Audio548739.this.trackInfoTitle = item.title;
                        }

                        // The shoutcast text has five lines: online or offline by status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // joined by the platform line separator.
                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    Audio548739.this.trackInfoShoutcast = shoutcast;

                    // Artist, album and year are set empty here, so those sections are always
                    // hidden in this path; the description comes from the item.
                    Audio548739.this.trackInfoArtist = "";
                    Audio548739.this.trackInfoAlbum = "";
                    Audio548739.this.trackInfoYear = "";
                    Audio548739.this.trackInfoDescription = item.description;

                    // A newly opened info dialog starts at the top rather than at an old scroll
                    // offset.
                    Audio548739.this.trackInfoScrollY = 0;

                    Audio548739.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri gives false, so a live
     * item without a uri goes straight to the empty-metadata dialog.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Binds AudioService with the START action and player type 0, binds AudioCacheService unless
     * already bound, and registers the three receivers on the process-local broadcast manager. The
     * null checks on each receiver make sure each is registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected runs
            // later on the main thread, not inside this call.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This runs before the new connection arrives, using whatever audioService reference is
        // still held from before; onServiceConnected refreshes the controls again once bound.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio548739_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true lets the task see isCancelled and leave its loop early;
        // onPostExecute is then not called.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or pending binding is undone. Resetting both flags lets the next onStart
        // bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle look the title view up again, and
        // a null seekBar ends the progressUpdater chain at its next tick.
        this.titleView = null;

        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * The share entry is forced into the toolbar with its own icon, or removed when sharing is
     * off. The refresh item is kept only when needRefresh is set and is held in refreshItem so
     * showRefreshAction can expand it later; a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.Pelretor.sjsungguh.kumerasaresah.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of
                // the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called each time the menu opens, so the checked shuffle and repeat radio items always follow
     * the stored preferences rather than a value set when the menu was built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.Pelretor.sjsungguh.kumerasaresah.R.id.shuffle_mode_off : com.Pelretor.sjsungguh.kumerasaresah.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_all;
                        break;

                    case OFF:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the overflow menu. The shuffle entries set the mode and still pass the item to the
     * superclass because handled stays false; the repeat entries do so only when there is no
     * playlist. Any item this switch leaves unhandled returns the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Intent intent;
        String message;
        switch (item.getItemId()) {
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.stop:
                // Stop is sent as an intent to the service's own class with its stop action, so
                // the command goes through the service's start handling instead of a direct method
                // call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio548739.this, audioService.getClass()));
                }
                break;
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.refresh:

                // The scroll position and playback state are saved before expansion replaces the
                // playlist.
                this.savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.share:
                message = "";
                // The share text comes from the service's now-playing text unless it is the
                // no_track string, followed by a space and the current item's uri when that item
                // has a shareable URL. Without a prepared service, the local playlist's current
                // item is used, and with neither the default text fills listening_to.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultTextProvider.getText(this, this.defaultTextId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:

                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Worked example: title "T", author "A", publisher "P" gives "T (A, P)", then a space and the
     * uri if the item is remote. With no title the uri is used alone, and an item with neither
     * gives an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {

        // The three values in brackets are read from the item's album, artist and year fields in
        // that order, and any non-empty result is wrapped in the listening_to string. When the
        // title is empty, the uri alone is used whether or not it is shareable.
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String author = audioItem.album;
                String narrator = audioItem.artist;
                String publisher = audioItem.year;
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasNarrator = (narrator != null && narrator.length() > 0);
                boolean hasPublisher = (publisher != null && publisher.length() > 0);
                if (hasAuthor || hasNarrator || hasPublisher) {
                    nowPlaying += " (";
                    if (hasAuthor) {
                        nowPlaying += author;
                        if (hasNarrator) {
                            nowPlaying += ", " + narrator;
                        }
                        if (hasPublisher) {
                            nowPlaying += ", " + publisher;
                        }
                    } else if (hasNarrator) {
                        nowPlaying += narrator;
                        if (hasPublisher) {
                            nowPlaying += ", " + publisher;
                        }
                    } else if (hasPublisher) {
                        nowPlaying += publisher;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                nowPlaying = "";
                String contentText = audioItem.uri;
                if (contentText != null && contentText.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Dispatches the control buttons by view id. Prev and next go to the service only while it
     * holds this playlist; otherwise they move the local playlist's index and redraw the rows, and
     * without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.play:
                // Play hands this screen's playlist to the service and asks it to play the
                // playlist's current index, or index 0 without a playlist, with player type 0.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio548739.this, audioService.getClass());
                    serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio548739.this, audioService.getClass()));
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio548739.this, audioService.getClass()));
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.prev:
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio548739.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.next:
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio548739.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
            // new state.
            case com.Pelretor.sjsungguh.kumerasaresah.R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case com.Pelretor.sjsungguh.kumerasaresah.R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * A negative index, such as RecyclerView's -1 for no position, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu in which the group id is the command and the item id is the
     * track index, so onContextItemSelected reads the index from getItemId. Groups: 6 info, 1 to 3
     * ringtone, notification and alarm, 4 share, 11 to 13 download actions, 14 play, 16 and 17
     * pause and stop, 18 restart and 19 delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // The info entry is added only when the index yields an item; for a null item
                    // the header falls back to a generic title, and the ringtone and share entries
                    // are still added.
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }

                // The download cache's entries, each for the items onContextItemSelected serves.
                boolean downloadable = item != null && item.isDownloadable() && !item.type.isLiveStream();
                if (downloadable) {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    if (audioCacheService != null) {
                        // The cancel entry needs the bound cache service, because cancelling is
                        // done only through it.
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                }
                menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the row the service is currently on in this
                // same playlist.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (current) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Restart needs the service, and either the row is the current one or the cache
                // service is bound so its stored value can be reset.
                if (audioService != null && (current || audioCacheService != null)) {
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
                }
                if (downloadable) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * Carries out context menu commands by group id, with the track index in the item id. An item
     * id of -1 and any unknown group go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        boolean logEvent = false;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) is what lets onPrepareDialog
                        // start the fetch for this row.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // The ringtone entries first need permission to write system settings; only
                    // once that is granted does setRingtoneWithPermission check storage
                    // permission, so the group number travels through both steps as the request
                    // code.
                    if (canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // The share intent is sent only when an item was found; otherwise a toast
                    // explains whether the item or the whole playlist was missing.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, DefaultTextProvider.getText(this, this.defaultTextId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: a PendingIntent for AudioService's PLAY action, with the track
            // index, playlist id, manager prefix, title and a second PendingIntent that reloads
            // the playlist file, is handed to the cache service to fire once the download is done.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a new request code from IdGenerator; with flags
                        // 0, getService returns an existing PendingIntent unchanged for a matching
                        // intent and code, so reusing a code could carry an earlier track's
                        // extras.
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent actionIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", itemId);
                        actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX", Audio548739_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio548739_PlaylistManager.createLoadIntent(this, "Audio548739_playlist.json");
                        actionIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, actionIntent, 0);
                        if (pendingIntent != null) {

                            // With the cache service bound the download is asked for directly;
                            // otherwise the same request is sent as a DOWNLOAD intent that starts
                            // the service with the autoplay PendingIntent in its extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {

                                Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {

                            Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                logEvent = true;
                break;
            // The current-track check is repeated because the service may have moved on since the
            // menu was built; pause only reaches the service for the row still playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, Audio548739.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, Audio548739.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart on the current track seeks the service to 0 and sets the cache's stored
            // value for the uri to 0; for any other row only the cache value is set, which needs
            // the bound cache service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(itemId), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {

                            intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * The request code and track index are stored in fields because onRequestPermissionsResult
     * receives only the request code and onActivityResult neither; both are set back to -1 when
     * the flow ends, whether granted or declined. The request codes 1 to 3 are the context menu
     * group numbers.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the storage request is asked only
            // after the user confirms the dialog; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(Audio548739.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio548739.this.permissionRequestCode);
                                break;
                            default:
                                Audio548739.this.permissionRequestCode = -1;
                                Audio548739.this.permissionTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio548739.this.permissionRequestCode = -1;
                        Audio548739.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone needs telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
     * each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.class);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; when granted, the stored track
     * index is set as that kind of sound, and when denied nothing happens. The pending fields are
     * cleared afterwards in every case, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings and, on OK, opens the system screen for this
     * package with request code 50; the answer is read again in onActivityResult because that
     * screen returns no grant result.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(Audio548739.this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
                        Audio548739.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio548739.this.permissionRequestCode = -1;
                        Audio548739.this.permissionTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio548739.this.permissionRequestCode = -1;
                Audio548739.this.permissionTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again; if granted and a
        // request is still stored, the flow continues into the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE turns it
     * off.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences; commit writes
     * synchronously. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {

        if (this.layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist with the current modes and owner class, hands it to the manager
     * through its static setter, then starts the EXPAND action with the four resource array ids,
     * the file name and a request to save when done. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548739_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548739/playlist_991218_417767_548739";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist playlist = expander.build();
        Audio548739_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548739_track_files);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548739_track_titles);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548739_track_descriptions);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548739_track_types);

        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548739_playlist.json");

        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh spinner runs until the expanded broadcast or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an expansion.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.action.LOAD", null, this, Audio548739_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548739_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.action.SAVE", null, this, Audio548739_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548739_playlist.json");

        // The playlist goes to the manager through the static setter before the SAVE intent, since
        // the intent carries only the file name.
        Audio548739_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True when the service holds this same playlist, whether or not it is playing at that moment.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls back to the saved
     * row, and handles a waiting auto-play request the same way onServiceConnected does.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548739));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist; a service paused or playing on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsSamePlaylist) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {

                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !serviceIsSamePlaylist) {

                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise refreshSpinning
     * records the request so onCreateOptionsMenu can start it when the menu is built.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Moves the local playlist to index and, when the adapter has an item there and the service is
     * present, hands the playlist to the service and sends its play action with that index.
     * Without a service only the local index changes.
     */
    private void playTrackAt(int index) {

        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio548739.this, audioService.getClass());
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                this.titleView = null;

                // When not yet bound, the play intent is reused to bind, and onServiceConnected
                // refreshes the controls; when bound, they are refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible. It does
     * nothing until the time view has been found.
     */
    private void resetBlink() {
        // Both the blinker and the time view must exist; before the time view has been looked up
        // this does nothing.
        if (this.statusBlinker != null) {
            if (this.currentTimeView != null) {
                this.statusBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {

        // The pause button shows only while playing on this playlist; exactly one of the two
        // buttons is visible after this call.
        boolean showPause = isPlaying && this.isPlayingPlaylist();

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

    /**
     * The time views are looked up lazily and cached, so these setters work before and after the
     * views are first needed.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {

        // statusText is set even when the title view cannot be found, so the saved state still
        // holds the latest text.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL, so with preferences available the
     * result is never null; the playlist, service and SEQUENTIAL fallbacks apply only if
     * getAppPrefs returns null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = this.getAppPrefs();
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, persists it and updates
     * the icon. The local list is shuffled when shuffle turns on, and the service's list is
     * shuffled only when its order differs from the local one; when both are the same object, the
     * one shuffle already shows in both.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean forceRebuild = true;
                if (this.playlist != null) {
                    forceRebuild = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (forceRebuild) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences preferences = this.getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as getShuffleMode: the stored preference, defaulting to OFF, comes first, so the
     * later fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = this.getAppPrefs();
        if (preferences != null) {
            String shuffleModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The service gets the mode through its setter, the local playlist through its field; the mode
     * is then stored so getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences preferences = this.getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes for any code that opens this
     * name, unlike savePlaybackState, which uses this activity's own preferences.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to the screen, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED starts a new expansion, SAVED loads the file with a
        // one-day age of 86,400,000 ms.
        if (this.playlistExpandable) {

            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio548739_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return Audio548739.sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.Pelretor.sjsungguh.kumerasaresah.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio548739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A toolbarColor of -1 leaves the controls background alone; toolbarTextColor goes to
     * applyColorTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            View background = findViewById(R.id.music_controls);
            if (background != null) {
                ((LinearLayout) background).setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(toolbarTextColor);
    }

    /**
     * Saves the info flow, the refresh state and the title text for onCreate to read back under
     * the same keys. The scroll offset is read from the live dialog only while it is showing;
     * otherwise the earlier trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoDialogView != null) {
                View view = this.trackInfoDialogView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Re-finds the seek bar every call. With the service on this playlist it fills in duration,
     * position, times and title, starts the once-a-second updater while playing and installs the
     * seek listener; otherwise it resets the controls to zero and the no_track title.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title view is not cached,
                    // no text is set or the text is the no_track string, so error messages and
                    // later updates are not overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Worked case: a position of -1 sets progress 0 and shows 0:00; any other
                    // value is shown through TimeFormatter.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls also reach this
                        // listener, and without the fromUser check each progress tick would seek
                        // the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                resetBlink();

                // Rows are redrawn so no row still shows a playing state after the service left
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the accent color; off loads the plain shuffle
     * drawable and uses the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                color = this.accentColor;
            } else {
                shuffle.setImageDrawable(getResources().getDrawable(com.Pelretor.sjsungguh.kumerasaresah.R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text rather than queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; back or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 in either field means no ringtone request is waiting; onActivityResult resumes only when
     * both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Turns AudioService broadcasts into control updates, and ignores them all while the service
     * holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present: valueOf throws for a null or unknown name.
                String stateName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");

                intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button at once and
                    // zeroes the position before any audio plays.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        resetBlink();
                        break;

                    // Paused swaps to the play button and starts the time blink, which resetBlink
                    // stops on the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);

                        resetBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After every state change the rows are redrawn so each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; non-empty text that arrives while the
                // service is stopped is blanked unless the title is already the no_track string,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
                if (error != null) {

                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the screen's playlist with the
     * manager's, apply the stored modes and reconcile the service; NOT_LOADED starts an expansion,
     * and ERROR stops the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it tells whether the service had
                // no playlist or was on the old one; only then is the new playlist handed to the
                // service afterwards.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio548739.this.playlist));

                Playlist.RepeatMode repeatMode = Audio548739.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548739.this.getShuffleMode();

                Playlist loadedPlaylist = Audio548739_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio548739.this.playlist = loadedPlaylist;
                    Audio548739.this.playlist.repeatMode = repeatMode;
                    Audio548739.this.playlist.shuffleMode = shuffleMode;
                    // The labelled block reconciles the service: a service on an unrelated
                    // playlist exits the block and keeps it. For a matching but changed playlist
                    // the service's current index is kept when it still points at the playing
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by uri, and the index is set only if valid.
                    setPlaylistBlock:
                    {
                        Playlist target = Audio548739.this.playlist;
                        if (audioService != null && target != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepareComparison();
                                if (!servicePlaylist.isSame(Audio548739.this.playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(target)) {
                                        break setPlaylistBlock;
                                    }

                                    int playingIndex = servicePlaylist.getCurrentIndex();
                                    if (playingIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(
                                            playingIndex), audioService.getCurrentItem())) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            playingIndex = target.indexOf(playingItem);
                                            if (playingIndex == -1) {
                                                playingIndex = target.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            playingIndex = -1;
                                        }
                                    }

                                    if (target.isValidIndex(playingIndex)) {
                                        target.setCurrentIndex(playingIndex);
                                    }
                                }

                                // The new playlist takes the service's playback state, and the
                                // service then gets the new playlist with start position 0.
                                target.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(target);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();

                    updateShuffleIcon(Audio548739.this.getShuffleMode());
                    updateRepeatIcon(Audio548739.this.getRepeatMode());

                    // The loaded playlist is saved back through the manager straight after being
                    // shown.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(Audio548739.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // A service paused on this playlist restarts the time blink, as in
                            // onServiceConnected.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio548739.this.playlist));

                Playlist.RepeatMode repeatMode = Audio548739.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548739.this.getShuffleMode();

                Playlist loadedPlaylist = Audio548739_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio548739.this.playlist = loadedPlaylist;
                    Audio548739.this.playlist.repeatMode = repeatMode;
                    Audio548739.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistBlock:
                    {
                        Playlist target = Audio548739.this.playlist;
                        if (audioService != null && target != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepareComparison();
                                if (!servicePlaylist.isSame(Audio548739.this.playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(target)) {
                                        break setPlaylistBlock;
                                    }

                                    int playingIndex = servicePlaylist.getCurrentIndex();
                                    if (playingIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(
                                            playingIndex), audioService.getCurrentItem())) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            playingIndex = target.indexOf(playingItem);
                                            if (playingIndex == -1) {
                                                playingIndex = target.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            playingIndex = -1;
                                        }
                                    }

                                    if (target.isValidIndex(playingIndex)) {
                                        target.setCurrentIndex(playingIndex);
                                    }
                                }

                                target.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(target);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();

                    updateShuffleIcon(Audio548739.this.getShuffleMode());
                    updateRepeatIcon(Audio548739.this.getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(Audio548739.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548739.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown STATUS name makes valueOf throw; only ERROR_EXPANDING changes the
                    // screen, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:

                            break;

                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One background pass that brings the cache's entries for this playlist in line with the files
     * on disk and with the service's playback. doInBackground reads the activity's playlist and
     * services from a worker thread and returns whether any entry changed; onPostExecute then
     * redraws the rows on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548739 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {

            boolean changed = false;
            // With both a playlist and the cache service, each item's entry is checked. A file
            // counts as found only if caching is enabled, the entry has a non-empty file name and
            // a file exists at getPath(uri); saved entries without such a file are marked not
            // downloaded, and DOWNLOADED entries become saved when it exists or NONE when it does
            // not.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();

                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), and isCurrentItem is only used together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    boolean cacheFileFound = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(
                                            uri)).exists());
                                    if (!cacheFileFound) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileFound = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(
                                            uri)).exists());
                                    if (cacheFileFound) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are downloaded when auto-download is on and the
                                // item is a downloadable, non-live track; PLAYING and STREAMING
                                // marks are set to STOPPED on every item except the service's
                                // current one.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING from the service while
                            // playing, or PAUSED while paused; a stopped service leaves its entry
                            // as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, since no item can be the
                    // current one.
                    boolean cacheFileFound;
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    cacheFileFound = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(
                                            uri)).exists());
                                    if (!cacheFileFound) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileFound = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(
                                            uri)).exists());
                                    if (cacheFileFound) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boxed result is what onPostExecute receives as its Object argument.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled pass or one that changed nothing leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
