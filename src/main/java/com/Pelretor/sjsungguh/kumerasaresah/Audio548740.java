/*
 * Runs an audio playlist screen: a track list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, plus a context menu on each row for setting sounds, sharing, track info and
 * download-cache actions. Playback lives in AudioService and downloads in AudioCacheService. The
 * activity binds both services in onStart, unbinds them in onStop, and follows the player through
 * local broadcasts handled by AudioServiceReceiver. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio548740_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * Shuffle and repeat choices persist in a named SharedPreferences file, the list position in the
 * activity's own preferences, and the track-info dialog state in the instance-state Bundle.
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
import android.graphics.Color;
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
 * Serves as the click listener for every control button, dispatching by view id in onClick, and as
 * the adapter's row-click and row-context-menu callback. Many methods call
 * recyclerView.getAdapter() without a null check, so they rely on onCreate having assigned
 * recyclerView first.
 */
public class Audio548740 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ContextMenuListener {

   private static boolean playerEnabled = true;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable asks it with
    * the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * An ARGB value, white at alpha 0xdf, kept until applyThemeColors replaces it. It tints the
    * play, pause, previous and next buttons and the title and time texts, and it marks shuffle or
    * repeat as on.
    */
   private int activeColor = 0xdfffffff;
   /**
    * Marks shuffle and repeat as off. applyThemeColors sets it to the toolbar theme's secondary
    * text color, or to activeColor when no toolbar theme resolves.
    */
   private int inactiveColor = 0xdfffffff;
   /**
    * Set only by onToolbarSwatchReady when the vibrant swatch is not white, and then used as the
    * music-controls background.
    */
   private int toolbarColor;

   /**
    * The list this screen shows. It is null until onCreate builds it or the playlist manager
    * delivers it. onServiceConnected replaces it with the service's own instance when both
    * describe the same playlist, so from then on both sides hold one object.
    */
   private Playlist playlist;
   private AudioCacheApi cacheListener;
   /**
    * Assigned in onCreate together with layoutManager. The layout manager's first fully visible
    * row is what savePlaybackState stores as listIndex.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * True when the track arrays need expanding. The playlist then goes through the manager
    * service: it is loaded in onCreate, checked again in onRestart and saved in onStop. The flag
    * is kept in the instance state so that a screen recreated while the manager is busy still
    * knows it.
    */
   private boolean playlistExpandable;

   /**
    * These views are looked up lazily. onStop nulls trackTitleView and seekBar, and playTrackAt
    * nulls trackTitleView, so the next use finds them again; a null trackTitleView also makes
    * updateControls reload the title from the service.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;

   /**
    * One Toast is reused by showToast, so quick toggles replace the shown text instead of queueing
    * one toast per tap.
    */
   private Toast toast = null;

   /**
    * Saved to and restored from the instance state under LAST_BAD7_HTML. hasNewHtml compares a
    * live stream's URL against it.
    */
   volatile String lastHtml;

   /**
    * Stays -1 until onCreate asks DefaultTextProvider for an id; the share paths use the text
    * behind this id when a track yields no text of its own.
    */
   int defaultTextId = -1;
   /**
    * The sound type and row that wait for a permission answer, either from the system
    * write-settings screen or from the storage permission dialog. Both are -1 when nothing is
    * pending, and every handler resets them once it has acted or been turned down.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Row index taken from the launching intent's "AutoPlayTrack" extra, or -1. It is used up once,
    * by refreshList or by onServiceConnected, whichever first finds both a playlist and a bound
    * service.
    */
   private int autoPlayTrack = -1;
   /**
    * Asks for the first track to be played once the playlist and the service are both ready.
    * onCreate clears it, and the autoplay paths reset it after use.
    */
   private boolean pendingAutoPlay;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingInstance;

   /**
    * The refresh menu item, whose expanded action view serves as the progress indicator for
    * playlist expansion. It is null before the menu exists and when the menu drops the refresh
    * action.
    */
   private MenuItem refreshItem;

   /**
    * Remembers a progress start that was asked for before the menu existed; onCreateOptionsMenu
    * starts the indicator once refreshItem is known. It is also saved in the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action. It is true for expandable
    * playlists.
    */
   private boolean needRefreshAction;

   /**
    * Tracks the cache-service binding separately from the player binding, so onStart binds and
    * onStop unbinds each one on its own terms.
    */
   private boolean cacheBound;

   /**
    * Each of these flags, all true here, gates one context-menu entry in onCreateItemContextMenu
    * and is checked again when the entry is picked. shareInMenu decides whether the options menu
    * pins the share action or removes it.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;

   /**
    * Flipped on every blink tick, so the current-time text alternates between shown and hidden.
    */
   private boolean blinkVisible = false;
   /**
    * Built on the thread that creates the activity, which is the main thread. Work posted from
    * lookup callbacks therefore touches dialogs and views on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * The display rotation recorded in onCreate.
    */
   private int displayRotation = -1;

   /**
    * The running cache-state sync. onStop cancels it so that it stops walking the playlist once
    * the screen is gone.
    */
   private Audio548740.CacheSyncTask cacheTask;
   private AudioServiceReceiver broadcastReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The last text handed to setTrackTitle, kept even when the view is missing. Several paths
    * compare it with the no_track string to decide whether a real title is showing, and it is
    * saved in the instance state.
    */
   private String statusText;

   /**
    * Both service references come from the binders, through serviceRef.get(). cacheService is set
    * back to null when its connection drops, and the menu and download code then fall back to
    * sending intents.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;

   /**
    * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
    * not bind a second time before onServiceConnected arrives. onStop clears both flags after
    * unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;

   // Track info dialog members
   private View trackInfoView;
   /**
    * The track-info dialog's texts and scroll offset live in fields so that onSaveInstanceState
    * can store them and onPrepareDialog can refill a dialog recreated after a configuration
    * change.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info lookup is under way. onSaveInstanceState stores it, and when onCreate
    * finds it again the playlist load is asked for with an age limit of 0.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task. The progress dialog's cancel listener cancels it, and so does
    * onDestroy.
    */
   InfoTask trackInfoTask;
   /**
    * True while the info dialog is meant to be shown. The dialog's OK and cancel handlers clear
    * it.
    */
   boolean showingTrackInfo;

   /**
    * A named preferences file holding the shuffle and repeat modes. It is separate from
    * getPreferences, which is tied to the activity class and holds the list position and playback
    * state.
    */
   private static final String AUDIO_PREFERENCES_ID = "com.Pelretor.sjsungguh.kumerasaresah.AudioActivity";

   private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
   /**
    * The file name the playlist manager loads from, saves to and writes after expanding.
    */
   private static final String PLAYLIST_FILENAME = "Audio548740_playlist.json";

   /**
    * Ids for the managed dialogs shown through showDialog, built in onCreateDialog and filled in
    * onPrepareDialog.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int TRACK_INFO_PROGRESS = 3;

   /**
    * Bundle keys for onSaveInstanceState and onCreate; each key that is written is read back under
    * the same name.
    */
   private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD7_HTML = "LastBad7Html";

   private static final String STATUS_TEXT = "StatusText";

   /**
    * The file the cache service loads its per-URL status from when it connects.
    */
   private static final String CACHE_STATUS_FILENAME = "Audio548740_cache.dat";

   /**
    * The request code for the system write-settings screen; onActivityResult picks the result out
    * by this value.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

   /**
    * These codes go to requestPermissions as the request code and also name the sound type, so
    * onRequestPermissionsResult can map them back. For example, 2 becomes
    * RingtoneManager.TYPE_NOTIFICATION.
    */
   private static final int PERMISSION_REQUEST_FILE_SAVE_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_FILE_SAVE_ALARM = 3;

   /**
    * Context-menu group ids. Each entry's item id is the row position, so onContextItemSelected
    * gets the row from getItemId and the action from getGroupId.
    */
   private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
   private static final int CONTEXT_MENU_SHARE_GROUP = 4;
   private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
   private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_ONLY_GROUP = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
   private static final int CONTEXT_MENU_PLAY_GROUP = 14;
   private static final int CONTEXT_MENU_RESUME_GROUP = 15;
   private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
   private static final int CONTEXT_MENU_STOP_GROUP = 17;
   private static final int CONTEXT_MENU_RESTART_GROUP = 18;
   private static final int CONTEXT_MENU_DELETE_FILE_GROUP = 19;

   /**
    * Wires the bound player into the screen. The service is read from the binder, the controls are
    * refreshed, the playlist is reconciled with the service's, any pending autoplay is settled,
    * and the mode indicators are redrawn.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service) {
         // audioService may still be null after this cast, since the reference comes from
         // serviceRef.get(); every later use here checks it first.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         // Runs before the playlist is reconciled, so the controls reflect the playlist the
         // service held on arrival.
         updateControls();
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState()
               == AudioService.PlaybackState.Paused) {
            // Blink the time while paused
            startBlink();
         }
         // Three cases: the service has no tracks, so it takes this playlist; it holds the same
         // playlist, so this screen adopts the service's copy and the adapter shows it; it holds
         // another playlist, which is left alone. In the first two cases startPosition 0 and
         // setAutoResume(false) hand the list over without starting playback.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // No playlist set yet; set it
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
               // Playlist in service might have been expanded since
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // Both autoplay fields are used up here whatever happens, so a request that finds the
            // player busy is dropped rather than tried again on a later connection.
            if (autoPlayTrack >= 0) {
               // As in refreshList, a playing track, or a paused one of this playlist, is not
               // interrupted.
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
         // Redrawn after connecting because getShuffleMode and getRepeatMode can fall back to the
         // service when no preference value is found.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the bound flag is cleared. With serviceBound false, the next playTrackAt calls
         // bindService again.
         serviceBound = false;
      }
   };

   /**
    * On connection the cache service is pointed at its data file and loads the saved statuses, and
    * a CacheSyncTask then reconciles them. The loading comes first, so the sync sees the loaded
    * entries.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadCache(CACHE_STATUS_FILENAME);
         // Brings the rows' cache states in line with the files and the player.
         cacheTask = new CacheSyncTask();
         // The task reads the playlist and both services through this reference, so it has to be
         // set before execute.
         cacheTask.activity = Audio548740.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Nulling the service sends the context-menu download, delete and cancel paths to their
         // intent fallbacks or hides their entries.
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Each tick flips the current-time view's visibility. startBlink and stopBlink drive it while
    * playback of this playlist is paused.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible?
               View.VISIBLE : View.INVISIBLE);
            // A tick that finds no view leaves blinkVisible unchanged, so the next tick starts
            // from the same phase.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Moves the seek bar and the current time once a second. It posts itself again only while the
    * service reports playing, so it stops by itself after a pause or stop. updateControls and the
    * Playing broadcast restart it.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int position = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when no position is known. ProgressBar clamps the -1
            // progress to its minimum, and the text shows "0:00".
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
   };

   /**
    * Builds "title (album, artist, year)" and leaves out empty parts. The parentheses are dropped
    * when all three are empty. Example: title "Song", empty album, artist "Band", year "1999"
    * gives "Song (Band, 1999)". Without a title only the URL is used. A non-empty result goes
    * through the listening_to format string; an empty one is returned as it is.
    */
   private String formatTrackText(AudioItem item) {
      String trackText = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
               trackText = title + " (";
               if (haveAlbum) {
                  trackText += album;
                  if (haveArtist) {
                     trackText += ", " + artist;
                  }
                  if (haveYear) {
                     trackText += ", " + year;
                  }
               } else {
                  if (haveArtist) {
                     trackText += artist;
                     if (haveYear) {
                        trackText += ", " + year;
                     }
                  } else if (haveYear) {
                     trackText += year;
                  }
               }
               trackText += ")";
            } else {
               trackText = title;
            }
            // A shareable URL is appended after one space. A title "Song" with no album, artist or
            // year and a shareable uri U gives "Song U".
            if (item.hasShareableUrl()) {
               if (trackText.length() > 0) {
                  trackText += " ";
               }
               trackText += item.uri;
            }
         } else {
            // Without a title the uri alone is the text, even when hasShareableUrl would be false.
            String url = item.uri;
            if (url != null && url.length() > 0) {
               trackText = item.uri;
            }
         }
      }
      // An empty result stays empty so that callers can tell "nothing known" apart; both share
      // paths then fall back to the default text.
      return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
   }

   /**
    * Sets a track as ringtone, notification or alarm once storage writing is allowed. The pending
    * type and row are stored first, because the rationale dialog and onRequestPermissionsResult
    * both finish the request later from these fields.
    */
   private void prepareSetSound(int soundType, int index) {
      permissionRequestCode = soundType;
      permissionTrackIndex = index;
      int permissionCheck = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Without WRITE_EXTERNAL_STORAGE, an explanation dialog comes first when the platform says
      // the user should see one; otherwise the system prompt is shown straight away.
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     // Only OK goes on to the system prompt. The Cancel button, which shares this
                     // listener, drops the pending request.
                     case DialogInterface.BUTTON_POSITIVE:
                        // Show permission request dialog
                        ActivityCompat.requestPermissions(Audio548740.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           permissionRequestCode);
                        break;
                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
         } else {
            // soundType is the request code, which is how onRequestPermissionsResult knows which
            // sound to set. The pending fields stay set for that callback.
            ActivityCompat.requestPermissions(Audio548740.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               soundType);
         }
      } else {
         // Permission is already held, so the sound type maps straight to a RingtoneManager type.
         // For example, PERMISSION_REQUEST_FILE_SAVE_ALARM becomes TYPE_ALARM, and unknown values
         // do nothing.
         switch (soundType) {
            case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
               setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
               setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_REQUEST_FILE_SAVE_ALARM:
               setTrackAs(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         // Nothing waits for a callback on this path, so the pending request is cleared now.
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing an age limit in
    * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    * and the latter makes the receiver expand afresh.
    */
   private void loadPlaylistService(long maxAge) {
      Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.action.LOAD",
         null, Audio548740.this, Audio548740_PlaylistManager.class);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   // Called when the track info has been retrieved
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // Clearing the task first means that cancelling the progress dialog after a result has
      // arrived finds no task and does nothing.
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) {
         // The lookup callbacks may run off the main thread; posting to handler moves the dialog
         // work onto the UI thread.
         handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
               removeDialog(TRACK_INFO_PROGRESS);

               String title;
               // Metadata counts only when it is present and is not the shared empty value that
               // non-metadata paths pass in.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  String nl = System.getProperty("line.separator");
                  // A non-empty stream title goes below the item title after a blank line. Title
                  // "Radio" and stream title "Song" give "Radio", an empty line, then "Song".
                  title = (metadata.getStreamTitle().length() > 0)? item.title +
                     nl + nl + metadata.getStreamTitle() : item.title;
                  // Builds one text line per value: status (online when status is non-zero),
                  // current and unique listeners, peak, maximum and bitrate, each through its
                  // format string.
                  trackInfoShoutcast = getString(
                     (metadata.status != 0)?
                     R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                     getString(R.string.metadata_current_listeners,
                     metadata.currentListeners, metadata.uniqueListeners) + nl +
                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                     getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  title = item.title;
                  trackInfoShoutcast = "";
               }

               // Initialize members to hold the text to show
               trackInfoTitle = title;
               // Artist, album and year are blanked, so onPrepareDialog hides those rows and only
               // the title, description and stream lines can show.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // Show the info dialog
               showingTrackInfo = true;
               // The flag has to be true before showDialog, because onPrepareDialog fills the view
               // only while showingTrackInfo holds.
               showDialog(TRACK_INFO_DIALOG);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL resets the icon and uses the off tint. SHUFFLE keeps whatever icon is set and uses
    * the on tint. Any other mode gets the off look and returns early, skipping the shared tint
    * call below.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local playlist and to the service's, saves it and shows the optional
    * toast. The local list is reshuffled first so the service's list can be compared against it.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = audioService != null?
         audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is reshuffled only when there is no local list or when hasSameOrder
         // reports that its order differs from the freshly shuffled local one.
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist != null? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         // commit writes synchronously, so getShuffleMode reads the new value at once, as
         // onPrepareOptionsMenu and the next shuffle click need.
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * ONE_TRACK is the only mode with the repeat-one icon. OFF and ALL_TRACKS share the plain
    * repeat icon and differ only by tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (mode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio548740.this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the service, then to the local playlist, redraws the indicator and saves
    * the mode's name. The toast is skipped for null or empty text, as the options-menu paths pass
    * null.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart through the which argument; the
    * cancel listener covers Back and taps outside.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * The pause button shows only when the service plays this playlist. In any other state the play
    * button shows, so exactly one of the two is visible once both views exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isPlayingThisPlaylist();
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
    * Returns true only for a non-null value that differs from lastHtml. With lastHtml null, any
    * non-null URL counts as new, and a null URL always gives false.
    */
   private boolean hasNewHtml(String html) {
      if (html != null) {
         if (!html.equals(lastHtml)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Used when the app may not change system settings. The pending type and row are stored, and on
    * OK the system write-settings screen opens for this package; onActivityResult resumes through
    * prepareSetSound when access has been granted there.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      permissionRequestCode = type;
      permissionTrackIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
                  startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                  break;
               default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      });
   }

   // Points the service at the freshly loaded playlist, keeping the current track
   private void syncServicePlaylist(Playlist loaded) {
      // Without a bound service or a loaded list nothing happens. When the service has no playlist
      // yet, the loaded list is handed over unchanged.
      if (audioService != null && loaded != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // A service list that is neither this screen's list nor the same playlist as the
            // loaded one belongs to another screen, and the method returns without touching the
            // service.
            if (!servicePlaylist.isSame(playlist)) {
               if (!servicePlaylist.isSamePlaylist(loaded)) {
                  return;
               }
               // The service's current index is kept when it still points at the item the service
               // is on. Otherwise the current item is searched in the loaded list, first as an
               // item and then by uri, so a track that moved from row 2 to row 5 in the reloaded
               // list is found at 5.
               int indexInNewPlaylist = servicePlaylist.getCurrentIndex();
               if (indexInNewPlaylist == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(indexInNewPlaylist),
                     audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     indexInNewPlaylist = loaded.indexOf(currentTrack);
                     if (indexInNewPlaylist == -1) {
                        indexInNewPlaylist = loaded.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     indexInNewPlaylist = -1;
                  }
               }
               // An index that is still -1 or out of range leaves the loaded list's own current
               // index as it was.
               if (loaded.isValidIndex(indexInNewPlaylist)) {
                  loaded.setCurrentIndex(indexInNewPlaylist);
               }
            }
            // The loaded list takes the service's playback state, so rows drawn from it show the
            // same playing or paused state.
            loaded.playbackState = audioService.getState();
         }
         // Set the audio service playlist, but don't auto play
         audioService.setPlaylist(loaded);
         audioService.startPosition = 0;
      }
   }

   /**
    * Empty or null messages are ignored. Otherwise the shared toast is created once and its text
    * replaced on each call.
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

   // Apply custom theme colors; -1 means take them from the toolbar theme
   private void applyThemeColors(int primary) {
      // Color.WHITE is the signal to derive the on color from the toolbar theme's primary text
      // color. Any other value is used as it is.
      if (primary != Color.WHITE) {
         activeColor = primary;
      } else {
         int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      // The off color starts equal to the on color and becomes the toolbar theme's secondary text
      // color when that theme resolves.
      inactiveColor = activeColor;
      int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }
      // Transport buttons and texts take the on color; the indicators take the off color here, and
      // updateShuffleIndicator and updateRepeatIndicator tint them again by mode later.
      ImageView imageView = findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
      imageView = findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Checks in this order: external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and for ringtones the device has a phone radio. Each failed check
    * ends with a long toast instead of the service call.
    */
   private void setTrackAs(int index, int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index)?
               playlist.getItem(index) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // Cannot set a live stream (shoutcast)
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                     getTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Check ringtone settings for cellular
               if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                  // Notification and alarm sounds proceed on any device; ringtones only where
                  // hasCellular is true. The service gets the item, the playlist folder and the
                  // RingtoneManager type, and its RINGTONE_SET or ERROR broadcasts reach
                  // SetRingtoneReceiver.
                  Intent intent = new Intent(Audio548740.this, SetRingtoneService.class);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               } else {
                  Toast.makeText(Audio548740.this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(Audio548740.this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio548740.this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The view is looked up on first use; when it is missing the text is dropped without error.
    */
   private void setTotalTime(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Plays the given row through the service. The local current index is set first so that the
    * playlist handed to the service already points at that row.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      // The item is taken from the adapter, so nothing plays before refreshList has attached one
      // or when the index has no row.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         // Start audio playback service
         audioService.setAutoResume(false);
         // The play intent carries the row as TRACK_INDEX. startService keeps the service running
         // beyond this binding, so playback outlives the screen.
         Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
         intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulling the cached title view makes the next updateControls take the now-playing text
         // from the service, replacing whatever title was shown.
         trackTitleView = null;
         // When not yet bound, the controls update from onServiceConnected instead of here.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateControls();
         }
      }
   }

   /**
    * Same lazy lookup as setTotalTime; a missing view means the time is simply not shown.
    */
   private void setCurrentTime(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventAction() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only the three RingtoneManager types have labels; any other value throws
    * IllegalArgumentException, and the callers here only pass those three.
    */
   private String getTypeLabel(int type) {
      int labelId;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(labelId);
   }

   /**
    * statusText is set even when the view is missing, so instance saving and the no_track
    * comparisons see the latest title.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Starts a fresh expansion in the playlist manager service. A playlist skeleton with path,
    * modes and owner class goes into the manager's static slot; the intent carries the four
    * resource array ids and asks for a save after expanding, and PLAYLIST_EXPANDED or an ERROR
    * broadcast ends the refresh progress.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio548740_PlaylistManager.class);
      // Unlike the local build in onCreate, fromResources is not called here; the manager reads
      // the tracks from the array ids in the extras.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio548740/playlist_991218_417767_548740";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist temp = expander.build();
      Audio548740_PlaylistManager.setCurrentPlaylist(temp);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio548740_track_files);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio548740_track_titles);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio548740_track_descriptions);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio548740_track_types);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Shows the refresh progress now, or once the menu exists.
      startRefreshProgress();
   }

   /**
    * Attaches the adapter or updates it, scrolls to the saved list index, then settles any pending
    * autoplay. Autoplay starts only while the service is stopped, or paused on another playlist,
    * so a track already under way from this playlist is not restarted. autoPlayTrack is used up
    * even when nothing plays.
    */
   private void refreshList() {
      // Called from onCreate and the playlist broadcasts. Without a recycler view there is nothing
      // to draw, and autoplay stays pending for onServiceConnected.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         // No adapter attached, so make one
         recyclerView.setAdapter(new PlaylistAdapter(this,
            this, this, playlist,
            R.layout.audio_list_row_audio548740));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)
            recyclerView.getAdapter();
         if (adapter != null) {
            // Just update internal playlist
            adapter.setPlaylist(playlist);
         }
      }
      // Load the saved list index
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // The value comes from savePlaybackState, or 0 when nothing has been saved, for example
         // on the first launch.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // Without both a playlist and a bound service, the autoplay fields are left as they are for
      // onServiceConnected.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Returns early with no autoplay pending. When one is, the first track plays under the
            // same service-state rule as the indexed request.
            if (!pendingAutoPlay) {
               return;
            }
            // Auto play first track
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
               playTrackAt(0);
            }
         }
         pendingAutoPlay = false;
      }
   }

   /**
    * getSharedPreferences returns the same file for every instance, so modes chosen on one visit
    * carry over to the next.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences(AUDIO_PREFERENCES_ID, MODE_PRIVATE);
   }

   /**
    * The saved name wins and maps straight to the enum; "ONE_TRACK" gives ONE_TRACK, and with
    * nothing saved the default "OFF" gives OFF. Enum.valueOf throws for a name not in the enum.
    * The playlist and service fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
            REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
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
    * Follows getRepeatMode step by step, with SEQUENTIAL as the value when nothing is saved.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
            PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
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

   // Saves the list position and the playback state
   private void savePlaybackState() {
      // Nothing is saved before the layout manager exists. Otherwise the first fully visible row,
      // the playlist's playback state and its current index go to the activity's own preferences.
      if (layoutManager != null) {
         int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION comes back when no row is fully visible, for example with an empty list,
         // and is stored as 0 so refreshList scrolls to the top.
         if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstItem);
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
    * False when either side is missing; otherwise true only when the service's list is the same
    * playlist as this screen's.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * From Android 6.0 writing system settings is a special access the user grants on a settings
    * screen. Before that it came with installation, so the check reports true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A device with no TelephonyManager counts as having a phone radio. A Wi-Fi-only tablet reports
    * PHONE_TYPE_NONE, gets false, and is refused ringtones.
    */
   private boolean hasCellular() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expanding the refresh item's action view is the progress indicator. Before the menu exists,
    * the request is stored in startProgressWhenReady for onCreateOptionsMenu to carry out.
    */
   private void startRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         // Menu not created yet; start once the refresh item exists
         startProgressWhenReady = true;
      }
   }

   /**
    * The collapse is skipped when there is no item, but the pending start is cleared in every
    * case, so a menu created later shows no progress.
    */
   void stopRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Brings every control in line with the service. The seek bar is looked up anew on each call
    * because onStop drops the cached one.
    */
   private void updateControls() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         // When this playlist is not the one playing, the controls show the idle state: seek bar
         // off at 0, play button, "0:00" times, the no_track title, no blinking and redrawn rows.
         if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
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
         } else {
            seekBar.setEnabled(true);
            // Position and duration are read only once the player is prepared; before that the bar
            // sits at 0 with its old maximum.
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when no real title is
               // known: a dropped view, no status text, or the no_track text.
               if (trackTitleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
               String currentTime;
               if (position != -1) {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               // A duration of -1, unknown, shows "0:00" as the total.
               int duration = audioService.getDuration();
               String totalTime = duration != -1? TimeFormatter.format(duration) : "0:00";
               setTotalTime(totalTime);
               // Starts the one-second progress loop only while playing; the loop then keeps
               // itself going.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is set on every call, replacing the one before.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek; setProgress calls from the code report fromUser
                  // as false and are ignored. The time text follows the drag even when the seek is
                  // not passed on.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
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
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * The playlist goes through the manager's static slot and the SAVE intent names only the file;
    * the manager answers with PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.action.SAVE",
         null, this, Audio548740_PlaylistManager.class);
      intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio548740_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The blink continues until stopBlink, which runs when playback state changes or the controls
    * fall back to the idle state.
    */
   private void startBlink() {
      if (blinker != null) {
         blinker.start();
      }
   }

   // Stops blinking and leaves the current time visible
   private void stopBlink() {
      // Leaves the time visible whatever phase the blink stopped in. Without the view nothing is
      // stopped.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
    * playing through playTrackAt.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventAction();
      getActivityTitleForAnalytics();
   }

   /**
    * Entries are added only for a valid row, and each uses the row position as its item id. Track
    * info needs a real item; ringtone also needs a phone radio; the download entries need a
    * downloadable item that is not a live stream.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasCellular()) {
            contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
         }
         // The download cache's entries, each for the items onContextItemSelected serves.
         boolean downloadable = item != null && item.isDownloadable() && !item.type.isLiveStream();
         if (downloadable) {
            contextMenu.add(CONTEXT_MENU_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            contextMenu.add(CONTEXT_MENU_DOWNLOAD_ONLY_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
            // Cancel calls the cache service directly, so it is offered only while that service is
            // bound.
            if (cacheService != null) {
               contextMenu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
         }
         contextMenu.add(CONTEXT_MENU_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
         // Pause and Stop are offered only on the row the service is on, and only while the
         // service plays this playlist.
         boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
         if (current) {
            contextMenu.add(CONTEXT_MENU_PAUSE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
            contextMenu.add(CONTEXT_MENU_STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
         }
         // Restart needs the player service and either the current row or a bound cache service,
         // which can reset a stored value for other rows.
         if (audioService != null && (current || cacheService != null)) {
            contextMenu.add(CONTEXT_MENU_RESTART_GROUP, position, Menu.NONE, R.string.audio_context_menu_restart);
         }
         if (downloadable) {
            contextMenu.add(CONTEXT_MENU_DELETE_FILE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_file);
         }
      }
   }

   /**
    * The localized screen title, also used as the toolbar title in onCreate.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio548740_activity_title);
   }

   /**
    * A fixed type name for the base class.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Returns false, so the base class's custom window color handling is not used for this screen.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The parent class names come from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared checker, passing this screen and the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Only the write-settings result is handled here. When access is now granted and a request is
    * pending, the flow goes on to the storage permission step; when it was refused, the pending
    * request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
               prepareSetSound(permissionRequestCode, permissionTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles every control button by view id; null views and unknown ids do nothing.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
            {
               // Play hands this playlist to the service and starts at its current index, or at 0
               // without a playlist. With no bound service the tap does nothing.
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX",
                     playlist != null? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getEventAction();
                  getActivityTitleForAnalytics();
               }
               break;
            }
            case R.id.pause:
            {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.stop:
            {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            // When this playlist is playing, the service skips back. Otherwise only the local
            // current index moves and the rows are redrawn, so the highlighted track changes
            // without playback.
            case R.id.prev:
            {
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(Audio548740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            // Mirrors Previous: the service advances when this playlist plays; otherwise the local
            // list moves forward with a MANUAL reason and the rows are redrawn.
            case R.id.next:
            {
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.next(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(Audio548740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            // Toggles between the two shuffle modes, reading the current one from the preferences
            // and confirming with a toast.
            case R.id.indicator_shuffle:
            {
               Playlist.ShuffleMode mode = getShuffleMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
            {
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
                  default:
                     break;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Entries added by onCreateItemContextMenu carry a row position of 0 or more as their id. An id
    * of -1 goes straight to the superclass, as does any group not handled below. Every handled
    * group returns true, even when its checks stop it from acting.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
         // Each sound entry checks write-settings access first. With it, the storage permission
         // step runs; without it, the user is sent to the system screen and the request waits
         // there.
         case CONTEXT_MENU_RINGTONE_GROUP:
         {
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  prepareSetSound(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, index);
               } else {
                  requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, index);
               }
            }
            break;
         }
         case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
         {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  prepareSetSound(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, index);
               } else {
                  requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, index);
               }
            }
            break;
         }
         case CONTEXT_MENU_ALARM_SOUND_GROUP:
         {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  prepareSetSound(PERMISSION_REQUEST_FILE_SAVE_ALARM, index);
               } else {
                  requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_ALARM, index);
               }
            }
            break;
         }
         // Builds the same text as formatTrackText for the row, falling back to the default text,
         // and offers it through ACTION_SEND as text/plain. A missing playlist or item shows a
         // toast and sends nothing.
         case CONTEXT_MENU_SHARE_GROUP:
         {
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem contextItem = playlist.getItem(index);
                  if (contextItem != null) {
                     String shareText = formatTrackText(contextItem);
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, DefaultTextProvider.
                           getText(Audio548740.this, defaultTextId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(Audio548740.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio548740.this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         }
         // Only records the item and opens the progress dialog; onPrepareDialog starts the lookup
         // that fits the item's kind.
         case CONTEXT_MENU_TRACK_INFO_GROUP:
         {
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  selectedItem.type.isLiveStream();
                  pendingItem = selectedItem;
                  showDialog(TRACK_INFO_PROGRESS);
               }
            }
            break;
         }
         // Resume shares the Play path, restarting the row through playTrackAt.
         case CONTEXT_MENU_PLAY_GROUP:
         case CONTEXT_MENU_RESUME_GROUP:
         {
            playTrackAt(index);
            getEventAction();
            getActivityTitleForAnalytics();
            break;
         }
         // The row is checked again, because playback may have moved since the menu opened. Only
         // the current row of this playlist is paused.
         case CONTEXT_MENU_PAUSE_GROUP:
         {
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case CONTEXT_MENU_STOP_GROUP:
         {
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         // On the current row the player seeks to 0 and the cache service's value for the track's
         // uri is set to 0. On other rows only that value is reset, when the cache service is
         // bound. Rows are redrawn only when something changed.
         case CONTEXT_MENU_RESTART_GROUP:
         {
            if (audioService != null && playlist != null) {
               boolean displayRefresh = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setValue(playlist.getUri(index), 0);
                  }
                  displayRefresh = true;
               } else if (cacheService != null) {
                  cacheService.setValue(playlist.getUri(index), 0);
                  displayRefresh = true;
               }
               if (displayRefresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Download and play: builds a play intent for this row, wraps it in a PendingIntent and
         // hands it to the cache service to fire after the download.
         case CONTEXT_MENU_DOWNLOAD_GROUP:
         {
            if (playlist != null) {
               AudioItem contextItem = playlist.getItem(index);
               if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                  // A fresh request code per PendingIntent matters, because PendingIntents that
                  // differ only in extras are treated as one. With flags 0 an existing match would
                  // be returned with its old TRACK_INDEX.
                  int requestCode = IdGenerator.next();
                  String title = contextItem.title;
                  Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY", null,
                     Audio548740.this, AudioService.class);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", index);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", playlist.id);
                  }
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio548740_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", title);
                  }
                  // The play intent also carries a PendingIntent that reloads the saved playlist,
                  // along with the playlist id and the manager's action prefix.
                  Intent loadIntent = Audio548740_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0 /*flags*/));
                  // Build intent to be fired after download complete
                  PendingIntent autoPlayIntent = PendingIntent.getService(Audio548740.this,
                     requestCode, intent, 0 /*flags*/);
                  if (autoPlayIntent != null) {
                     // A bound cache service gets the request directly. Otherwise the same request
                     // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent in
                     // its extras.
                     if (cacheService != null) {
                        cacheService.download(contextItem.uri, false, true, autoPlayIntent);
                     } else {
                        intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", contextItem.uri);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
                        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                     }
                     getEventAction();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(Audio548740.this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Download only: same checks as download-and-play, with no play intent. The fallback
         // intent sets AUTOPLAY false.
         case CONTEXT_MENU_DOWNLOAD_ONLY_GROUP:
         {
            if (playlist != null) {
               AudioItem contextItem = playlist.getItem(index);
               if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(contextItem.uri);
                  } else {
                     Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", contextItem.uri);
                     intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         }
         // Needs both a playlist and a bound cache service; the cache service is given the row's
         // uri to stop.
         case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
         {
            if (playlist != null && cacheService != null) {
               AudioItem contextItem = playlist.getItem(index);
               if (contextItem != null) {
                  cacheService.cancelDownload(contextItem.uri);
               }
            }
            break;
         }
         // Deletes the row's cached file, directly through the bound service or otherwise by a
         // DELETE intent to the cache service.
         case CONTEXT_MENU_DELETE_FILE_GROUP:
         {
            if (playlist != null) {
               AudioItem contextItem = playlist.getItem(index);
               if (contextItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteFile(contextItem.uri);
                  } else {
                     Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", contextItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets up the screen in this order: music controls, button listeners, recycler view, restored
    * instance state, autoplay request, then the playlist built, loaded or left to a busy manager,
    * and finally the volume stream and colors.
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // LocalBroadcastManager delivers only within this process; the same instance registers the
      // receivers in onStart and unregisters them in onStop.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio548740_activity_title);

      ViewStub musicStub = findViewById(R.id.music_controls);
      if (musicStub != null) {
         musicStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own root id rather than giving it the stub's id.
         musicStub.setInflatedId(ViewStub.NO_ID);
         View musicControls = musicStub.inflate();
         if (musicControls == null) {
            musicStub.setVisibility(View.GONE);
         }
      }

      // Play, pause, previous, next, shuffle and repeat all route to onClick; any button missing
      // from the layout is skipped.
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

      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that row changes do not resize the list itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Stays -1 only until DefaultTextProvider supplies an id on the first onCreate.
      if (defaultTextId == -1) {
         defaultTextId = DefaultTextProvider.getDefaultTextId(this);
      }

      // restart is true when the track-info dialog was showing or a lookup was pending, and it
      // selects an age limit of 0 for the playlist load below.
      boolean restart = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         restart = showingTrackInfo;
         lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
         pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingItem != null) {
            restart = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

         // Restoring the status text right away keeps the title from flashing back to no_track
         // before the service connects.
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
      }
      Intent intent = getIntent();
      if (intent != null) {
         // An index of 0 or more asks for that row to autoplay; -1 means none.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Launch intents ask only for a specific row; autoplay of the first track is never requested
      // here.
      pendingAutoPlay = false;

      // When the manager is idle, expandable playlists are loaded through it and plain ones are
      // built here; when it is busy, its coming broadcast will deliver the list.
      if (!Audio548740_PlaylistManager.isLoadingOrExpanding(this)) {
         // Playlist manager not busy loading or expanding
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio548740_track_types, R.array.Audio548740_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // 24 * 60 * 60 * 1000 is one day, 86,400,000 ms. It drops to 0 when recreating with
            // track info showing or pending.
            long maxAge = !showingTrackInfo && !restart? 24 * 60 * 60 * 1000 : 0;
            loadPlaylistService(maxAge);
         } else {
            // Playlist has no dynamic URLs to expand, so just create it here.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio548740/playlist_991218_417767_548740";
            // fromResources reads the four parallel arrays of files, titles, descriptions and
            // types, and build() produces the playlist shown right away by refreshList.
            expander = expander.fromResources(this, R.array.Audio548740_track_files,
               R.array.Audio548740_track_titles, R.array.Audio548740_track_descriptions,
               R.array.Audio548740_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      } else {
         // Only a fresh start recomputes the flags; a recreated screen keeps the values restored
         // from the Bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548740_track_types, R.array.Audio548740_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio548740_PlaylistManager.isExpanding(this)) {
            // Already expanding
            startRefreshProgress();
         }
      }

      // The hardware volume keys then adjust music volume on this screen, even with nothing
      // playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Color.WHITE makes applyThemeColors take both colors from the toolbar theme until
      // onToolbarSwatchReady supplies a swatch.
      applyThemeColors(Color.WHITE);
   }

   /**
    * Managed dialogs: showDialog creates each one here once and then refills it in onPrepareDialog
    * on every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case TRACK_INFO_DIALOG:
            // The view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
         // Cancelling aborts the running lookup and removes the dialog so the next showDialog
         // builds a new one. With no task running, the cancel only closes the dialog.
         case TRACK_INFO_PROGRESS:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(TRACK_INFO_PROGRESS);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share action is pinned to the app bar when shareInMenu is set and removed otherwise. The
    * refresh action stays only for expandable playlists, and a progress start that was asked for
    * earlier begins now that refreshItem exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareInMenu) {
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
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running lookup and drops the service reference; the bindings themselves were
    * already released in onStop.
    */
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

   /**
    * Handled items set success. Items left unhandled go to the superclass, and the method reports
    * false only when the superclass does too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean success = false;
      switch (item.getItemId()) {
         // This item always answers with the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            success = true;
            break;

         // The list position is saved before expanding, so refreshList can scroll back to it when
         // PLAYLIST_EXPANDED arrives.
         case R.id.refresh:
         {
            savePlaybackState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            success = true;
            break;
         }

         // The repeat items act only with a playlist present; without one they fall through to the
         // superclass.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               success = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               success = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               success = true;
            }
            break;

         // Share prefers the service's now-playing text and current uri once the player is
         // prepared, whichever playlist that track belongs to. Otherwise it formats this list's
         // current row; if both give nothing, the default text is used.
         case R.id.share:
         {
            String trackText = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track))) {
                  trackText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUrl()) {
                  if (trackText.length() > 0) {
                     trackText += " ";
                  }
                  trackText += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               trackText = formatTrackText(playlist.getCurrentItem());
            }
            if (trackText.length() == 0) {
               trackText = getString(R.string.listening_to, DefaultTextProvider.
                  getText(Audio548740.this, defaultTextId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
            success = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // The menu Stop sends the stop action when bound and counts as handled either way.
         case R.id.stop:
         {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            success = true;
            break;
         }

         default:
            break;
      }
      if (!success) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Saving on every pause means the list position and current track survive the screen being
    * killed in the background.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Track info: each row (heading, divider, text) shows only when its text is non-empty.
    * Progress: the lookup depends on the item kind. Live streams are queried only when hasNewHtml
    * reports the URL as new, and otherwise open the dialog without metadata. Assets are read from
    * the APK under playlist.folder, and everything else goes through DownloadInfoTask. With no
    * pendingItem the progress dialog is removed again and the failure is told in a toast.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG) {
         // The dialog is filled only while it is meant to be showing and its view exists.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty or null title shows the track_has_no_title text instead.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle
                  : getString(R.string.track_has_no_title));
            }
            // The artist, album, year, stream and description rows all follow one rule: heading,
            // divider and text are shown together for non-empty text and hidden together
            // otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Restore the scroll position once laid out
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == TRACK_INFO_PROGRESS) {
         // The lookup starts here rather than in onContextItemSelected, so a progress dialog
         // recreated from the saved pendingItem restarts its lookup too.
         final AudioItem item = pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A new stream URL is queried remotely; an unchanged one opens the dialog at once
               // with empty metadata, so only the title and description show.
               if (hasNewHtml(item.uri)) {
                  pendingItem = item;
                  RemoteInfoTask task = new RemoteInfoTask(new TrackLoadCallback(this, item));
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }
            pendingItem = item;
            TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
            if (item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(callback);
               trackInfoTask = task;
               try {
                  String url = item.uri;
                  String folder = playlist != null? playlist.folder : null;
                  // The playlist folder prefixes the asset uri: folder "music" and uri "a.mp3"
                  // give "music/a.mp3". A null or empty folder uses the uri alone.
                  String path = folder != null && !"".equals(folder)? folder + "/" + url : url;
                  // AssetManager.openFd throws IOException when no asset exists at the path or it
                  // is stored compressed, which the catch below handles.
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
               } catch (IOException e) {
                  // A missing asset ends the lookup, and a posted call opens the info dialog with
                  // the item's title and description only.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new ShowTrackInfoTask(this, item));
                  }
               }
               return;
            }
            // Items that are neither live streams nor assets are looked up through
            // DownloadInfoTask with their uri.
            DownloadInfoTask task = new DownloadInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // Reached with no pendingItem; the posted error task reports the failure.
         if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
         }
      }
   }

   /**
    * Checks the radio item for the stored modes each time the menu opens, so it stays in line with
    * changes made through the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu subMenu = shuffleModeItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" item.
            shuffleModeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu subMenu = repeatModeItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Starts at repeat_mode_off, which also covers OFF and any mode not listed.
            int id = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            repeatModeItem = subMenu.findItem(id);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A granted first result sets the remembered row as the matching sound. A refusal, or an empty
    * result such as an interrupted request, sets nothing. The pending request is cleared on every
    * path, including codes passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case PERMISSION_REQUEST_FILE_SAVE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * Only for expandable playlists: an EXPANDED status from the manager triggers a new expansion,
    * a SAVED status reloads the file with a one-day age limit, and any other status changes
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.onActivityRestart();
         PlaylistStatus status = Audio548740_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            // Playlist was saved, so load it
            loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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
    * Records that the instance is being retained for a configuration change; onPause clears the
    * flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes what onCreate reads back. The scroll offset is taken from the live view only while the
    * info dialog shows; otherwise the last stored value is saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // A pending lookup item is saved as a Parcelable so that onCreate can restart it.
      if (pendingItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(LAST_BAD7_HTML, lastHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   /**
    * Binds both services and registers the three local receivers, then shows the idle controls
    * until onServiceConnected fills them in.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      // The START action with BIND_AUTO_CREATE creates the player service if needed; the request
      // flag blocks a second bind before the connection arrives.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // The null checks register each receiver once per start; onStop unregisters it and nulls it
      // again.
      if (broadcastReceiver == null) {
         IntentFilter filter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");
         // Registered with LocalBroadcastManager, these receivers see only broadcasts sent inside
         // this app's process.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastReceiver = new AudioServiceReceiver();
         if (broadcastReceiver != null) {
            broadcastManager.registerReceiver(broadcastReceiver, filter);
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
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // Before the bind completes, audioService may still refer to the service from an earlier
      // binding, since onDestroy alone clears it.
      updateControls();
   }

   /**
    * In this order: save an expandable playlist unless the manager is busy, cancel the cache sync,
    * unbind both services, unregister the receivers, drop cached views and stop the refresh
    * progress.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio548740_PlaylistManager.isSavingOrExpanding(this)) {
         // Playlist manager not busy saving or expanding
         savePlaylist();
      }

      // Cancelling stops the background loop at its next isCancelled check, and onPostExecute
      // skips the redraw.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // The player is unbound even when only a bind request was made, and both flags are cleared
      // so the next onStart binds again.
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (broadcastReceiver != null) {
         broadcastManager.unregisterReceiver(broadcastReceiver);
         broadcastReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Views are looked up again after restart, and a null trackTitleView makes updateControls
      // reload the title.
      trackTitleView = null;
      seekBar = null;

      stopRefreshProgress();
   }

   /**
    * A vibrant color other than white becomes the music-controls background. The primary color
    * goes to applyThemeColors, where white means using the theme colors instead.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
      if (vibrantColor != Color.WHITE) {
         toolbarColor = vibrantColor;
         LinearLayout musicControls = findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(primaryColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the screen's layout to the base class.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if ("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   /**
    * Applies the manager's results: a loaded or expanded playlist replaces this screen's list and
    * is synced with the service, a failed load starts an expansion, and an expansion error ends
    * the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // Computed before the playlist is replaced, so it compares against the old list. It is
            // true only with a bound service whose playlist is null or the same playlist as ours;
            // no service, or a service on another playlist, gives false.
            boolean autoPlay = audioService == null ||
               (audioService.getPlaylist() != null &&
               !audioService.getPlaylist().isSamePlaylist(playlist))? false : true;

            // The saved modes are read before the swap and forced onto the loaded list, whose own
            // modes come from the file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Audio548740_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is synced before refreshList, so a pending autoplay sees the service
               // already holding the new list.
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The reloaded list is written back through the manager at once.
               savePlaylist();
               // Hands the list to the service at position 0 without starting playback;
               // audioService is non-null whenever autoPlay is true.
               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateControls();
               // Restores the blinking time when this playlist was left paused.
               if (audioService != null && isPlayingThisPlaylist() && audioService.getState()
                     == AudioService.PlaybackState.Paused) {
                  // Blink the time while paused
                  startBlink();
               }
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // Could not be loaded from file, so re-expand from resources
            expandPlaylist();
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {

            // Same rule as for a loaded playlist. There is no extra save here, because
            // expandPlaylist already asked the manager to save after expanding.
            boolean autoPlay = audioService == null ||
               (audioService.getPlaylist() != null &&
               !audioService.getPlaylist().isSamePlaylist(playlist))? false : true;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Audio548740_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The refresh progress stops even when no playlist came back.
            stopRefreshProgress();
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
            // nothing to do for now
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548740.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Get status value
            String status = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Enum.valueOf throws for a status name that PlaylistStatus does not define.
               PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
               // Only an expansion error changes the screen, by stopping the refresh progress;
               // load and save errors are left as they are.
               switch (statusValue) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                  default:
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
    * Follows the player's local broadcasts and updates the controls, but only while the service
    * plays this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Ignore events from another player
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
            intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            // After every state change the rows are redrawn so the playing highlight moves with
            // the service.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing already shows the pause button and a zeroed position, before the player
               // can report any time.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // A stopped player resets the bar and the time and blanks a real title, leaving a
               // no_track title in place.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Playing runs updateControls again, which sets the duration and restarts the
               // one-second updater.
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               // While paused, the time blinks until the next state change.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlink();
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 when missing and moves both the bar and the time
            // text.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now playing text is in Extras
            String nowPlayingText = intent.getStringExtra(
               "com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While stopped, real text is blanked instead, so a
            // stopped player shows neither an old title nor no_track over it.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null
                  && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
            // The service's error message replaces the title; a broadcast without a message leaves
            // the title as it is.
            String errorMessage = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reconciles the cache service's per-track states with the files on disk and the player's
    * current track, then redraws the rows if anything changed. It runs in the background on the
    * activity handed in before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio548740 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         // Set whenever a status is written, so onPostExecute redraws the rows only when something
         // changed.
         boolean updated = false;
         if (activity.playlist != null && activity.cacheService != null) {
            // When the offline cache is off, fileExists is false for every track, so saved entries
            // are marked as not downloaded and DOWNLOADED entries drop to NONE.
            boolean offlineModeEnabled = CachePrefs.isCacheEnabled();
            boolean cachingEnabled = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // With another playlist playing, the empty item stands in as the current item, so
               // no row matches and none is marked as playing.
               AudioItem currentItem = playingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String url = item.uri;
                     final boolean isPlaying = item.matches(currentItem);
                     if (activity.cacheService.hasItem(url)) {
                        final CacheItem status = activity.cacheService.getItem(url);
                        // A saved entry whose file is missing is marked as not downloaded. A
                        // DOWNLOADED entry that was never marked saved is marked saved when its
                        // file exists and NONE when it does not.
                        if (status.saved) {
                           boolean fileExists = offlineModeEnabled && activity.cacheService != null &&
                              status.fileName != null && status.fileName.length() > 0 &&
                              new File(activity.cacheService.getPath(url)).exists();
                           if (!fileExists) {
                              // File no longer there, update status
                              activity.cacheService.setDownloaded(url, false);
                              updated = true;
                           }
                        } else {
                           // Wasn't saved, but could have been downloaded
                           if (status.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean fileExists = offlineModeEnabled && activity.cacheService != null &&
                                 status.fileName != null && status.fileName.length() > 0 &&
                                 new File(activity.cacheService.getPath(url)).exists();
                              if (fileExists) {
                                 activity.cacheService.setDownloaded(url, true);
                              } else {
                                 // No local file, so set status to none
                                 activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                              }
                              updated = true;
                           }
                        }
                        // Queued downloads start only with auto-download on and for downloadable
                        // items that are not live streams. PLAYING or STREAMING left on a row the
                        // service is not on is reset to STOPPED.
                        CacheItem.CacheState state = status.state;
                        if (cachingEnabled && state == CacheItem.CacheState.QUEUED) {
                           // Start a queued download
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                              state == CacheItem.CacheState.STREAMING) {
                           // Reset a playing or streaming status unless the audio service is playing it
                           if (!playingThisPlaylist || !isPlaying) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              updated = true;
                           }
                        }
                     }
                     // The service's own track then gets its true state: STREAMING or PLAYING
                     // while playing, PAUSED while paused, and nothing written while stopped.
                     if (playingThisPlaylist && isPlaying) {
                        // Update status of currently playing/streaming item
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           updated = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // Audio service not bound; only check files saved in the cache folder
               int trackCount = activity.playlist.size();
               // Without the player only the file checks run, so PLAYING or STREAMING states are
               // left as they were.
               for (int i = 0; i < trackCount; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String url = item.uri;
                     if (activity.cacheService.hasItem(url)) {
                        final CacheItem status = activity.cacheService.getItem(url);
                        if (status.saved) {
                           boolean fileExists = offlineModeEnabled && activity.cacheService != null &&
                              status.fileName != null && status.fileName.length() > 0 &&
                              new File(activity.cacheService.getPath(url)).exists();
                           if (!fileExists) {
                              // File is no longer there, update status
                              activity.cacheService.setDownloaded(url, false);
                              updated = true;
                           }
                        } else {
                           // Wasn't saved, but could have been downloaded
                           if (status.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean fileExists = offlineModeEnabled && activity.cacheService != null &&
                                 status.fileName != null && status.fileName.length() > 0 &&
                                 new File(activity.cacheService.getPath(url)).exists();
                              if (fileExists) {
                                 activity.cacheService.setDownloaded(url, true);
                              } else {
                                 // No local file, so set status to none
                                 activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                              }
                              updated = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         // The result is boxed because the task's generic result type is Object.
         return new Boolean(updated);
      }

      @Override
      protected void onCancelled() {
      }

      /**
       * A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
       * redrawn to show the new states.
       */
      @Override
      protected void onPostExecute(Object result) {
         final boolean updated = ((Boolean) result).booleanValue();
         if (!isCancelled() && updated) {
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
