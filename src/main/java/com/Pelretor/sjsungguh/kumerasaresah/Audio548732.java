/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and manages
 * downloads through a bound AudioCacheService. Expandable playlists are loaded from or expanded
 * into a saved JSON file by Audio548732_PlaylistManager, whose replies reach
 * PlaylistManagerReceiver as local broadcasts; fixed playlists are built from resource arrays in
 * onCreate. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, cancels the cache sync and undoes those bindings and registrations. Shuffle and repeat
 * modes persist in shared preferences. Track context-menu entries carry the action as group id and
 * the track index as item id.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio548732 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances of this activity and used only by isParentReachable, which passes
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Created while the activity is constructed, so it posts to the main thread's queue;
     * showTrackInfo and the track-info lookup paths in onPrepareDialog post through it so that
     * dialog changes run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private static boolean featureEnabled = true;
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate fills it once from DefaultTextProvider, and both share
     * paths use it for the fallback text when no track label can be built.
     */
    int defaultTextId = -1;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it with a loaded or expanded
     * playlist, onCreate builds it directly for non-expandable playlists, and onServiceConnected
     * swaps in the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. Together with serviceBound it stops onStart from
     * binding again while a bind is pending, and it tells onStop that unbindService must be
     * called.
     */
    private boolean serviceBinding = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters the three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Pending ringtone request: the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * the track index are held here across the rationale dialog, the system permission prompt and
     * the write-settings screen. -1 in both means nothing is pending; the dialogs' decline paths,
     * onRequestPermissionsResult and onActivityResult reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * These receiver fields are non-null exactly while the receiver is registered, which is how
     * onStart and onStop decide whether to register or unregister.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. Later code such as playTrack and refreshPlayerState calls
     * recyclerView.getAdapter() without a null test, so onCreate must have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Cached view lookups: each setter finds its view with findViewById only while the field is
     * null. onStop clears trackTitleView and seekBar so they are found again after a restart, and
     * refreshPlayerState re-finds the seek bar on every call.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created lazily by showToast and then reused, with its text changed before each show, so
     * successive messages go through a single Toast object.
     */
    private Toast toast = null;
    /**
     * Tints for the music controls; applyTheme replaces both values. activeColor colors the play,
     * pause, previous and next buttons, the title, the two times and enabled mode icons, while
     * inactiveColor colors shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Feature switches checked both when the track context menu is built and again when its
     * entries are handled; shareActionVisible decides whether the toolbar keeps the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; its OK and cancel listeners clear it. It is saved as
     * "ShowingTrackInfo", and when restored it makes onCreate request the playlist file with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog: fillTrackInfo sets them, onPrepareDialog(2) shows each in
     * its own section and hides empty ones, and they survive recreation through the TrackInfo
     * instance-state keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up. showTrackInfo, a failed asset open, the progress
     * dialog's cancel and onDestroy clear it. While set it is saved as "GettingTrackInfo", which
     * onCreate then treats as a lookup being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup started by onPrepareDialog(3); it is cancelled with cancel(true) when the
     * progress dialog is cancelled and in onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals it skips the remote request in
     * onPrepareDialog(3) and shows empty metadata at once. volatile makes a write from one thread
     * visible to reads on another; the value is saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True only for a non-null uri that differs from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Clears the lookup fields at once, then posts the dialog switch through uiHandler so the
     * dialog work runs on the main thread whichever thread calls this. The posted step fills the
     * info fields before showDialog(2), because onPrepareDialog(2) reads those fields to build the
     * sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it again through onCreateDialog.
                    removeDialog(3);
                    Audio548732.this.fillTrackInfo(item, metadata);
                    // A new lookup opens at the top; onPrepareDialog(2) scrolls the description to
                    // this offset after layout.
                    Audio548732.this.trackInfoScrollY = 0;
                    Audio548732.this.showingTrackInfo = true;
                    showDialog(2);
                    Audio548732.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the info fields from an item and optional stream metadata. Artist, album and year are
     * blanked on both branches, so onPrepareDialog(2) hides those three sections, and the stream
     * status section gets text only when metadata is present.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String info;
        // The != test compares references, so only the exact object returned by
        // TrackMetadata.empty() counts as empty; metadata with the same content in another
        // instance takes this branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // With a stream title the dialog title is the item title, two line separators and the
            // stream title, so "Radio" and "News" show as "Radio", a blank line, then "News";
            // without one it is the item title alone.
            this.trackTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + property + property + metadata.getStreamTitle() : item.title;
            // Five lines joined by the separator: online or offline (status 0 is offline), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // from its resource string.
            info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + property
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + property
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + property
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + property
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackTitle = item.title;
            info = "";
        }
        this.trackShoutcast = info;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and applies the active tint; the default branch sets drawable and inactive tint
     * itself and returns before the shared setColorFilter call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the icon,
     * the "PLAYLIST_MODE" preference and an optional toast. That preference is what getShuffleMode
     * returns next, so it decides the mode of later playlists built, loaded or expanded here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist immediately; switching to
            // SEQUENTIAL only changes the field, leaving the current order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when hasSameOrder reports it does not match
            // the local one. After onServiceConnected both fields can hold the same object, and
            // this avoids shuffling it a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Options-menu callers pass null, so choosing a mode from the menu shows no toast while
        // the toolbar icon's click does.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; only
     * OFF takes the inactive tint. The default branch returns before the shared setColorFilter
     * call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode method rather
     * than a playlist field, and nothing is reordered. The "REPEAT_MODE" preference feeds
     * getRepeatMode for later playlists and for the options-menu checks.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal by back or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before Build.VERSION_CODES.M the write-settings permission is granted at install, so there
     * is nothing to ask.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * requestCode is 1, 2 or 3 and trackIndex the track index. Both are kept so onActivityResult
     * can continue once the user returns from the settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Saved before the dialog shows so onActivityResult can resume with the same group and
        // track after the settings screen closes.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio548732.this.pendingRequestCode = -1;
                        Audio548732.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, the code onActivityResult looks for.
                        startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah")), 50);
                        return;
                    default:
                        Audio548732.this.pendingRequestCode = -1;
                        Audio548732.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio548732.this.pendingRequestCode = -1;
                Audio548732.this.pendingItemIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Works out the two tints, then applies them to the control bar. A color of -1 means take the
     * primary text color of the theme named by the toolbar_theme attribute; if that attribute
     * resolves to 0, activeColor keeps its previous value. inactiveColor is the theme's secondary
     * text color derived from activeColor, or activeColor itself when there is no such theme.
     */
    private void applyTheme(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive whatever their mode; updateModeIcons repaints
        // them with the mode-dependent tint.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is a playlist index and ringtoneType 1, 2 or 4. Any other type makes
     * getRingtoneTypeName throw while building an error message. External storage must be mounted.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in a fixed order, each failure ending in a long toast: external storage
        // mounted, a playlist present, a valid index, not a live stream, and for type 1 a device
        // with telephony. Only then is SetRingtoneService started with the item, the playlist
        // folder and the type. Example: type 1 on a device whose phone type is NONE shows
        // unable_to_set_ringtone_on_wifi.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selected;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selected = this.playlist.getItem(trackIndex);
                } else {
                    selected = null;
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Group codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, the type getRingtoneTypeName
     * names the alarm sound. Without WRITE_EXTERNAL_STORAGE the group code doubles as the
     * permission request code, so onRequestPermissionsResult receives 1, 2 or 3 and finishes the
     * job with pendingItemIndex.
     */
    private void checkPermissionThenSetRingtone(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog's OK button reads pendingRequestCode and
        // onRequestPermissionsResult reads pendingItemIndex, not these parameters.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the platform reports that the user declined
            // before; otherwise the system prompt is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio548732.this.pendingRequestCode = -1;
                                Audio548732.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548732.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548732.this.pendingRequestCode);
                                return;
                            default:
                                Audio548732.this.pendingRequestCode = -1;
                                Audio548732.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio548732.this.pendingRequestCode = -1;
                        Audio548732.this.pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run; the asynchronous branches above return early and leave the
        // clearing to the dialog listeners or onRequestPermissionsResult.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age that the manager is asked to accept for the saved file.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON playlist. PlaylistManagerReceiver
        // handles the reply actions: PLAYLIST_LOADED adopts the playlist, and PLAYLIST_NOT_LOADED
        // falls back to expandPlaylist.
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.LOAD", null, this, Audio548732_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548732_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise only phone type NONE, as
     * on a device without a cellular radio, counts as absent. The result hides the ringtone menu
     * entry and blocks type 1 in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Needs the cache service bound and a non-empty name; the file tested is at the path the
     * service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Selects the track locally first, then acts only if the adapter has an item at that index and
     * an AudioService reference is held. The service gets this playlist, a start position of 0 and
     * auto-resume off before the play intent with TRACK_INDEX starts it. If the connection is not
     * live, the same intent is used to bind, and onServiceConnected refreshes the screen.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerState treat the title as stale and
            // take the service's now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlayerState();
                return;
            }
            // Marks the bind as pending so onStart does not bind again and onStop knows to unbind.
            this.serviceBinding = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to their display names; a type outside 1, 2 and 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Last text passed to setTrackTitle, recorded even when the view is missing. The receivers
     * compare it with the no_track string to decide whether to blank or replace the title, and it
     * is saved as "StatusText".
     */
    private String statusText;
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers a newly built playlist as the manager's current playlist, carrying path, expand
     * mode, the stored modes and this class name, then sends EXPAND with the four track resource
     * arrays, the file name and SAVE_AFTER_EXPANDING. startRefreshing shows progress on the
     * refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls stopRefreshing.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548732_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548732/playlist_991218_417767_548732";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548732_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548732_track_files);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548732_track_titles);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548732_track_descriptions);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548732_track_types);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548732_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" row saved by savePlaybackState. A requested auto-play runs here only when both
     * playlist and service are present; otherwise onServiceConnected handles it.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548732));
            } else {
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // Example: started with AutoPlayTrack 3 while the service is stopped, this plays
                // track 3; autoPlayTrack is then set to -1 in either case so a later refresh does
                // not replay it.
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Mode preferences live in this named file, apart from getPreferences, which holds the list
     * position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     * Because the default yields OFF when nothing is stored, the playlist and service fallbacks
     * are reached only if getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPrefs = getAppPrefs();
        Playlist.RepeatMode mode2 = null;
        if (appPrefs != null) {
            mode2 = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode2 != null) {
            return mode2;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, and with a
     * playlist also its playback state name and current index. Nothing is saved until onCreate has
     * made the layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever isSamePlaylist finds the bound service's playlist the same as this one, whatever
     * the player state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause;
        if (!playing || !isPlayingThisPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Keeps the service's current track selected in the new playlist and hands the playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs before the isSame and isSamePlaylist tests. The index
                // step is skipped when isSame matches the service's playlist with this.playlist,
                // which the receivers set to newPlaylist before calling; when the service plays a
                // different playlist the method returns and the service keeps it.
                Playlist.prepareComparison();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when sameTrack matches its item there with
                    // the service's current item; otherwise the current item is searched in
                    // newPlaylist by equality, then by uri. Example: the service's playlist says
                    // index 4 but its current item is not the one at 4, and indexOf finds it at 7
                    // in newPlaylist, so 7 becomes current. An index of -1 leaves newPlaylist's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Both icons take their modes from the preferences, so they match what the next built, loaded
     * or expanded playlist will use.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef and refreshes the screen; a service
        // paused on this playlist starts the time blink. An empty or missing service playlist
        // receives this one, and the same logical playlist makes the activity and adapter adopt
        // the service's object.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio548732.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio548732.this.serviceBound = true;
            refreshPlayerState();
            if (Audio548732.this.audioService != null && Audio548732.this.isPlayingThisPlaylist() && Audio548732.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio548732.this.startBlinking();
            }
            if (Audio548732.this.playlist != null && Audio548732.this.audioService != null) {
                Playlist servicePlaylist = Audio548732.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio548732.this.audioService.setPlaylist(Audio548732.this.playlist);
                    Audio548732.this.audioService.startPosition = 0;
                    Audio548732.this.audioService.setAutoResume(false);
                } else if (Audio548732.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // From here this.playlist and the service's playlist are one object, so index
                    // and mode changes made in this activity act on what the service plays.
                    Audio548732.this.playlist = servicePlaylist;
                    Audio548732.this.audioService.startPosition = 0;
                    Audio548732.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio548732.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Handles autoPlayTrack when refreshAdapter ran before the connection existed and
                // so left it unused.
                if (Audio548732.this.autoPlayTrack >= 0) {
                    // As in refreshAdapter, it plays only if the service is stopped, or paused on a
                    // different playlist, so the user's current playback is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(Audio548732.this.autoPlayTrack);
                    }
                    Audio548732.this.autoPlayTrack = -1;
                    Audio548732.this.pendingAutoPlay = false;
                } else if (Audio548732.this.pendingAutoPlay) {
                    playTrack(0);
                    Audio548732.this.pendingAutoPlay = false;
                }
            }
            Audio548732.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio548732.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Marks the cache bound so onStop unbinds it, selects and loads the cache files, then
        // starts a CacheSyncTask; the task is kept so onStop can cancel it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio548732.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio548732.this.cacheBound = true;
            Audio548732.this.audioCacheService.selectFile("audio_cache.dat");
            Audio548732.this.audioCacheService.loadCache("Audio548732_cache.dat");
            // Brings the rows' cache states in line with the files and the player.
            Audio548732.this.cacheSyncTask = new CacheSyncTask();
            Audio548732.this.cacheSyncTask.activity = Audio548732.this;
            Audio548732.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio548732.this.cacheBound = false;
            // The service is dropped together with the cache binding.
            Audio548732.this.audioCacheService = null;
        }
    };
    private AudioCacheApi trackInfoLoader;
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible to flash the position
     * while paused; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio548732.this.currentTimeView != null) {
                Audio548732.this.currentTimeView.setVisibility(Audio548732.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio548732.this.blinkOn = !Audio548732.this.blinkOn;
            }
        }
    });
    /**
     * Acts only on user drags. The service seeks only when it plays this playlist, but the time
     * text follows the thumb either way, so a drag while another playlist plays moves the text and
     * not playback.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && Audio548732.this.audioService != null) {
                if (Audio548732.this.isPlayingThisPlaylist()) {
                    Audio548732.this.audioService.seekTo(progress);
                }
                Audio548732.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio548732 activity;

        /**
         * For each item with a cache entry, a saved file that is missing or has saving disabled is
         * marked not downloaded, and an unsaved DOWNLOADED entry is marked downloaded if its file
         * exists or reset to NONE. With a service, QUEUED entries are downloaded when
         * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current
         * item is marked STREAMING, PLAYING or PAUSED. The loops stop early once cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean savingEnabled = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item in the matches test.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            boolean isCurrentItem = current.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(savingEnabled && activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savingEnabled && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(current.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Example: item 2 was left marked PLAYING but the service now
                                    // plays item 5, so item 2 becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (savingEnabled && activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (savingEnabled && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onStop cancels the task, and this test keeps a cancelled task from redrawing the
            // list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Receives AudioService broadcasts and ignores every one of them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio548732.this.isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws on
            // a missing or unknown name.
            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
                intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, the pause button and a zeroed
                    // position. Stopped zeroes the seek bar, shows play and blanks the title
                    // unless it already reads no_track. Playing runs refreshPlayerState, which
                    // also schedules progressUpdater. Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent; nothing happens while onStop has
                    // cleared seekBar.
                    int position = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Example: an empty text shows no_track, while a non-empty text arriving when the
            // service is Stopped and the title is not no_track blanks the title.
            if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED takes no action here; an ERROR broadcast with a message puts that
            // message in the title.
            if (!"com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)
                    && "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync the service and refresh the list and icons; LOADED also saves it
     * again and refreshes the player controls. NOT_LOADED starts an expansion, and EXPANDED or an
     * ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous one; a service with no playlist also counts as one to update.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Repeat and shuffle are read from preferences before the swap and override
                // whatever modes the loaded playlist carried.
                Playlist loaded = Audio548732_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is registered and saved again through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist expanded = Audio548732_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends even when the manager had no expanded playlist to give.
                stopRefreshing();
            } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // PlaylistStatus.valueOf throws on an unknown STATUS string; ERROR_LOADING
                        // and ERROR_SAVING leave the screen as it is.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshing();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", year "2000" gives "Song (A, 2000)". A web link appends a
     * space and its uri. With no title the uri alone is used, and a non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order; for example no artist,
                // album "Live" and year "1999" give "Song (Live, 1999)", and a year alone gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUrl()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, new Object[]{label}) : label;
    }

    /**
     * The SAVE intent carries only the file name; this.playlist is registered as the manager's
     * current playlist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.action.SAVE", null, this, Audio548732_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548732_playlist.json");
        Audio548732_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Whether the playlist goes through the manager's load and expand steps instead of being built
     * from resources in onCreate. It is saved in instance state and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. refreshAdapter or
     * onServiceConnected handles it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The view is made visible again so a stop during the invisible phase does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking the bar up first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service position once a second while it plays, rescheduling itself through
     * seekBar.postDelayed. The chain ends when the service stops playing, the service reference is
     * null, or onStop has cleared seekBar. A position of -1 sets progress -1, which the SeekBar
     * clamps to 0, and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getCurrentPosition();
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

    /**
     * Starts the refresh progress on the toolbar action if the menu item exists; otherwise
     * refreshing stays true so onCreateOptionsMenu starts it once the menu is built. refreshing is
     * saved as "StartProgressWhenActionReady".
     */
    private void startRefreshing() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.refreshing = startLater;
    }

    /**
     * Set by onCreateOptionsMenu when needsRefresh keeps the refresh item, and null otherwise.
     */
    private MenuItem refreshMenuItem;

    void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needsRefresh;

    /**
     * Re-finds the seek bar, then shows an idle player (disabled bar, play button, "0:00" times,
     * no_track title, no blink) unless the service plays this playlist. Otherwise it enables the
     * bar and, once the service is prepared, sets its range to the duration and fills title,
     * position and total time.
     */
    private void refreshPlayerState() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Before the service is prepared only the progress is zeroed; the title and both times
            // keep their current values.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when stale: the view was reset, nothing was set yet,
                // or it reads no_track; an error or status text already shown stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = this.audioService.getDuration();
                // A duration of -1 shows "0:00".
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Each call made while the service plays posts another progressUpdater run one
                // second later.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Dialog 2 is the track-info view and 3 the indeterminate progress shown during a lookup; the
     * lookup itself starts in onPrepareDialog(3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState records a
                // dialog the user closed as closed.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Audio548732.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio548732.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, clears its state and
                        // removes the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            Audio548732.this.trackInfoTask = null;
                            Audio548732.this.pendingTrackItem = null;
                            Audio548732.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-shown action with its icon when shareActionVisible, otherwise it is
     * removed. The refresh item stays only when needsRefresh, and a progress request made before
     * the menu existed starts here; otherwise the item is removed and refreshMenuItem cleared so
     * startRefreshing defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Sets up views, restores saved state, then obtains the playlist. When the manager is idle, an
     * expandable playlist is requested from the saved file and a fixed one is built from resource
     * arrays at once; when it is busy, only the refresh flags are set and the running job's
     * broadcast supplies the playlist. The theme is applied last with -1, using toolbar colors
     * until onToolbarSwatchReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548732_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTextId == -1) {
            this.defaultTextId = DefaultTextProvider.getDefaultTextId(this);
        }
        boolean restoringLookup;
        if (savedInstanceState != null) {
            // Keys here match those written in onSaveInstanceState; a restored status text is
            // shown at once.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was pending when state was saved; with showingTrackInfo this picks the
            // file's maximum age below.
            restoringLookup = this.pendingTrackItem != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringLookup = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to play once both the playlist and the service
            // are ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is loading or expanding, no new request is sent from here.
        if (!Audio548732_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548732_track_types, R.array.Audio548732_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The maximum age is 0 when the info dialog or a lookup is being restored, and one
                // day (DateUtils.DAY_IN_MILLIS) otherwise.
                loadPlaylistFile(this.showingTrackInfo || restoringLookup ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expandable entries the playlist is built synchronously from the four
                // resource arrays with the stored modes, and the adapter is filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio548732/playlist_991218_417767_548732";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio548732_track_files, R.array.Audio548732_track_titles, R.array.Audio548732_track_descriptions, R.array.Audio548732_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                this.playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548732_track_types, R.array.Audio548732_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // Expansion shows progress on the refresh action; a load in progress shows none.
            if (Audio548732_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground;
     * refreshAdapter reads "listIndex" back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * divider and text only when non-empty, and the title falls back to track_has_no_title. For
     * dialog 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionText;
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // With no description the method returns here, so the saved scroll offset is
                    // not applied.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the description has been laid out,
                        // restoring the offset kept in trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio548732.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem requestedItem = this.pendingTrackItem;
            if (requestedItem != null) {
                // Live streams query their uri remotely unless isNewHtml reports it equal to
                // lastHtml, in which case the dialog opens at once with empty metadata.
                if (requestedItem.type.isLiveStream()) {
                    if (isNewHtml(requestedItem.uri)) {
                        this.pendingTrackItem = requestedItem;
                        // A failed lookup still opens the info dialog, with empty metadata,
                        // and a bad status page is remembered in lastHtml.
                        Audio548732_StreamInfoCallback streamCallback = new Audio548732_StreamInfoCallback(this, requestedItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(streamCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = requestedItem;
                // The file's tags go into the info dialog with the item's title and description.
                Audio548732_TrackInfoListener fileCallback = new Audio548732_TrackInfoListener(this, requestedItem);
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = requestedItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3", while a null or empty folder opens
                        // the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch below then drops the task and opens the info dialog with the
                        // item's title and description only.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio548732_TitleOnlyInfoTask(this, requestedItem));
                        }
                        return;
                    }
                }
                // Items that are not assets are read by uri through a download task.
                DownloadInfoTask downloadTask = new DownloadInfoTask(fileCallback);
                this.trackInfoTask = downloadTask;
                downloadTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // No item was requested. The progress dialog is removed in a posted runnable, so the
            // removal happens after this prepare call for that same dialog has returned, and the
            // failure is told in a toast.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio548732_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes: SEQUENTIAL checks shuffle off and any
     * other shuffle mode checks on; ONE_TRACK and ALL_TRACKS check their own entries and other
     * repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups and map to ringtone types 1, 2 and 4,
     * applied to the saved pendingItemIndex. An empty grantResults array or a denial does nothing,
     * and the pending fields are cleared after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. resultCode is not consulted;
     * canWriteSettings is checked again, and if it now passes the saved group and track go on to
     * the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    checkPermissionThenSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists reload here: a manager status of EXPANDED runs the expansion
     * again, SAVED reloads the file with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus readStatus = Audio548732_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Records that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. "GettingTrackInfo" is written only while a lookup is
     * pending, so its absence means none. The scroll offset is read from the live view only while
     * the info dialog shows; otherwise no offset is stored and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action unless bound or binding, binds the cache service
     * unless bound, and registers the receivers that are not registered. bindService returns
     * before onServiceConnected, so on a first start audioService is still null and the closing
     * refresh shows the idle player until the connection refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548732.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync before unbinding the cache, unbinds both services, unregisters the receivers,
     * drops cached views and ends refresh progress. Clearing the binding flags and receiver fields
     * lets onStart set them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio548732_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the accent color goes to
     * applyTheme, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbar, int accentColor) {
        if (defaultToolbar != -1) {
            this.toolbarColor = defaultToolbar;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local selection and redraw the list. Shuffle toggles SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Group 6 shows progress dialog 3 for the track; groups 1 to 3 set ringtones, asking for
     * write-settings access first when missing; 4 shares; 11 to 19 drive downloads and playback.
     * Both break forms end in return true, so only item id -1 and group ids without a case reach
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSetRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSetRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSetRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String label = buildTrackLabel(selected);
                                    // An empty label falls back to listening_to with the default
                                    // text.
                                    String shareText = label.length() == 0
                                            ? getString(R.string.listening_to, DefaultTextProvider.getText(this, this.defaultTextId)) : label;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, because PendingIntents differing only in
                                        // extras would resolve to an existing one and carry an
                                        // earlier track index.
                                        int requestCode = IdGenerator.next();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        // The play intent carries the track index, the playlist
                                        // id, the manager's action prefix, the title and a
                                        // PendingIntent that reloads the saved playlist, and is
                                        // handed to the download as its auto-play action. A bound
                                        // cache service takes it directly; otherwise a DOWNLOAD
                                        // intent with AUTOPLAY true starts the service.
                                        Intent playIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX", Audio548732_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio548732_PlaylistManager.createLoadIntent(this, "Audio548732_playlist.json");
                                        playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Download only: a bound cache service is called directly,
                                        // otherwise a DOWNLOAD intent with AUTOPLAY false starts
                                        // it.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only to the service's current track of this
                                // playlist, the same condition under which onCreateItemContextMenu
                                // adds them.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean restarted = false;
                                    // Restart seeks the current track to 0 and stores 0 for its
                                    // uri in the cache service; for another track only that stored
                                    // value is reset, which needs the cache service. The list is
                                    // redrawn when either happened.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                        }
                                        restarted = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                        restarted = true;
                                    }
                                    if (restarted) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        // Deletion goes to a bound cache service directly, or to a
                                        // DELETE intent that starts it.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is stored before showDialog(3), whose onPrepareDialog reads
                    // pendingTrackItem to start the lookup.
                    this.pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A negative index, such as -1, is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the entries onContextItemSelected decodes. Track info needs an item; the ringtone
     * entry needs telephony; download entries need a downloadable, non-live item, and cancel also
     * a bound cache service; pause and stop appear only for the service's current track of this
     * playlist; restart needs a service and either that condition or a bound cache.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem selected = this.playlist.getItem(trackIndex);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The download cache's entries, each for the items onContextItemSelected serves.
            boolean downloadable = selected != null && selected.isDownloadable() && !selected.type.isLiveStream();
            if (downloadable) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                if (this.audioCacheService != null) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(trackIndex);
            if (current) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && (current || this.audioCacheService != null)) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
            if (downloadable) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    /**
     * Stop and share are handled here; the shuffle entries leave handled false, so super also
     * receives them, and the repeat entries count as handled only with a playlist and otherwise
     * change nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String audioTitle = "";
                // Example: a prepared service showing "Song" with a shareable uri shares
                // listening_to("Song") followed by a space and the uri. An unprepared service
                // shares the label of the local current item instead, and an empty result falls
                // back to the default text.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioTitle = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem mediaTrackItem = audioService.getCurrentItem();
                    if (mediaTrackItem != null && mediaTrackItem.hasShareableUrl()) {
                        if (audioTitle.length() > 0) {
                            audioTitle = audioTitle + " ";
                        }
                        audioTitle = audioTitle + mediaTrackItem.uri;
                    }
                }
                if (audioTitle.length() == 0) {
                    audioTitle = getString(R.string.listening_to, new Object[]{DefaultTextProvider.getText(this, this.defaultTextId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", audioTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again from the
                // resource arrays.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
}
