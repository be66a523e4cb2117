/*
 * Drives a single MediaPlayer that is rebuilt for every track. play releases the old player, picks
 * the source (a downloaded cache file, an asset or the URI) and prepares it asynchronously;
 * onPrepared then starts it. Every state change goes through setState, which copies it into the
 * playlist and broadcasts it, so screens follow playback only through broadcasts. A static
 * instance lets the PlaylistManagers hand over loaded lists, which are always posted to the main
 * thread where intents and player callbacks run too.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the Playlist a screen hands it (the same object the screen holds)
 * and tells the screens what it does through local broadcasts. It is bound by the screens and
 * started with its actions; a PLAY intent that names a playlist it does not hold waits until the
 * playlist's manager has loaded that list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE = "com.Pelretor.sjsungguh.kumerasaresah.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    /**
     * Main-thread handler, so loaded playlists are adopted on the same thread that handles intents
     * and player callbacks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared only by that same service in onDestroy; while it is null, loaded
     * playlists are dropped.
     */
    private static AudioService instance;

    /** Start offset, in milliseconds, of the next track that is played. */
    int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; every getter that needs a ready
     * player checks it.
     */
    private boolean prepared;
    /**
     * Decided when the source is chosen, but isStreaming reports it only once the player is
     * prepared.
     */
    private boolean streaming;
    private boolean autoResume;
    /** A PLAY intent waiting for the playlist it names. */
    private Intent pendingPlay;
    private BroadcastReceiver playlistFailureReceiver;
    private LocalBroadcastManager broadcastManager;

    /** Called by the PlaylistManagers on their worker thread before they broadcast LOADED. */
    static void onPlaylistLoaded(final Playlist playlist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adopt(playlist);
                }
            }
        });
    }

    /** Gets the expanded list; a waiting PLAY takes it only if it has tracks. */
    static void onPlaylistExpanded(Playlist source) {
        onPlaylistLoaded(source);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A named playlist that differs from the one held means waiting for its manager; no
            // name, or the same id, plays from the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent);
            } else {
                // The play button sends the list's current index: -1 on a fresh list (play from the
                // top), the paused track's index to resume it.
                int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
                // Resumes only a paused player whose track is the one asked for. Asking for index
                // 3 while track 2 is paused starts track 3 from scratch through play.
                if (state == PlaybackState.Paused && playlist != null && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // A pause in any other state is ignored, Preparing included.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous moves the list's own index; play then starts whatever index that
                // leaves.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    /** Asks the playlist's manager to load the list; onPlaylistLoaded then plays the request. */
    private void waitForPlaylist(Intent playIntent) {
        // A newer request replaces an older waiting one together with its receiver.
        stopWaiting();
        pendingPlay = playIntent;
        String prefix = playIntent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // Only failures are listened for here; success arrives through onPlaylistLoaded, not
            // through a broadcast.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(playlistFailureReceiver, filter);
        }
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                // With no load intent, the request just waits until some manager loads that id.
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void adopt(Playlist loaded) {
        // An empty list does not end the wait, so it stays open for a later load; the list's id
        // must equal the request's PLAYLIST_ID.
        if (pendingPlay != null && loaded != null && loaded.size() > 0
                && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            // Defaults to 0 here, not to the list's current index. play rejects an out-of-range
            // index with an error broadcast.
            int index = pendingPlay.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            // stopWaiting clears pendingPlay, which is why the index is read first.
            stopWaiting();
            setPlaylist(loaded);
            play(index);
        }
    }

    private void stopWaiting() {
        pendingPlay = null;
        if (playlistFailureReceiver != null) {
            broadcastManager.unregisterReceiver(playlistFailureReceiver);
            playlistFailureReceiver = null;
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The list's index moves before anything can fail, so a track that fails to open still
        // counts as current for next and previous.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so two players never play at
        // once.
        releasePlayer();
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Preparing is broadcast before the source is opened; a failure below turns it into
        // Stopped through onError.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A file track that the shared download cache holds plays from the downloaded file.
            AudioCacheMap cache = currentItem.isDownloadable() ? AudioCacheService.getCache("audio_cache.dat") : null;
            // The cache path is used only when the map marks the URL as downloaded and the file is
            // still on disk; otherwise the URI is streamed.
            String cached = null != cache && cache.isDownloaded(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
            boolean fromCache = cached.length() > 0 && new File(cached).exists();
            streaming = !currentItem.isAsset() && !fromCache;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder when it has one: folder
                // "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once setDataSource has returned; the player keeps what
                // it needs from it.
                file.close();
            } else {
                player.setDataSource(fromCache ? cached : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Set-up failures take the same path as player errors: the player is released, the
            // state becomes Stopped, and an error names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Past the end of the list playback stops, unless the repeat mode goes round again. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.next(reason);
        // An unchanged index with repeat off means the list ran out, so playback stops. If next
        // leaves index 4 on the last of five tracks, the player stops; with repeat on, even an
        // unchanged index is played again.
        if (playlist.getCurrentIndex() != before || playlist.repeatMode != Playlist.RepeatMode.OFF) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        // prepared is cleared first, so getters stop using the player at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek comes before start so the track begins at the stored offset; resetting to 0
        // makes the next track start at its beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist as well, because the screen holds the same object.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Always reports PlayerType.STREAM, whatever the source is.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same object the screen holds. With auto-resume on, a paused track carries on playing
     * when the list handed over still has it as its current track.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Swapping the list does not touch the player: a playing track keeps playing even if the
        // new list lacks it.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = state;
            if (autoResume && state == PlaybackState.Paused && AudioItem.sameTrack(newPlaylist.getCurrentItem(), currentItem)) {
                // Resuming needs auto-resume on, a paused player, and the same track at the new
                // list's current index.
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return PACKAGE + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PACKAGE + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PACKAGE + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PACKAGE + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PACKAGE + "audio.action.NEXT";
    }

    PlaybackState getState() {
        return state;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from a URL rather than from a file on the device. */
    boolean isStreaming() {
        // Both flags are needed, because streaming keeps its value from the last play until the
        // next one.
        return prepared && streaming;
    }

    /** A track is loaded and ready to play. */
    boolean isPrepared() {
        return prepared;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or no_track when none is loaded. */
    String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds, -1 when unknown. */
    int getCurrentPosition() {
        // Checked against prepared because the player is null or not ready otherwise.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        // Ignored while preparing or stopped. The broadcast carries the requested position, not
        // where the player actually lands.
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }
}
