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
 * Handles row clicks and row context menus for PlaylistAdapter, and clicks on the player control
 * buttons that onCreate wires to this activity.
 */
public class Audio548736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Static
    //
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    //
    // Instance variables
    //
    private CacheSyncTask cacheSyncTask;
    /**
     * Scroll offset of the track info dialog's description. onSaveInstanceState reads it from the
     * live view, onCreate restores it, onPrepareDialog reapplies it after layout, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. fillTrackInfo sets them, they are saved
     * and restored with the instance state, and onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only local broadcasts are used. onCreate obtains this before onStart registers the three
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheApi cacheBinding;
    /**
     * Set when cacheServiceConnection connects and cleared on disconnect. Every caller checks it
     * for null, because menu actions and the sync task can run before the binding completes.
     */
    private AudioCacheService audioCacheService;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most UI paths treat
     * null as "no player available" and fall back to list-only behavior.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears the flag;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Flipped on each blink tick to alternate the current time label between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Guards both the cache service bind in onStart and the matching unbind in onStop, so each
     * bind gets one unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for playlists that
     * must be expanded from resources, and it survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist's resources need expanding by the playlist manager. It decides
     * between loading and building in onCreate, whether onStop saves the list, and whether
     * onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * doesn't bind again; onStop unbinds when either this or serviceConnected is set.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceConnected = false;
    /**
     * These show flags gate the context menu entries, the share action and the share item. They
     * start as true here.
     */
    private boolean showAlarmMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    private boolean showRingtoneMenu = true;
    /**
     * True while the track info dialog should be showing; OK or cancel clears it. A restored true
     * value makes onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Tint colors for the player controls. applyToolbarColors replaces both once the toolbar theme
     * or swatch is known; the repeat and shuffle indicators switch between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshList or onServiceConnected consumes it once and resets it to -1 whether or not it
     * played.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These two fields carry the sound request code (1 to 3) and the row through the confirm
     * dialog, the system settings screen and the permission result, whose callbacks don't receive
     * the row. -1 means nothing is pending, and every outcome resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Text style id used to build the share fallback text; it stays -1 until onCreate resolves it.
     */
    int defaultTextId = -1;
    private int toolbarColor;
    /**
     * Item whose info dialog 3 should fetch. It is saved as a Parcelable so a recreated activity
     * can resume the fetch, and it is cleared once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The running background info fetch. The progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    InfoTask trackInfoTask;
    /**
     * Null before the options menu is created and whenever the menu has no refresh item;
     * showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the RecyclerView. It is replaced when the manager broadcasts a loaded or
     * expanded list, or when onServiceConnected adopts the service's own object for the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text passed to setTrackTitle. Later updates compare it with the no_track string to
     * decide whether to overwrite it, and it is saved so the title survives recreation.
     */
    private String statusText;
    /**
     * Cached views, looked up lazily because the player controls come from a ViewStub.
     * trackTitleView is set to null in playTrack and onStop so that the next setTrackTitle looks
     * it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Compared by isNewHtml. A live stream whose uri equals this value skips the remote metadata
     * fetch. Volatile, so a write made on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Private classes and methods
    //
    private String describeItem(AudioItem item) {
        // Builds the share text. Title "T", album "A" and artist "B" give "T (A, B)". A title
        // alone gives "T". A shareable item adds " " and its URI. Without a title the URI alone is
        // used. A null item yields an empty string, which the callers replace.
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Album, artist and year are joined by ", " inside parentheses, always in that
                // order; for example, artist "B" and year "Y" without an album give "T (B, Y)",
                // and a year alone gives "T (Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    description = title + " (";
                    if (haveAlbum) {
                        description = description + album;
                        if (haveArtist) {
                            description = description + ", " + artist;
                        }
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveArtist) {
                        description = description + artist;
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }

                // Append the URI
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String fromUri = item.uri;
                if ((fromUri != null) && (fromUri.length() > 0))
                    description = item.uri;
            }
        }

        // Return the "listening to" base string plus the description
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * The argument is a concrete color or the 0xffffffff marker, which means "use the theme".
     * Passing that exact opaque white value therefore also selects the theme color. If the
     * toolbar_theme attribute resolves to 0, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        // If the color isn't specified, take it from the toolbar theme
        if (color == 0xffffffff) {
            int style = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (style != 0) {
                // Get the theme from the style, and the color from the theme
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, style));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Derive the inactive color from the toolbar theme
        inactiveColor = activeColor;
        // The theme is resolved again so that an inactive color is derived even when an explicit
        // active color was passed. Without a theme, inactive simply equals active.
        int style = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style),
                    activeColor);
        }

        // Set the control colors
        ImageView playImage = findViewById(R.id.play);
        // Each view is checked for null because the controls come from a ViewStub whose inflation
        // can fail.
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch to the active tint when a mode is on.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the analytics event name, which is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a sound type code into its display name for error toasts. The codes 1, 2 and 4 are the
     * values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId = 0;

        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            case 4:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has
     * phone service. Each failure shows a long toast and returns without starting
     * SetRingtoneService.
     */
    private void setAsSound(int whichItem, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(whichItem)) {
                item = playlist.getItem(whichItem);
            } else {
                item = null;
            }
            if (item != null) {
                // A live stream can't be used as a sound
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without phone service there's no support for ringtones
                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item itself travels as an extra, together with the playlist folder, so the
                // service can find the file without access to this activity.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request before checking the storage permission, because
     * onRequestPermissionsResult only receives the code. When the permission is already held the
     * sound is set at once and the pending values are reset; when a request is in flight they stay
     * set until the result arrives.
     */
    private void setRingtoneWithPermission(final int requestCode, int whichItem) {
        // Save state
        pendingRequestCode = requestCode;
        pendingTrackIndex = whichItem;

        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog attaches this one listener to both OK and Cancel,
                            // so the which argument is what tells them apart.
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The saved code is passed as the request code, so the
                                        // grant result lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat
                                                .requestPermissions(Audio548736.this,
                                                        new String[]{Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Reset
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // We can request it directly
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1:
                    setAsSound(whichItem, 1);
                    break;

                case 2:
                    setAsSound(whichItem, 2);
                    break;

                case 3:
                    setAsSound(whichItem, 4);
                    break;
            }

            // Reset
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTime(String time) {
        // We must use findViewById the first time, because the player controls may not have
        // been inflated yet
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        // We must use findViewById the first time, because the player controls may not have
        // been inflated yet
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is saved even when the view is not found yet, so the value survives recreation
     * and later comparisons still work.
     */
    private void setTrackTitle(String title) {
        // Save for later
        statusText = title;

        // We must use findViewById the first time, because the player controls may not have
        // been inflated yet
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. The Playlist
     * object goes through the manager's static setter, while the intent carries only the resource
     * ids, the output file name and the save flag. The receiver handles PLAYLIST_EXPANDED, or
     * ERROR with ERROR_EXPANDING, and hides the refresh progress shown at the end of this method.
     */
    private void expandPlaylist() {
        // Expand the playlist data
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548736_PlaylistManager.class);

        // Get data from preferences
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same path string that onCreate uses when it builds the playlist directly from resources.
        builder.path = "Audio548736/playlist_991218_417767_548736";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes are read from preferences, so the expanded list starts with the user's last
        // shuffle and repeat choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Set the playlist so that we don't have to manage threads to communicate
        Audio548736_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the extras
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548736_track_files);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548736_track_titles);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548736_track_descriptions);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548736_track_types);

        // Save the result
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
                "Audio548736_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the operation
        startService(intent);

        // Show the user that an operation is in progress
        showRefreshAction();
    }

    /**
     * maxAge is in milliseconds: onCreate passes a day or 0, and onRestart passes a day. The
     * receiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.action.LOAD",
                null, this, Audio548736_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
                "Audio548736_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Records the index in the activity's playlist first, then looks the item up through the
     * adapter, so nothing plays before refreshList has set an adapter. Without a bound service
     * only the index changes.
     */
    private void playTrack(int whichItem) {
        // Save the currently selected track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(whichItem);
        }

        // Get a reference to the selected item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(whichItem);
        }

        // Play the selected item
        if (item != null) {
            // Be sure we're set up in case we went to the background
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Starting position 0 with auto-resume off makes the chosen track begin at its
                // start.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", whichItem);

                startService(serviceIntent);

                // Clear a title displayed previously
                trackTitleView = null;

                // Bind to the AudioService service
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    // Update the player UI
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls back to the
     * "listIndex" that savePlaybackState stored. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so playback in progress is never interrupted.
     * For example, launching with AutoPlayTrack 3 while the service is paused on this same
     * playlist plays nothing and still clears autoPlayTrack. Without a bound service both
     * auto-play values are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set the playlist in the list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio548736));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position (if any)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Per-activity preferences, which are separate from the named file getPrefs returns.
        if (prefs != null) {
            final int newStartPosition = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(newStartPosition);
            }
        }

        // Start playing or keep playing the appropriate track
        if (playlist != null) {
            // Be sure we're set up in case we went to the background
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the flag reset below is skipped.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, so any activity using the
     * same name shares them. The list position uses getPreferences instead, which is private to
     * this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf throws IllegalArgumentException on
     * an unknown stored name. Because valueOf never returns null, the fallback chain below runs
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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

    /**
     * Same scheme as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default. In the
     * fallback the playlist's mode is returned directly.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex", plus
     * the playlist's playback state name and current index. It returns without saving when there
     * is no layout manager. commit() writes synchronously; this runs from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
        final int viewPosition;
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            viewPosition = pos;
        } else {
            return;
        }

        // Save the position of the file
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", viewPosition);

                // Save the state of the player
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Save
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist passes isSamePlaylist against the
     * activity's list. It says nothing about whether audio is playing. The receivers and most
     * control updates are gated on it.
     */
    private boolean isPlayingCurrent() {
        boolean isPlayingCurrent = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isPlayingCurrent = playlist.isSamePlaylist(currentPlaylist);
        }

        return isPlayingCurrent;
    }

    /**
     * Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so this returns
     * true; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasPermission = false;
            }
        }

        return hasPermission;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE, a
     * device without a telephony radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Show it once the menu has been created
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call because onStop sets it to null. When the service is
     * playing this playlist, the method fills the duration, position and title, and while audio is
     * playing it starts progressTask, which repeats every second. Otherwise it resets everything
     * to "0:00", shows the no_track text and repaints the rows. While the service is not yet
     * prepared, only the progress is reset to 0.
     */
    private void updatePlayerUi() {
        // If we're playing, update the controls
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when nothing or the placeholder is shown,
                    // so a title already set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, and the label then shows
                    // "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1
                            ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Changes made by setProgress calls in this class arrive with fromUser
                        // false and are ignored, so only user drags seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time; if the service has meanwhile moved
                                // to another playlist, the label follows the thumb but no seek is
                                // sent.
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Update the play/pause buttons
                updatePlayButtons(audioService.isPlaying());
            } else {
                // No track
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Update tracks in the list view
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when isPlaying is true and the
     * service is on this playlist; for example, isPlaying true while the service plays another
     * list still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final int latestVisibility
                = isPlaying && isPlayingCurrent() ? View.GONE : View.VISIBLE;

        // Update the play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (latestVisibility == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (latestVisibility == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the label visible after stopping, so a blink cycle can't leave it hidden. Nothing
     * happens until both the timer and the label exist.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Like expandPlaylist, this passes the Playlist through the manager's static setter. The file
     * name matches the one loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.action.SAVE",
                null, this, Audio548736_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
                "Audio548736_playlist.json");
        Audio548736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns false for a null uri and for the uri stored in lastBadHtml, and true otherwise.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Requires a bound cache service and a non-empty name, asks the service for the file path and
     * checks it with File.exists. CacheSyncTask passes item URIs as names.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * With real metadata, the title gets the stream title after two line separators; for example,
     * "Radio" and "Song" give "Radio", an empty line, then "Song". The status block then lists
     * online or offline, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without metadata only the item title is set. Artist, album and year are always emptied, so
     * dialog 2 hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Compared by reference with TrackMetadata.empty(), so only that exact object counts as
        // "no metadata".
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            // A status of 0 means offline; any other value means online.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called off the UI thread, so the dialog work is posted to the handler. The task and
     * pendingItem are cleared at once, so onSaveInstanceState no longer records a pending fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info dialog
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields filled just
                    // above into the view.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon with
     * the active tint, and ALL_TRACKS shows the repeat icon with the active tint. Any other value
     * gets the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int newColor;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, commits it to
     * preferences and shows the toast. Later getRepeatMode calls read the stored value, so the
     * preference is what menus and later loads follow. A null or empty toastText, as the options
     * menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Tell the service, if bound
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Tell the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Indicate the new state
        updateRepeatIndicator(mode);

        // Save for later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the new status
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share onOKClick, so the listener has to check which button was pressed. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOKClick,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio548736.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOKClick)
                .setNegativeButton(android.R.string.cancel, onOKClick)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint, while SHUFFLE only changes the tint
     * to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            final int newColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;

                case SHUFFLE:
                    newColor = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's list when turning shuffle on. The service's list is shuffled only
     * when it doesn't already have the activity's order, so a service holding the same object,
     * which is already shuffled above, keeps the order the rows show. Switching to SEQUENTIAL only
     * sets the mode on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Update the playlist
        if (playlist != null) {
            // Tell the playlist how to play
            playlist.shuffleMode = mode;

            // Play the playlist according to the user's preference
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service, if bound
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Tell the playlist how to play
            servicePlaylist.shuffleMode = mode;

            // Play the playlist according to the user's preference
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null)
                    || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Change the image displayed
        updateShuffleIndicator(mode);

        // Save for later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the new status
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queuing separate
     * toasts.
     */
    private void showToast(String message) {
        // Show the new status
        if ((message != null) && (message.length() > 0)) {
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
     * Saves the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then resumes with the
     * saved code and row.
     */
    private void requestWriteSettingsPermission(final int requestCode, int whichItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = whichItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Reset
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives newPlaylist to the service while keeping the track it is on. If the service's list
     * fails isSame against the activity's playlist, which callers have already set to newPlaylist,
     * and also fails isSamePlaylist against it, nothing is handed over. Otherwise the service's
     * index is kept when it still points at the service's current item; if not, the item is found
     * in the new list by item and then by URI. For example, an older copy playing track X at index
     * 4, with X at index 6 in the new list, sets index 6; when no match is found, the index is
     * left as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the isSame and isSamePlaylist comparisons below.
                Playlist.prepareComparison();

                // Only adopt the service's position if it plays the same list
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Preserve the position
                    int updatedPosition = servicePlaylist.getCurrentIndex();
                    if ((updatedPosition == -1) || !AudioItem.sameTrack(
                            servicePlaylist.getItem(updatedPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            updatedPosition = newPlaylist.indexOf(serviceItem);

                            // Try to match the URI
                            if (updatedPosition == -1) {
                                updatedPosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            updatedPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(updatedPosition)) {
                        newPlaylist.setCurrentIndex(updatedPosition);
                    }
                }
                // The service's playback state is copied so the new list reports the same state
                // the player is in.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //
    // Private final data
    //
    private final Handler handler = new Handler();

    //
    // Inner classes
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's static current playlist, apply the modes
         * from preferences, sync the service, and refresh the rows and indicators. LOADED also
         * saves the list again, refreshes the player UI and resumes blinking when paused, while
         * EXPANDED hides the refresh progress. NOT_LOADED falls back to an expansion, and an ERROR
         * with ERROR_EXPANDING also hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist also counts as playing the current one.
                final boolean wasPlayingCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode activityMode = getRepeatMode();
                Playlist.ShuffleMode activityShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio548736_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes stored in preferences override whatever the loaded file carried.
                    playlist.repeatMode = activityMode;
                    playlist.shuffleMode = activityShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle/repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    if (wasPlayingCurrent) {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player UI
                    updatePlayerUi();

                    // Repaint if paused
                    if ((audioService != null) && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist data
                expandPlaylist();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Are we playing the current playlist?
                final boolean wasPlayingCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat and shuffle modes
                Playlist.RepeatMode activityMode = getRepeatMode();
                Playlist.ShuffleMode activityShuffleMode = getShuffleMode();

                // Get the newly-expanded list
                final Playlist list = Audio548736_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = activityMode;
                    playlist.shuffleMode = activityShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle/repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingCurrent) {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Done
                hideRefreshAction();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorStatus = intent.getStringExtra(
                        "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name it doesn't know.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Done
                            hideRefreshAction();
                            break;

                        // Load and save errors need no UI change here; the list keeps whatever it
                        // showed before.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * STATE_CHANGED updates the controls for the new state and then repaints the rows.
         * POSITION_CHANGED moves the seek bar only if it has already been looked up.
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message in place of
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We're only interested in state changes if we're playing the current playlist
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
                // Set the appropriate state
                String name = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
                intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // The play and pause buttons switch to pause while a track is loading, and
                    // position and time are reset to the start.
                    case Preparing:
                        // Save the new track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Prepare the UI
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Clear the screen
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // Clear track title
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // A paused player makes the current time label blink until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the player is stopped and a real title
                // is shown, new text clears the title; for example, "Song" on screen and a
                // broadcast of "Song 2" leave an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the existing track title since we're stopped and the real title
                    // was set.
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and reads the activity's playlist and services, then
     * returns whether any cache entry changed; onPostExecute repaints the rows on the UI thread
     * when it did. cacheServiceConnection starts it and onStop cancels it, and both loops stop
     * early once isCancelled reports true.
     */
    final class CacheSyncTask extends AsyncTask
            <Object, Object, Object> {
        /**
         * Set by cacheServiceConnection before execute; the background work reads all its state
         * through it.
         */
        Audio548736 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object
        doInBackground(Object[] things) {
            boolean updated = false;

            // Returns false right away when there is no list or no cache service to reconcile.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return new Boolean(updated);
            }

            // Make sure the audio cache data is up-to-date
            boolean autoCache = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item.
                boolean currentItemInPlaylist
                        = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = currentItemInPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int i = 0;
                     (i < itemCount) && !isCancelled();
                     ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean currentItemMatches = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A saved entry whose file is missing, or whose auto-cache setting is
                            // off, is marked not downloaded. An unsaved DOWNLOADED entry becomes
                            // saved when the file exists and auto-cache is on, and is reset to
                            // NONE otherwise; both count as updates. For example, with auto-cache
                            // on, a saved item whose file was deleted gets setDownloaded false.
                            if (cacheItem.saved) {
                                if (!(autoCache && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.cachedFileExists(url)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState itemCacheState = cacheItem.state;
                            // With auto-download on, queued downloadable items that are not live
                            // streams start downloading here. Entries marked playing or streaming
                            // that are not the service's current item in this list are set to
                            // STOPPED.
                            if (autoDownload && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Start the download
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemCacheState == CacheItem.CacheState.PLAYING)
                                    || (itemCacheState == CacheItem.CacheState.STREAMING)) {

                                if (!currentItemInPlaylist || !currentItemMatches) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED; a stopped
                        // player leaves its status untouched.
                        if (currentItemInPlaylist && currentItemMatches) {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                activity.audioCacheService.setStatus(url, state);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only check the cached files
                int itemCount = activity.playlist.size();
                // Same file reconciliation without play states. continue skips entries that are
                // already consistent, so updated is set only when a status was actually written.
                for (int i = 0;
                     (i < itemCount) && !isCancelled();
                     ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                if (autoCache && activity.cachedFileExists(url)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCache && activity.cachedFileExists(url)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            // A cancelled task doesn't repaint; otherwise a true result refreshes every row.
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Instance data
    //
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate; the receivers and playback paths call getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    private Toast toast = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceConnected = true;

            // Update the player UI
            updatePlayerUi();

            // Repaint if paused
            if ((audioService != null) && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Use the activity's list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's list - the saved playlist is the same as the service's
                    // playlist
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Update the track list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // It never interrupts the current playlist, as in the list's refresh.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle/repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            // Set/restore the current audio cache
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548736_cache.dat");

            // Bring the rows' cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548736.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the layout doesn't shift. The task starts on Paused, and stopBlinking ends
     * it with the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes position and time, then posts itself again after 1000 ms while the service is
     * playing. The chain ends when playback stops, the service is gone, or onStop has set the seek
     * bar to null. ProgressBar clamps the -1 of an unknown position to its minimum.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    //
    // List callbacks
    //
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu group ids select the action, and the item id carries the track position;
     * onContextItemSelected reads both back. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info, and 11 to 19 for the cache and playback. The ringtone entry appears only on
     * devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since handler 6 needs one
                // to fetch from.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback entries, each for the items onContextItemSelected serves
            boolean downloadable = (item != null) && item.isDownloadable() && !item.type.isLiveStream();
            if (downloadable) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row the service is on within this same
            // playlist.
            boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs the player. For a row that isn't current it also needs the cache
            // service, because it then only clears the stored position.
            if ((audioService != null) && (current || (audioCacheService != null))) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (downloadable) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    //
    // Activity methods
    //
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548736_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle the result from android.permission.WRITE_SETTINGS
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go with the permission if available
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and plays the list's current index, or 0
     * without a list. Pause and stop forward the service's actions. Prev and next move the service
     * when it plays this list; otherwise they only move the list's index and repaint, and nothing
     * plays. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Be sure we're set up in case we went to the background
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Play/resume the selected item
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                // isPlayingCurrent returns true only with a bound service, so audioService is
                // non-null here.
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the menu ID
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Get the item group
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Set the selected item as the device's ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, rowIndex);
                    } else {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                    return true;
                }
                return true;
            }

            case 2: {
                // Set the selected item as the device's notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {

                        setRingtoneWithPermission(2, rowIndex);
                    } else {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                    return true;
                }
                return true;
            }

            case 3:
                // Set the selected item as the device's alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, rowIndex);
                    } else {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                    return true;
                }
                return true;

            case 4: {
                if (showShareMenu) {
                    Intent intent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            // When describeItem gives an empty string, the share text falls back
                            // to the default text.
                            String summary = describeItem(audioItem);
                            message = summary.length() > 0 ? summary : getString(
                                    R.string.listening_to,
                                    DefaultTextProvider.getText(
                                            this, defaultTextId));

                            // Create the sharing intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Share the track
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }

            case 6: {
                // Get the track info for the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog(3)
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
        }

        // Cache and playback menu items
        switch (groupId) {
            case 11:
                // Play the track once it's cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    boolean isValidItem = true;
                    if ((audioItem == null) || !audioItem.isDownloadable()
                            || audioItem.type.isLiveStream()) {
                        isValidItem = false;
                    }
                    if (isValidItem) {
                        // Two distinct generated request codes keep the load and play
                        // PendingIntents apart. With flags 0, an existing PendingIntent that
                        // matches an earlier one is reused with its old extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY",
                                null, this, AudioService.class);
                        // Targets AudioService with the literal play action instead of asking the
                        // bound service, so the intent can be built even without a binding.
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        // Add the playlist manager prefix
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548736_PlaylistManager.getActionPrefix());

                        // Add the title to the intent
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);
                        }

                        // Add a load intent to the play intent
                        Intent loadIntent = Audio548736_PlaylistManager
                                .createLoadIntent(this, "Audio548736_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Create an intent used to play the correct track from the
                        // playlist (once it's cached)
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the pending play intent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                // Start the download through the cache service
                                Intent downloadIntent = new Intent(
                                        "com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY",
                                        true);
                                // Use the autoplay intent
                                downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }
                return true;

            case 12:
                // Download the selected item
                if (playlist != null) {
                    // Same validity rules as case 11, but nothing plays once the download
                    // completes.
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    boolean isValidItem = true;
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        isValidItem = false;
                    }
                    if (isValidItem) {
                        if (audioCacheService != null) {
                            // Use the service
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Start the service with the download intent
                            Intent downloadIntent = new Intent(
                                    "com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (playlist != null) {
                    // Cancelling works only through a bound cache service.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            // Use the service
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                // Play the selected track
                playTrack(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Only the row the service is on in this playlist is paused; starting position and
            // auto-resume are reset first.
            case 16:
                // Pause the selected track if it's the current one
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentSelection =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(rowIndex);
                        if (isCurrentSelection) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            case 17:
                // Stop playing the current track if we're playing it
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentSelection =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(rowIndex);
                        if (isCurrentSelection) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                }
                return true;

            // For the current row, playback seeks to 0 and the cached value for its URI is
            // cleared. For another row with the cache bound, only that value is cleared. For
            // example, row 5 not playing, with the cache bound, calls setValue on row 5's URI with
            // 0 and repaints the list.
            case 18:
                // Restart playback
                if (audioService != null) {
                    boolean updated = false;

                    if (playlist != null) {
                        boolean isCurrentSelection
                                = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(rowIndex);
                        if (isCurrentSelection) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(rowIndex), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            // Clear the bookmark
                            audioCacheService.setValue(playlist.getUri(rowIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            // Repaint the playlist
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // starts the service with the item's URI.
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Use the service
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            // Start the service with the delete intent
                            Intent deleteIntent = new Intent(
                                    "com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548736_activity_title);

        // Create the player controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id unchanged instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the button handlers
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
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the list
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its size does not depend on the adapter's contents, so content
        // changes don't force a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the correct text style
        if (defaultTextId == -1) {
            defaultTextId = DefaultTextProvider.getDefaultTextId(this);
        }

        // Restore instance state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as restoring track info, which makes the saved
            // playlist load with a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore playback state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the playlist data unless the playlist manager is already loading it
        if (!Audio548736_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does the playlist have resources?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548736_track_types, R.array.Audio548736_track_files);
            if (playlistExpandable) {
                // Indicate that we're expanding
                needRefreshAction = true;

                // Load the playlist; accept a saved one up to a day old unless track info is shown
                long expiryTime
                        = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // DateUtils.DAY_IN_MILLIS is 86400000 ms.
                loadPlaylist(expiryTime);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio548736/playlist_991218_417767_548736";
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without a round trip through the manager.
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio548736_track_files,
                        R.array.Audio548736_track_titles,
                        R.array.Audio548736_track_descriptions,
                        R.array.Audio548736_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Initialize the list
                refreshList();
            }
        } else {
            // A recreated activity keeps the flags restored from the bundle; only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                // Does the playlist have resources?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548736_track_types, R.array.Audio548736_track_files);
                needRefreshAction = playlistExpandable;
            }

            // See whether we're still expanding the playlist
            if (Audio548736_PlaylistManager.isExpanding(this)) {
                // Indicate in the action bar that we're expanding
                showRefreshAction();
            }
        }

        // Set the stream so that the volume controls are correct
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the custom banner ad
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Take the control colors from the toolbar theme
        applyToolbarColors(0xffffffff);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use the original image
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress wheel (if it happened before onCreateOptionsMenu was called)
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the delayed ad load fires.
        super.onDelayedAdLoad();

        // Show the custom banner ad
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh: {
                // Save the playback state information
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.share: {
                // Create the content
                String message = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    // Use the now playing text of the service
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            // Append the URI
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultTextProvider
                            .getText(this, defaultTextId));
                }

                // Create the sharing intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                // Share the track
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                // Stop playback in the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:

                handled = false;
        }

        // Did we handle a menu choice?
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides its heading, rule and text when the value is empty.
     * Dialog 3 starts the background fetch of track info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while the flag is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the title
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }

                    // Set the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show any SHOUTcast data
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case 3: {
                // Start getting the track info in the background
                if (pendingItem != null) {
                    // Live streams fetch stream metadata unless the uri equals lastBadHtml; in
                    // that case the dialog opens at once with empty metadata, showing only the
                    // title and description.
                    if (pendingItem.type.isLiveStream()) {
                        // Get the stream metadata for this URL
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;

                            Audio548736_StreamInfoCallback callback
                                    = new Audio548736_StreamInfoCallback(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                            break;
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        Audio548736_TrackInfoListener callback =
                                new Audio548736_TrackInfoListener(this, item);

                        // Assets are opened through openFd, with the playlist folder joined in
                        // front; for example, folder "music" and uri "a.mp3" give "music/a.mp3".
                        // openFd throws for a missing or compressed asset, and that case falls
                        // back to a title-only task.
                        if (item.isAsset()) {
                            // Use an AssetInfoTask
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String fromUri = item.uri;
                                Playlist playlist = this.playlist;
                                String folder = playlist != null ? playlist.folder : null;

                                String path;
                                if (folder != null && !"".equals(folder)) {
                                    // Get the full path
                                    path = folder + "/" + fromUri;
                                } else {
                                    path = fromUri;
                                }

                                // Get an asset FD for the file
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                final AudioItem selectedItem = item;
                                if (handler != null) {
                                    handler.post(new Audio548736_TitleOnlyInfoTask(this, selectedItem));
                                }
                            }
                        } else {
                            // Items that are neither assets nor live streams are fetched by URI
                            // through DownloadInfoTask.
                            DownloadInfoTask task = new DownloadInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, an error task is posted in place of a fetch.
                    if (handler != null) {
                        handler.post(new Audio548736_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode menu item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:

                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the selected item as the device's ringtone
                    setAsSound(pendingTrackIndex, 1);
                }

                break;
            }

            case 2: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the selected item as the device's notification sound
                    setAsSound(pendingTrackIndex, 2);
                }

                break;
            }

            case 3: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the selected item as the device's alarm sound
                    setAsSound(pendingTrackIndex, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clean up
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we're expandable, see what happened
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status
                    = Audio548736_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save instance state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save playback state info
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Init and register for AudioServiceReceiver broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.Pelretor.sjsungguh.kumerasaresah.Audio548736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Update/initialize the application UI
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist on exit
        if (playlistExpandable) {
            if (!Audio548736_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister for AudioServiceReceiver broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for SetRingtoneReceiver broadcasts
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for PlaylistManagerReceiver broadcasts
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear member variables
        trackTitleView = null;
        seekBar = null;

        // Hide the progress wheel
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // Remember the color
        if (color != -1) {
            toolbarColor = color;

            // Set the background color of the player controls background
            LinearLayout layout
                    = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Show the correct control colors
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do here
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
