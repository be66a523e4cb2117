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

public class Audio548738 extends AndromoActivity implements View.OnClickListener,
                            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;
   private int toolbarColor;
   /**
    * One checker shared by every instance; isParentReachable asks it, with the "material" key,
    * whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Resource id for the fallback share text. It stays -1 until onCreate asks DefaultTextProvider,
    * and both share paths use it when no track text can be built.
    */
   int defaultTextId = -1;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
    * StatusText and compared with the no_track string to decide whether the service's now-playing
    * text, or a stop, may replace the title.
    */
   private String statusText;
   /**
    * True when a refresh animation was asked for before the refresh menu item existed;
    * onCreateOptionsMenu then starts it. Saved across recreation as StartProgressWhenActionReady.
    */
   private boolean refreshing;
   /**
    * Whether the options menu keeps its refresh item; it is set only for playlists that go through
    * the playlist manager.
    */
   private boolean needRefresh;
   /**
    * True when the resource track list can be expanded. The playlist is then loaded, expanded and
    * saved through Audio548738_PlaylistManager instead of being built once from resources in
    * onCreate.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first place that has both a playlist and a service plays track 0 and clears
    * the flag; onCreate starts it at false.
    */
   private boolean autoPlayFirst;
   /**
    * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
    */
   private boolean retainingInstance;
   private boolean cacheBound;
   /**
    * The pending sound request (1 ringtone, 2 notification, 3 alarm) together with its row index.
    * Both are held while a permission dialog or the system settings screen is open, and -1 in
    * either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   private LocalBroadcastManager broadcastManager;
   private AudioCacheService cacheService;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   private PlaylistCacheTask cacheTask;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The activity's own playlist. After the service connects or a load arrives, it may be replaced
    * by the service's or the manager's instance.
    */
   private Playlist playlist;
   private AudioCacheApi cacheRequest;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton, pauseButton;
   private MenuItem refreshItem;

   /**
    * Track info dialog state. showingTrackInfo is true while dialog 2 is up, and the trackInfo
    * strings fill its sections; all of them survive recreation through onSaveInstanceState.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for dialog 3; it is cleared when the results are shown or
    * the fetch is cancelled. A non-null value saved as GettingTrackInfo makes onCreate treat the
    * dialog as showing.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch, cancelled by the progress dialog's cancel and by onDestroy.
    */
   InfoTask currentTask;
   /**
    * Compared with a live stream's uri to decide whether to fetch again. It is volatile so a value
    * written on another thread is seen by the UI thread, and it is saved as LastBad7Html.
    */
   volatile String lastHtml;

   /**
    * One Toast reused by showToast, so a new message replaces the text of the one on screen
    * instead of queueing another toast.
    */
   private Toast toast = null;
   /**
    * Tints for the player controls. Both start equal, and applyTheme replaces them once the
    * toolbar theme or swatch is known.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;

   private AudioService audioService;
   /**
    * Read again from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * serviceBound is set on connect. serviceBinding covers the wait between bindService and
    * onServiceConnected, so onStart does not bind twice, and onStop unbinds if either flag is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Feature switches read when building the row context menu and the share options item; each
    * entry is offered and handled only while its switch is on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * The visibility the blinker gives the current-time label on its next tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread; info callbacks post through it so dialog work
    * runs there.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation read in onCreate; it stays -1 if no display is returned.
    */
   private int displayRotation = -1;

   /**
    * Row to play, from the launching intent's AutoPlayTrack extra, or -1 for none. The first of
    * onServiceConnected or refreshList that has both a playlist and a service uses it and resets
    * it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Binding callback for AudioService. On connect it reconciles the two playlists: a service
    * already holding a non-empty copy of this playlist wins, so the activity adopts that instance
    * and its current position, while a service with no playlist or an empty one is given the
    * activity's playlist. Any pending autoplay then runs, and the shuffle and repeat indicators
    * are redrawn from preferences.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         // The binder must be a ServiceBinder. get() on its serviceRef may yield null, which is
         // why every use below checks audioService.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updatePlayerUi();
         // Being paused on this playlist means the time label should blink, just as it does after
         // a Paused broadcast.
         if ((audioService != null) && isPlayingThisPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
         }

         if ((playlist != null) && (audioService != null)) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
               // Adopting the service's instance keeps the row adapter and the service pointing at
               // one playlist object, so later index changes show in both.
               if (playlist.isSamePlaylist(svcPlaylist)) {
                  playlist = svcPlaylist;
                  // A start position of 0 and no auto-resume are set whenever this connection
                  // keeps or hands over the playlist.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(svcPlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }

            if (autoPlayTrack >= 0) {
               // Only a stopped service, or one paused on another playlist, is started.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // The saved preferences decide the indicators, not the service's own modes.
         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Binding callback for the download cache. Once connected it names the cache file, loads this
    * activity's cache entries and starts a PlaylistCacheTask, which runs its checks only when the
    * playlist already exists.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadCache("Audio548738_cache.dat");
         // Brings the rows' cache states in line with the files and the player.
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = Audio548738.this;
         // The task is kept in a field so onStop can cancel it before unbinding.
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Each tick flips the current-time label between visible and invisible. It is started on pause
    * and stopped by resetBlink, which also leaves the label visible.
    */
   private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Keeps the seek bar and time label moving. Each run reads the service position and reposts
    * itself after 1000 ms only while the service is playing, so the chain stops on pause or stop.
    * A position of -1 shows as 0:00. Because it reads the seekBar field, clearing that field in
    * onStop ends the chain at the next run.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if ((audioService != null) && (seekBar != null)) {
            final int position = audioService.getCurrentPosition();
            String formattedTime;
            if (position != -1) {
               seekBar.setProgress(position);
               formattedTime = TimeFormatter.format(position);
            } else {
               seekBar.setProgress(position);
               formattedTime = "0:00";
            }

            setCurrentTime(formattedTime);

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds the share text for one track. For example, title "Song", album "Live" and artist
    * "Band" give "Song (Live, Band)". A shareable URL is appended after a space. With no title,
    * the bare URL is used when there is one. A non-empty result is wrapped in the listening_to
    * string.
    */
   private String buildNowPlayingText(final AudioItem item) {
      String text = "";

      if (item != null) {
         final String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String nowPlaying = title;
            boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
            boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
            boolean hasYear = ((item.year != null) && (item.year.length() > 0));

            // Only the parts present go in the brackets, in album, artist, year order; an artist
            // and year alone give "Song (Band, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
               nowPlaying += " (";

               if (hasAlbum) {
                  nowPlaying += item.album;
                  if (hasArtist) {
                     nowPlaying += ", " + item.artist;
                  }
                  if (hasYear) {
                     nowPlaying += ", " + item.year;
                  }
               } else if (hasArtist) {
                  nowPlaying += item.artist;
                  if (hasYear) {
                     nowPlaying += ", " + item.year;
                  }
               } else if (hasYear) {
                  nowPlaying += item.year;
               }

               nowPlaying += ")";
            }

            if (item.hasShareableUrl()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += item.uri;
            }
            text = nowPlaying;
         } else {
            // With no title, the item's uri alone becomes the text if it is non-empty; otherwise
            // the result stays empty.
            final String url = item.uri;
            if ((url != null) && (url.length() > 0)) {
               text = item.uri;
            }
         }
      }

      // Empty text is returned unwrapped so callers can test its length and fall back to the
      // default text.
      return text.length() > 0 ? getString(R.string.listening_to, text) : text;
   }

   /**
    * The storage step of setting a sound, reached once write-settings access is in place. It
    * records the request and, when storage access is missing, either explains why in a confirm
    * dialog or asks at once; the answer comes back in onRequestPermissionsResult with the request
    * type as its code. With access already granted, it sets the sound directly and clears the
    * pending request.
    */
   private void requestSoundPermissionAndSet(final int requestType, final int trackIndex) {
      this.pendingRequestCode = requestType;
      this.pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(
         this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialog, final int which) {
                  switch (which) {
                     // The pending code equals requestType here, so the permission result maps
                     // back to the same sound type.
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio548738.this,
                           new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio548738.this.pendingRequestCode);
                        break;

                     // The Cancel button shares this listener, so any answer but OK drops the
                     // pending request.
                     default:
                        Audio548738.this.pendingRequestCode = -1;
                        Audio548738.this.pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  Audio548738.this.pendingRequestCode = -1;
                  Audio548738.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this,
               new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
         // The sound is set later, from onRequestPermissionsResult, if the user grants access.
         return;
      }

      // Types outside 1 to 3 set nothing but still clear the pending request.
      switch (requestType) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to read the saved JSON playlist, passing the age limit as
    * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
    * latter makes the receiver expand the playlist from resources instead. onCreate and onRestart
    * pass one day, and onCreate passes 0 when a track info dialog is being restored.
    */
   private void loadPlaylist(final long maxAgeToLoadMillisecs) {
      final Intent loadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.action.LOAD", null,
         this, Audio548738_PlaylistManager.class);
      loadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME",
         "Audio548738_playlist.json");
      loadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeToLoadMillisecs);
      startService(loadIntent);
   }

   /**
    * Fills and shows the track info dialog for an item from its stream metadata. It clears the
    * fetch state at once, then posts the dialog work to the main thread through handler. That work
    * drops the progress dialog, builds the title and listener lines, clears artist, album and
    * year, and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      currentTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               String shoutcast;

               removeDialog(3);

               // With metadata, the title is followed by a blank line and the stream title;
               // "Radio" and "Song" give "Radio", an empty line, then "Song". A non-zero status
               // reads as online, and the listener block lists current and unique listeners, peak,
               // maximum and bitrate on separate lines. Null or the empty metadata instance leaves
               // only the item title.
               if ((info != null) && (info != TrackMetadata.empty())) {
                  final String lineSeparator = System.getProperty("line.separator");

                  if (info.getStreamTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcast += lineSeparator;
                  shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  shoutcast += lineSeparator;
                  shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                  shoutcast += lineSeparator;
                  shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                  shoutcast += lineSeparator;
                  shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Stream metadata carries no artist, album or year, so onPrepareDialog hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new dialog starts scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isDifferentFromLast(item.uri);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
    * indicator, saves the mode name under PLAYLIST_MODE and toasts the message if there is one.
    * Choosing SHUFFLE reshuffles the activity's playlist each time. The service's copy is
    * reshuffled only when its order no longer matches, so when both already hold the same order it
    * is left as is.
    */
   private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMsg) {
      if (playlist != null) {
         playlist.shuffleMode = newMode;

         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist svcPlaylist = null;
      if (audioService != null) {
         svcPlaylist = audioService.getPlaylist();
      }
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = newMode;

         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            if ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true) {
               // The shuffle order of the activity's playlist differs from that of the service's
               // playlist so set a new order.
               svcPlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(newMode);
      final SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         final SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
            editor.commit();
         }
      }

      if ((toastMsg != null) && (toastMsg.length() > 0)) {
         showToast(toastMsg);
      }
   }

   /**
    * SHUFFLE keeps the current icon in the active colour; every other mode resets the icon and
    * uses the inactive colour.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
      final ImageButton imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (mode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both tinted active; OFF or
    * any other mode gets the plain icon in the inactive colour.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
      final ImageView imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Follows the same flow as setShuffleMode, for repeat: the service first, then the activity's
    * playlist, the indicator, the REPEAT_MODE preference and an optional toast. Unlike shuffle,
    * the service takes the mode through its own setter rather than on its playlist.
    */
   private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMsg) {
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }

      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      updateRepeatIndicator(newMode);
      final SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         final SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      if ((toastMsg != null) && (toastMsg.length() > 0)) {
         showToast(toastMsg);
      }
   }

   /**
    * Shows an OK/Cancel dialog. Both buttons share dialogListener, which tells them apart by
    * which; back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener dialogListener, final DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, dialogListener)
         .setNegativeButton(android.R.string.cancel, dialogListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Shows play or pause, not both. Pause appears only if forceShowPause is true and the service
    * holds this playlist, so playback of another playlist leaves play visible. The buttons are
    * looked up lazily because the fields may still be unset.
    */
   private void updatePlayPauseButtons(final boolean forceShowPause) {
      boolean showPause;

      if (forceShowPause && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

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
    * True only with a bound cache service, a non-empty name and a file at the path the service
    * gives for that name.
    */
   private boolean cacheFileExists(final String fileName) {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
         new File(cacheService.getPath(fileName)).exists();
   }

   /**
    * True for a non-null uri that differs from lastHtml; a null lastHtml makes any non-null uri
    * count as different.
    */
   private boolean isDifferentFromLast(final String uri) {
      return (uri != null) && !uri.equals(lastHtml);
   }

   /**
    * The write-settings step for sound requests on Android versions that gate writing system
    * settings. It records the request and, on OK, opens the system screen for this package with
    * request code 50; onActivityResult then checks access again and continues to the storage step.
    * Any other answer drops the pending request.
    */
   private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
      this.pendingRequestCode = requestType;
      this.pendingTrackIndex = trackIndex;

      this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.Pelretor.sjsungguh.kumerasaresah"));
                  startActivityForResult(intent, 50);
                  break;

               default:
                  Audio548738.this.pendingRequestCode = -1;
                  Audio548738.this.pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
            Audio548738.this.pendingRequestCode = -1;
            Audio548738.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands a newly loaded or expanded playlist to the service while keeping the service's place in
    * it. If the service holds a different playlist, the call stops and the service keeps its own.
    * Otherwise the track index is the service's own current index when that still points at the
    * item being played; if not, the played item is looked up in the new list, first as an item and
    * then by uri. For example, an item played at index 3 whose entry now sits at 5 makes 5
    * current. The service's playback state is then copied over.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if ((audioService != null) && (newPlaylist != null)) {
         final Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.prepareComparison();
            if (!svcPlaylist.isSame(playlist)) {
               if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int trackIndex = svcPlaylist.getCurrentIndex();
               if ((trackIndex == -1) || !AudioItem.sameTrack(svcPlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())) {
                  final AudioItem svcItem = audioService.getCurrentItem();
                  if (svcItem != null) {
                     trackIndex = newPlaylist.indexOf(svcItem);
                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(svcItem.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }

               // An index of -1, or one out of range, leaves the new playlist's current index
               // untouched.
               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            newPlaylist.playbackState = audioService.getState();
         }
         // Reached when the service had no playlist or held this same one; either way it now holds
         // newPlaylist with a start position of 0. With no service playlist, no index or state is
         // copied.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Ignores null or empty messages; otherwise it shows the message in the shared toast.
    */
   private void showToast(final String message) {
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
    * Derives and applies the player colours. A swatch of -1 means none: the active colour then
    * comes from the toolbar theme's primary text colour, or stays as it was when there is no
    * toolbar theme. The inactive colour is the theme's secondary text colour for that active
    * colour, or equal to it. The playback controls, title and times take the active colour, and
    * shuffle and repeat start inactive until their indicator updates run.
    */
   private void applyTheme(final int swatchColor) {
      if (swatchColor == -1) {
         final int tbThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

         if (tbThemeId != 0) {
            activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tbThemeId));
         }
      } else {
         activeColor = swatchColor;
      }

      inactiveColor = activeColor;
      final int tbThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

      if (tbThemeId != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tbThemeId), activeColor);
      }

      final ImageView playbackButton = findViewById(R.id.play);
      if (playbackButton != null) {
         playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseButton = findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView trackTitle = findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeColor);
      }
      final TextView timeCurrent = findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(activeColor);
      }
      final ImageView prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView timeTotal = findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(activeColor);
      }
   }

   /**
    * Checks, in order, for mounted external storage, a playlist, a valid row, an item that is not
    * a live stream and, for ringtones only, a phone-capable device. The first check that fails
    * produces a toast with its reason. On success, SetRingtoneService gets the item, the playlist
    * folder and the RingtoneManager type, and its result comes back as a broadcast to
    * SetRingtoneReceiver.
    */
   private void setAsSound(final int trackIndex, final int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;

         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (!item.type.isLiveStream()) {
                  boolean canSet = true;

                  if (!isPhoneCapable()) {
                     if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        canSet = false;
                     }
                  }

                  if (canSet) {
                     final Intent setRingtoneIntent = new Intent(Audio548738.this, SetRingtoneService.class);
                     setRingtoneIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_ITEM", item);
                     setRingtoneIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setRingtoneIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(setRingtoneIntent);
                  }
               } else {
                  Toast.makeText(Audio548738.this,
                     getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(Audio548738.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio548738.this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio548738.this,
            getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTime(final String formattedTime) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(formattedTime);
      }
   }

   /**
    * Starts playback of a row. The playlist index moves first, but the item comes from the
    * adapter, so with no adapter or no service only the index changes. The service is given this
    * playlist and then a play intent carrying the index; startService keeps it running beyond the
    * binding. If the service is not bound yet, binding with the same intent lets
    * onServiceConnected refresh the UI; otherwise the UI refreshes now.
    */
   private void playTrack(final int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioItem item = null;
      final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      item = (adapter != null) ? adapter.getItem(trackIndex) : null;

      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes updatePlayerUi take the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;

            if (!serviceBound) {
               serviceBinding = true;
               bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               updatePlayerUi();
            }
         }
      }
   }

   private void setCurrentTime(final String formattedTime) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(formattedTime);
      }
   }

   /**
    * Gives "audio_event".
    */
   private static String getLocalEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Names a RingtoneManager type for toasts; any type but ringtone, notification or alarm throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(final int ringtoneType) {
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
    * statusText is set before the view lookup, so the text is remembered and saved even when the
    * title view is not inflated.
    */
   private void setTrackTitle(final String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Rebuilds the playlist from resources. A skeleton playlist carrying the saved modes, with this
    * class as owner, is published through the manager's static current playlist. The manager then
    * expands the track arrays and saves the result to the JSON file. The refresh animation runs
    * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist() {
      final Intent expanderIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio548738_PlaylistManager.class);
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio548738/playlist_991218_417767_548738";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getSavedShuffleMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio548738_PlaylistManager.setCurrentPlaylist(expander.build());
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio548738_track_files);
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio548738_track_titles);
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio548738_track_descriptions);
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio548738_track_types);
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548738_playlist.json");
      expanderIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expanderIntent);
      startRefreshAnimation();
   }

   /**
    * Binds the playlist to the list and runs any pending autoplay. The adapter is created once and
    * afterwards only given the new playlist. The scroll position comes from the listIndex saved by
    * savePlaybackState, defaulting to the top. Autoplay, of autoPlayTrack or of track 0, happens
    * only when the service is stopped or paused on another playlist, and the pending request is
    * cleared either way. Without a recycler view, nothing happens.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
            R.layout.audio_list_row_audio548738));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         final int lastListIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(lastListIndex);
         }
      }

      if ((this.playlist != null) && (this.audioService != null)) {
         boolean isSame;

         if (autoPlayTrack >= 0) {
            isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
               this.playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
         } else if (autoPlayFirst) {
            isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
               this.playTrack(0);
            }
            autoPlayFirst = false;
         }
      }
   }

   /**
    * Preference file, shared by name, for the shuffle and repeat modes; the list position and
    * player state use the activity's own preferences instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.Pelretor.sjsungguh.kumerasaresah.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException on a name that
    * is not a constant. The playlist and service fallbacks are reached only if no preferences
    * object comes back.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      final SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
    * valueOf behaviour and fallbacks.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode playlistMode = null;

      final SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (playlistMode == null) {
         if (this.playlist != null) {
            playlistMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            playlistMode = this.audioService.getShuffleMode();
         } else {
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return playlistMode;
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * state name and current index, synchronously. Nothing is saved without a layout manager.
    * onPause and the refresh action call it.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);

               if (playlist != null) {
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }
   }

   /**
    * True when the service is set and holds this playlist by isSamePlaylist; most UI and broadcast
    * handling depends on this check.
    */
   private boolean isPlayingThisPlaylist() {
      return ((this.audioService != null) && (this.playlist != null) &&
         (this.playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   /**
    * Before Android M there is no runtime grant for writing settings, so access counts as granted.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * A device without a telephony manager counts as capable; only PHONE_TYPE_NONE rules ringtones
    * out.
    */
   private boolean isPhoneCapable() {
      final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Expands the refresh action view if the menu item exists. Otherwise it records the request in
    * refreshing, and onCreateOptionsMenu starts the animation once the item is created.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshing = false;
      } else {
         refreshing = true;
      }
   }

   /**
    * Collapses the action view if there is one and clears the pending flag, so a later menu
    * rebuild does not restart the animation.
    */
   void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshing = false;
   }

   /**
    * Zeroes the seek bar and the time label, looking up the bar if it is not cached.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Redraws the whole player bar from the service, looking up the seek bar fresh each call
    * because onStop clears the field. When the service is absent or plays another playlist, the
    * bar is disabled and reset to 0:00 with the no_track title, blinking stops and the rows are
    * redrawn. Otherwise, once the service is prepared, the bar's maximum becomes the duration, and
    * the position and duration fill the labels, with -1 shown as 0:00. While playing, it starts
    * the once-a-second progress updater.
    */
   private void updatePlayerUi() {
      this.seekBar = findViewById(R.id.seekbar);

      if (seekBar != null) {
         String formattedTime;

         if ((this.audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            this.resetBlink();

            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               // The service's text replaces the title only when no title view is cached or the
               // title is unset or no_track, so an error message set earlier stays.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  final String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }

               final int position = this.audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  formattedTime = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  formattedTime = "0:00";
               }
               setCurrentTime(formattedTime);

               final int duration = this.audioService.getDuration();
               if (duration != -1) {
                  formattedTime = (TimeFormatter.format(duration));
               } else {
                  formattedTime = "0:00";
               }
               setTotalTime(formattedTime);

               if (this.audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist plays; the label follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                   final boolean fromUser) {
                  if (fromUser && (audioService != null)) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(final SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(final SeekBar seekBar) {
               }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
      }
   }

   /**
    * Publishes the playlist through the manager's static slot and asks the manager to save it to
    * the JSON file; the PLAYLIST_SAVED broadcast brings no change here.
    */
   private void savePlaylist() {
      final Intent saverIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.action.SAVE", null,
         Audio548738.this, Audio548738_PlaylistManager.class);
      saverIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548738_playlist.json");
      Audio548738_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saverIntent);
   }

   private void startBlink() {
      if (textBlinker != null) {
         textBlinker.start();
      }
   }

   /**
    * Stopping the blinker can leave the label hidden mid-blink, so it is made visible again.
    * Nothing happens until the label has been looked up.
    */
   private void resetBlink() {
      if (textBlinker != null && currentTimeView != null) {
         textBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
    */
   @Override
   public void onItemClick(final int index) {
      if (index < 0) {
         return;
      }
      this.playTrack(index);
      getLocalEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The menu group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share,
    * 11-19 the download cache and the player).
    * The item id carries the track index, and onContextItemSelected decodes both.
    */
   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
      // Entries are added only for a valid row; the info entry and the item title need the item
      // itself.
      if ((playlist != null) && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs a phone-capable device, matching the check in setAsSound.
         if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
         // The download cache's entries, each for the items onContextItemSelected serves.
         final boolean downloadable = (item != null) && item.isDownloadable() && !item.type.isLiveStream();
         if (downloadable) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            if (cacheService != null) {
               menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
         }
         // Play is offered on every valid row; group 15 is handled the same way but is not added
         // here.
         menu.add(14, index, 0, R.string.audio_context_menu_play);
         // current means the service holds this playlist and this row is its current index; pause
         // and stop act only on that row.
         final boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(index);
         if (current) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
         }
         // Restart resets the stored position, so it is offered for the current row, or for any
         // row while the cache is bound.
         if ((audioService != null) && (current || (cacheService != null))) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
         }
         if (downloadable) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio548738_activity_title);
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
    * Parent screens come from a shared resource array of class names.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the system settings screen opened by requestWriteSettingsPermission. If
    * access was granted and a request is pending, the storage step follows; if not, the request is
    * dropped. Every code, 50 included, is also passed to the superclass.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
               this.requestSoundPermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the player bar. Play hands the playlist to the service and sends a play intent for
    * the current index (0 without a playlist); pause and stop only send the service's actions.
    * Prev and next go to the service only while it plays this playlist; otherwise they move the
    * local playlist's index and redraw the rows. Shuffle and repeat step on from the saved mode.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);

               startService(playIntent);
               getLocalEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
               final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
            } else if (playlist != null) {
               playlist.previous();

               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio548738.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio548738.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getSavedShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeat = getSavedRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeat) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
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

   /**
    * The item id is the row index and the group id is the action, as set by
    * onCreateItemContextMenu. Known groups whose checks fail still reach the final return true, so
    * the menu event counts as handled; unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();

      if (index != -1) {
         switch (item.getGroupId()) {
            // Sound entries need settings write access first and storage access second; the steps
            // chain through onActivityResult and onRequestPermissionsResult.
            case 1:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     requestSoundPermissionAndSet(1, index);
                  } else {
                     requestWriteSettingsPermission(1, index);
                  }
                  return true;
               }
               break;

            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestSoundPermissionAndSet(2, index);
                  } else {
                     requestWriteSettingsPermission(2, index);
                  }
                  return true;
               }
               break;

            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestSoundPermissionAndSet(3, index);
                  } else {
                     requestWriteSettingsPermission(3, index);
                  }
                  return true;
               }
               break;

            // Share uses the row's text, or the default text when none can be built, and sends it
            // as plain text with ACTION_SEND.
            case 4:
               if (shareEnabled) {
                  Intent shareIntent = null;

                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);

                        if (text.length() == 0) {
                           text = getString(R.string.listening_to,
                              DefaultTextProvider.getText(Audio548738.this, defaultTextId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(Audio548738.this,
                           R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(Audio548738.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                     return true;
                  }
               }
               break;

            // Info only records the item and shows progress dialog 3; onPrepareDialog starts the
            // fetch.
            case 6: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }

            // Download-and-play wraps a play intent for AudioService in a PendingIntent, so
            // playback can be started once the file is in. The intent carries the row index,
            // playlist id, manager action prefix, title and a nested PendingIntent that reloads
            // the saved playlist. Each PendingIntent gets a fresh IdGenerator request code so it
            // is not merged with earlier ones.
            case 11: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);

                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     int autoPlayReportId = IdGenerator.next();
                     Playlist playlistCopy = playlist;
                     String trackTitle = audioItem.title;

                     Intent autoPlayIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY",
                        null, this, AudioService.class);
                     autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TRACK_INDEX", index);
                     autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
                     if (playlistCopy != null) {
                        autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", playlistCopy.id);
                     }
                     autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio548738_PlaylistManager.getActionPrefix());
                     if ((trackTitle != null) && !(trackTitle.isEmpty())) {
                        autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.TITLE", trackTitle);
                     }
                     final Intent loadIntent = Audio548738_PlaylistManager.createLoadIntent(this,
                        "Audio548738_playlist.json");
                     autoPlayIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0));
                     PendingIntent autoPlayPI = PendingIntent.getService(this,
                        autoPlayReportId, autoPlayIntent, 0);

                     // A bound cache downloads directly; otherwise the cache service is started
                     // with the same request in extras.
                     if (autoPlayPI != null) {
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, true, autoPlayPI);
                        } else {
                           final Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY_INTENT", autoPlayPI);
                           startService(downloadIntent);
                        }
                     } else {
                        Toast.makeText(Audio548738.this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                        return true;
                     }

                     getLocalEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
               }
               break;
            }

            case 12: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                     } else {
                        final Intent downloadIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                     return true;
                  }
               }
               break;
            }

            // Cancelling needs the bound cache; without it the menu entry was not offered.
            case 13: {
               if ((playlist != null) && (cacheService != null)) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               break;
            }

            // Both play ids start the row.
            case 14:
            case 15:
               playTrack(index);
               getLocalEventName();
               getActivityTitleForAnalytics();
               return true;

            // Pause and stop act only when the row is this playlist's current track in the
            // service.
            case 16:
               if ((audioService != null) && (playlist != null)
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
               }
               break;

            case 17:
               if ((audioService != null) && (playlist != null)
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
               }
               break;

            // Restart on the current track seeks to 0 and zeroes the cached value for its uri. On
            // another row it only zeroes the cached value, which needs the bound cache. The rows
            // are redrawn after either case.
            case 18:
               if ((audioService != null) && (playlist != null)) {
                  boolean changed = false;

                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(index), 0);
                     }
                     changed = true;
                  } else if (cacheService != null) {
                     cacheService.setValue(playlist.getUri(index), 0);
                     changed = true;
                  }

                  if (changed) {
                     final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;

            // Delete goes to the bound cache, or else starts the cache service with a DELETE
            // intent.
            case 19: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                        return true;
                     }
                     final Intent deleteIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                     return true;
                  }
               }
               break;
            }

            default:
               return super.onContextItemSelected(item);
         }
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Sets up the player bar and list, restores dialog and refresh state, then gets the playlist.
    * If the manager is idle, an expandable playlist is loaded from the saved file, and any other
    * playlist is built now from the resource arrays and shown. If the manager is busy, a fresh
    * start only works out the flags again, and a running expansion shows the refresh animation;
    * the manager's broadcast will deliver the playlist.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      this.setToolbarTitle(R.string.Audio548738_activity_title);

      final ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated layout keep its own root id instead of taking a new one.
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();

         // A null inflate result hides the stub.
         if (view == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      final ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      final ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      // Looked up once per instance; -1 means it is not set yet.
      if (defaultTextId == -1) {
         defaultTextId = DefaultTextProvider.getDefaultTextId(this);
      }

      boolean showingInfo;
      // showingInfo is also true when an info fetch was pending, so the saved playlist is then
      // read with an age limit of 0.
      if (savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         showingInfo = false;
      }

      final Intent intent = getIntent();

      if (intent != null) {
         // Row to play automatically, or -1 when the extra is absent.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;
      // A load or expansion already running will broadcast its result, so none is started here.
      if (!Audio548738_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio548738_track_types,
               R.array.Audio548738_track_files);

         if (playlistExpandable) {
            needRefresh = true;

            if (!showingTrackInfo && !showingInfo) {
               loadPlaylist(DateUtils.DAY_IN_MILLIS);
            } else {
               loadPlaylist(0L);
            }
         } else {
            // A playlist that cannot be expanded is built directly from the resource arrays with
            // the saved modes, and shown without the manager.
            final Playlist.PlaylistExpander builder =
               new Playlist.PlaylistExpander(this);
            builder.path = "Audio548738/playlist_991218_417767_548738";
            final Playlist.PlaylistExpander expander = builder.fromResources(this,
               R.array.Audio548738_track_files, R.array.Audio548738_track_titles,
               R.array.Audio548738_track_descriptions, R.array.Audio548738_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getSavedShuffleMode();
            expander.repeatMode = getSavedRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio548738_track_types,
                     R.array.Audio548738_track_files);
            needRefresh = playlistExpandable;
         }

         if (Audio548738_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

      // Rotation is read only when a display is returned.
      final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the colours again once it has
      // one.
      this.applyTheme(-1);
   }

   /**
    * Builds the two managed dialogs. Dialog 2 shows the inflated track info view, kept in
    * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK
    * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog for the info
    * fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(final DialogInterface dialog, final int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(final DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();

         case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  // Cancelling while a fetch runs stops it and removes the dialog, so the next
                  // showDialog(3) builds and prepares a new one.
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
    * stays only when needRefresh is set, and a refresh requested before the menu existed starts
    * now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled) {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshing) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops any info fetch and drops the service reference; the binding itself was released in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Refresh saves the list position and state, then expands the playlist again. Repeat choices
    * count as handled only when there is a playlist. Shuffle choices are applied but left
    * unhandled, so the superclass also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      Playlist.ShuffleMode mode;
      Playlist.RepeatMode repeat;

      switch (item.getItemId()) {
         case R.id.refresh:
            handled = true;
            savePlaybackState();
            this.expandPlaylist();
            getLocalEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (audioService != null) {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;

         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.OFF;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         // No jump happens; the entry only shows a toast.
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            break;

         case R.id.share:
            handled = true;

            String text = "";

            // Share text prefers the service's now-playing text and URL. Otherwise it uses the
            // current track of this playlist, and as a last resort the default text for defaultTextId.
            if ((audioService != null) && audioService.isPrepared()) {
               final String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  String nowPlaying = getString(R.string.listening_to, title);
                  text = nowPlaying;
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if ((audioItem != null) && audioItem.hasShareableUrl()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += audioItem.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, DefaultTextProvider.getText(Audio548738.this, defaultTextId));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      }

      return true;
   }

   /**
    * Saves the list position and player state whenever the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields. Artist, album, year, stream and description
    * each show their heading, line and text only when their text is non-empty, and are hidden
    * otherwise; an empty title shows track_has_no_title. Dialog 3 starts the fetch for
    * pendingItem.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:
            if (showingTrackInfo && (trackInfoView != null)) {
               final TextView titleText = trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                     ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistView = trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistView != null) {
                     artistView.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistView != null) {
                     artistView.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }

               final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               final View albumView = trackInfoView.findViewById(R.id.album_line);
               final TextView albumText = trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumView != null) {
                     albumView.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumView != null) {
                     albumView.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               final View yearView = trackInfoView.findViewById(R.id.year_line);
               final TextView yearText = trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearView != null) {
                     yearView.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearView != null) {
                     yearView.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               final View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutView = trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutText = trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutHeading != null) {
                     shoutHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutView != null) {
                     shoutView.setVisibility(View.VISIBLE);
                  }
                  if (shoutText != null) {
                     shoutText.setText(trackInfoShoutcast);
                     shoutText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutHeading != null) {
                     shoutHeading.setVisibility(View.GONE);
                  }
                  if (shoutView != null) {
                     shoutView.setVisibility(View.GONE);
                  }
                  if (shoutText != null) {
                     shoutText.setVisibility(View.GONE);
                  }
               }

               final View descHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descView = trackInfoView.findViewById(R.id.description_line);
               final TextView descText = trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descHeading != null) {
                     descHeading.setVisibility(View.VISIBLE);
                  }
                  if (descView != null) {
                     descView.setVisibility(View.VISIBLE);
                  }
                  if (descText != null) {
                     descText.setText(trackInfoDescription);
                     descText.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after the new text has been laid out and
                     // the saved trackInfoScrollY can be reached.
                     final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                     if (scroller != null) {
                        scroller.post(new Runnable() {
                           @Override
                           public final void run() {
                              scroller.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descHeading != null) {
                     descHeading.setVisibility(View.GONE);
                  }
                  if (descView != null) {
                     descView.setVisibility(View.GONE);
                  }
                  if (descText != null) {
                     descText.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case 3:
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
               // A live stream is fetched only when its uri differs from lastHtml; the same uri
               // shows the dialog at once with empty metadata.
               if (audioItem.type.isLiveStream()) {
                  if (isDifferentFromLast(audioItem.uri)) {
                     pendingItem = audioItem;

                     // A failed lookup still opens the info dialog, with empty metadata, and a
                     // bad status page is remembered in lastHtml.
                     final Audio548738_StreamInfoCallback infoTaskCallback = new Audio548738_StreamInfoCallback(this, audioItem);

                     final RemoteInfoTask task = new RemoteInfoTask(infoTaskCallback);
                     currentTask = task;
                     task.execute(audioItem.uri);
                  } else {
                     showTrackInfo(audioItem, TrackMetadata.empty());
                  }
               } else {
                  pendingItem = audioItem;

                  // The file's tags go into the info dialog with the item's title and description.
                  final Audio548738_TrackInfoListener infoTaskCallback = new Audio548738_TrackInfoListener(this, audioItem);

                  // Files are read through a descriptor. An asset opens under the playlist folder,
                  // so folder "music" and uri "a.mp3" give "music/a.mp3"; other items are fetched
                  // by uri.
                  if (audioItem.isAsset()) {
                     final AssetInfoTask task = new AssetInfoTask(infoTaskCallback);
                     currentTask = task;
                     try {
                        String assetName = audioItem.uri;
                        String assetPath = playlist != null ? playlist.folder : null;

                        if ((assetPath != null) && !"".equals(assetPath)) {
                           assetName = assetPath + "/" + assetName;
                        }
                        final AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                        task.execute(assetFd);
                     } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Audio548738_TitleOnlyInfoTask(this, audioItem));
                        }
                     }
                  } else {
                     final DownloadInfoTask task = new DownloadInfoTask(infoTaskCallback);
                     currentTask = task;
                     task.execute(audioItem.uri);
                  }
               }
            } else {
               // With no pending item, as when the dialog is prepared again without a request, the
               // error task is posted.
               if (handler != null) {
                  handler.post(new Audio548738_TrackInfoErrorTask(this));
               }
            }
            break;
      }
   }

   /**
    * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
    * modes; a repeat mode outside the three keeps off checked.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item;
      SubMenu subMenu;

      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = this.getSavedShuffleMode();

            item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeat = this.getSavedRepeatMode();

            int repeatId = R.id.repeat_mode_off;
            switch (repeat) {
               case OFF:
                  repeatId = R.id.repeat_mode_off;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }

            item = subMenu.findItem(repeatId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the sound type from requestSoundPermissionAndSet, and with access granted
    * the sound is set for the pending row. A denial sets nothing. The pending request is cleared
    * in every case, including codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Applies to expandable playlists only: an EXPANDED status from the manager expands the
    * playlist again, SAVED reloads it with a one-day limit, and other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      PlaylistStatus status;

      if (playlistExpandable) {
         AdHelper.onActivityRestart();
         status = Audio548738_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

   /**
    * Saves the keys that onCreate reads back. The info dialog's scroll is read from its view only
    * while the dialog shows; otherwise no scroll value is written.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         final View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshing);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service with its START action unless it is bound or binding, binds the cache
    * unless it is bound, and registers each of the three local receivers once. onStop undoes all
    * of this. The UI is redrawn at once from whatever service reference is held, and
    * onServiceConnected redraws it again.
    */
   @Override
   protected void onStart() {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         final Intent bindIntent = new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.START", null,
            Audio548738.this, AudioService.class);
         bindIntent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
         bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         final IntentFilter filt = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR");
         filt.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filt);
         }
      }

      if (ringtoneReceiver == null) {
         final IntentFilter filt = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR");
         filt.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filt);
         }
      }

      if (playlistReceiver == null) {
         final IntentFilter filt = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filt.addAction("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.ERROR");
         filt.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filt);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache task, unbinds both services, unregisters the receivers and drops cached views. Clearing
    * seekBar ends the progress updater at its next run.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio548738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null) {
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

      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * A title colour of -1 means none; any other becomes the player bar background. The swatch
    * colour is applied to the controls in either case.
    */
   @Override
   protected void onToolbarSwatchReady(final int swatchTitleColor, final int swatchColor) {
      if (swatchTitleColor != -1) {
         toolbarColor = swatchTitleColor;

         final LinearLayout layout = this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      this.applyTheme(swatchColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Reconciles each row's cache entry with the files and the player on a background thread and
    * reports whether anything changed; onPostExecute then redraws the rows unless cancelled. The
    * activity field must be set before execute. Saved entries whose file is gone, or whose cache
    * is off, lose their downloaded mark, and DOWNLOADED entries not yet saved are saved if the
    * file exists, else reset to NONE. With a service, queued entries download when auto-download
    * is on, stale PLAYING or STREAMING entries become STOPPED, and the current track gets its live
    * state.
    */
   final class PlaylistCacheTask extends AsyncTask {

      Audio548738 activity = null;

      @Override
      protected final void onPostExecute(final Object res) {
         boolean changed = (Boolean)res;
         if (!isCancelled() && changed && (activity.recyclerView != null)) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(final Object[] args) {
         boolean changed = false;

         if ((activity.playlist != null) && (activity.cacheService != null)) {
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist plays, isPlaying is false, so isCurrentTrack never decides
               // anything below.
               final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               final int numTracks = activity.playlist.size();

               // The loop checks isCancelled on each row, so onStop's cancel ends it early.
               for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                  final AudioItem item = activity.playlist.getItem(trackIndex);

                  if (item != null) {
                     final String audioUri = item.uri;
                     final boolean isCurrentTrack = item.matches(currentItem);

                     if (activity.cacheService.hasItem(audioUri)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                        if (cacheItem.saved) {
                           if (!(cacheEnabled && activity.cacheFileExists(audioUri))) {
                              activity.cacheService.setDownloaded(audioUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.cacheFileExists(audioUri)) {
                              activity.cacheService.setDownloaded(audioUri, true);
                           } else {
                              activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;

                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                           && (!isPlaying || !isCurrentTrack)) {
                           // If the item is cached as playing, but it actually isn't then change it to stopped.
                           activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if (isPlaying && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and no play state is touched.
               final int numTracks = activity.playlist.size();

               for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                  final AudioItem item = activity.playlist.getItem(trackIndex);

                  if (item != null) {
                     final String audioUri = item.uri;
                     if (activity.cacheService.hasItem(audioUri)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                        if (cacheItem.saved) {
                           if (!(cacheEnabled && activity.cacheFileExists(audioUri))) {
                              activity.cacheService.setDownloaded(audioUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.cacheFileExists(audioUri)) {
                              activity.cacheService.setDownloaded(audioUri, true);
                           } else {
                              activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            final AudioCacheService service = activity.cacheService;
         }

         // The Boolean result is unboxed in onPostExecute.
         return new Boolean(changed);
      }
   }

   /**
    * Takes the playlist manager's results. LOADED and EXPANDED adopt the manager's current
    * playlist with the saved modes, sync it into the service, and redraw the rows and indicators.
    * LOADED also saves the playlist again and refreshes the player, while EXPANDED stops the
    * refresh animation. NOT_LOADED falls back to expanding, and an expansion error also stops the
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // isSame is measured against the old playlist before it is replaced. It is false with
            // no service or with a service holding a different playlist, and true when the service
            // holds none; a false value also guards the audioService use below.
            boolean isSame = true;
            if ((audioService == null) ||
               ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               isSame = false;
            }
            final Playlist.RepeatMode repeat = getSavedRepeatMode();
            final Playlist.ShuffleMode shuffle = getSavedShuffleMode();
            final Playlist loadedPlaylist = Audio548738_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               savePlaylist();

               if (isSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlayerUi();
               if ((audioService != null) && isPlayingThisPlaylist() &&
                  (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  startBlink();
               }
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isSame = true;
            if ((audioService == null) ||
               ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               isSame = false;
            }
            final Playlist.RepeatMode repeat = getSavedRepeatMode();
            final Playlist.ShuffleMode shuffle = getSavedShuffleMode();
            final Playlist loadedPlaylist = Audio548738_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());

               if (isSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            stopRefreshAnimation();
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.Audio548738.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra(
               "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.STATUS");

            if (statusString != null) {
               // valueOf throws on a status name that is not a PlaylistStatus constant.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's results; it reads the action but changes
    * nothing here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if (!"com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Follows playback broadcasts, but only while the service holds this playlist. STATE_CHANGED
    * updates the buttons, blinking and title for each state and redraws the rows. POSITION_CHANGED
    * moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. TRACK_CHANGED is
    * received without effect.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.STATE");
            intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);

                  resetBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  break;

               case Playing:
                  // A full redraw here also restarts the progress updater for the new playback.
                  updatePlayerUi();
                  updatePlayPauseButtons(true);

                  resetBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);

                  startBlink();
                  break;

               // A stop clears a real title to "" but leaves no_track in place.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);

                  resetBlink();
                  if ((statusText != null) &&
                     !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               final int position =
                  intent.getIntExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. Non-empty text while stopped becomes "" unless the
            // title shows no_track, so a late "Song" after a stop keeps a blank label blank.
            if ((title == null) || (title.length() == 0)) {
               title = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Stopped) {
                     if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                     }
                  }
               }
            }
            setTrackTitle(title);
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.Pelretor.sjsungguh.kumerasaresah.broadcast.ERROR".equals(action)) {
            final String error =
               intent.getStringExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.ERROR_MESSAGE");
            // The message stays while the title view is cached, since updatePlayerUi replaces only
            // an unset or no_track title.
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }
}
