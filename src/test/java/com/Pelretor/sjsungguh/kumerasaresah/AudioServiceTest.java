/*
 * Tests AudioService's playback through the same intents and method calls the screens use, with
 * Robolectric's shadow MediaPlayer standing in for decoding. setUp registers what each data source
 * holds, records every broadcast as a short event string, builds a two-track list and binds the
 * service. Helpers send intents through the service controller and advance the main looper, which
 * moves playback time forward, so durations and completions happen on the test's clock. Assertions
 * compare the service state, the list's current index, the now-playing text and the recorded
 * events.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives the real AudioService with the intents the screens send; the shadow MediaPlayer plays what the test registers. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.Pelretor.sjsungguh.kumerasaresah.";
    /**
     * A playlist id in the form the Audio548732 screen and its manager use.
     */
    private static final String ID = "Audio548732/playlist_991218_417767_548732";
    /**
     * The shadow player matches this URL as a data source, so no server needs to listen on it.
     */
    private static final String BELL = "http://localhost:8765/files/morning_bell.wav";
    private static final String BROKEN = "http://localhost:8765/files/not_audio.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each event is the action's last segment plus any extras, such as "STATE_CHANGED Playing" or
     * "POSITION_CHANGED 500".
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            Bundle extras = intent.getExtras();
            for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (extras != null && extras.get(P + "extra." + key) != null) {
                    event += " " + extras.get(P + "extra." + key);
                }
            }
            events.add(event);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // The device's part: an asset descriptor reads as "chime", and what each source holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        // MediaInfo takes a duration and a preparation delay: the chime lasts 1000 ms, the bell
        // 2000 ms, and both prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("chime"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Setting BROKEN as a data source throws, which the service must report as an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("not audio"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The arrays run in parallel, one entry per track: an asset chime first, then the bell as
        // a file URL.
        list = new Playlist.PlaylistExpander(ID, "t").addTracks(new String[]{"chime.wav", BELL},
                new String[]{"Chime", "Morning bell"}, new String[]{"", ""}, new String[]{"asset", "file"}).build();
        controller = Robolectric.buildService(AudioService.class).create();
        // The bind intent carries the START action, and the binder's weak reference is resolved
        // once while the controller keeps the service alive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        DataSource.reset();
    }

    private void send(Intent intent) {
        // Every command is delivered with start id 1, and idle(0) runs posted work without moving
        // the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void send(String action) {
        send(new Intent(P + "audio.action." + action, null, app, AudioService.class));
    }

    private void idle(long millis) {
        // Advancing the clock plays the current track forward, so positions, completions and track
        // changes happen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The play button: hands over the screen's list and plays its current index. */
    private void playButton() {
        service.setPlaylist(list);
        // Resets the start position so each press starts from where the service decides, not from
        // an earlier test's offset.
        service.startPosition = 0;
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", list.getCurrentIndex()).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    /** A row tap. */
    private void tap(int index) {
        list.setCurrentIndex(index);
        // Turning auto-resume off makes the tap start the track fresh, and events is cleared so
        // only this tap's events are recorded.
        service.setAutoResume(false);
        events.clear();
        playButton();
    }

    private void assertNowPlaying(AudioService.PlaybackState state, int index, String text) {
        assertEquals(state, service.getState());
        assertEquals(index, list.getCurrentIndex());
        assertEquals(text, service.getNowPlayingText());
    }

    @Test
    public void playButtonOnAFreshListPlaysTheFirstAssetTrack() {
        playButton();
        assertNowPlaying(AudioService.PlaybackState.Playing, 0, "Chime");
        // The track change is announced first, then preparing, the title and playing, in that
        // order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Chime",
                "STATE_CHANGED Playing"), events);
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesWhereItWasAndSeekAndStopAct() {
        tap(0);
        // Plays 300 ms of the chime, the position the later resume must keep.
        idle(300);
        events.clear();
        send("PAUSE");
        assertTrue(service.isPaused());
        playButton();
        assertNowPlaying(AudioService.PlaybackState.Playing, 0, "Chime");
        // Resuming kept the 300 ms reached before the pause.
        assertEquals(300, service.getCurrentPosition());
        service.seekTo(500);
        idle(0);
        assertEquals(500, service.getCurrentPosition());
        send("STOP");
        // Stopping clears the title to no_track and the position reads -1.
        assertNowPlaying(AudioService.PlaybackState.Stopped, 0, app.getString(R.string.no_track));
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 500",
                "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), events);
    }

    @Test
    public void nextAndPreviousMoveAndTheEndOfTheListFollowsTheRepeatMode() {
        tap(0);
        send("NEXT");
        // NEXT from track 0 moves to the bell at index 1.
        assertNowPlaying(AudioService.PlaybackState.Playing, 1, "Morning bell");
        send("PREVIOUS");
        assertNowPlaying(AudioService.PlaybackState.Playing, 0, "Chime");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tap(1);
        send("NEXT");
        // With ALL_TRACKS, NEXT past the last track wraps to index 0.
        assertNowPlaying(AudioService.PlaybackState.Playing, 0, "Chime");
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        tap(1);
        send("NEXT");
        // With OFF, NEXT past the last track stops and keeps the index at 1.
        assertNowPlaying(AudioService.PlaybackState.Stopped, 1, app.getString(R.string.no_track));
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() {
        tap(0);
        // 1000 ms is the chime's full length, so its completion moves playback on to the bell.
        idle(1000);
        assertNowPlaying(AudioService.PlaybackState.Playing, 1, "Morning bell");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 2000 ms is the bell's length; ONE_TRACK restarts it instead of moving on.
        idle(2000);
        assertNowPlaying(AudioService.PlaybackState.Playing, 1, "Morning bell");
        // Three track changes: the tap, the advance to the bell and the bell's repeat.
        assertEquals(3, events.stream().filter("TRACK_CHANGED"::equals).count());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the last track's completion stops playback.
        idle(2000);
        assertNowPlaying(AudioService.PlaybackState.Stopped, 1, app.getString(R.string.no_track));
    }

    /** The download-then-play PLAY (context group 11): names the list and carries its manager's LOAD, which then runs. */
    private void playThroughManager(String id, String fileName) {
        send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio548732_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio548732_PlaylistManager.createLoadIntent(app, fileName), 0)));
        // The service fires the LOAD PendingIntent, which starts the manager; the test runs its
        // work directly on this thread.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio548732_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildService(Audio548732_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle(0);
    }

    @Test
    public void aPlayIntentNamingAnotherListRestoresItThroughItsManagerThenPlays() throws IOException {
        // Saves the list where the manager will look for it, so the load finds it.
        new Playlist.PlaylistLoader(list).save(app, "Audio548732_playlist.json");
        playThroughManager(ID, "Audio548732_playlist.json");
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning bell", service.getNowPlayingText());
    }

    @Test
    public void anUnplayableTrackOrAListThatCannotBeLoadedGivesError() {
        // A single track whose data source throws when set.
        list = new Playlist.PlaylistExpander(ID, "t").addTracks(new String[]{BROKEN}, new String[]{"Broken"},
                new String[]{""}, new String[]{"file"}).build();
        tap(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Skips the first three events of the attempt; it must end Stopped and then report the
        // error with the track's title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Broken"), events.subList(3, 5));
        // missing.json was never saved, so the manager cannot load the list and the service
        // reports error_no_playlist.
        playThroughManager("Audio548732/other", "missing.json");
        assertEquals("ERROR " + app.getString(R.string.error_no_playlist), events.get(events.size() - 1));
    }
}
