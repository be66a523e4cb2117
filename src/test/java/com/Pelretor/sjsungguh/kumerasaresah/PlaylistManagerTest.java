/*
 * Runs the same checks against each of the nine Audio5487NN_PlaylistManager classes, loaded by
 * name. Each test builds the manager with Robolectric and calls its onHandleIntent directly
 * through reflection, in the test's own thread. It then idles the main looper and compares the
 * local broadcasts the receiver gathered, with their STATUS extras, against the manager's static
 * status. Each manager names its static methods differently, so call finds them by return type and
 * parameter count. The MediaServer that Device starts serves the M3U behind each dynamic track.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each screen's own PlaylistManager as the system would: CANCEL through onStartCommand, the
 * queued jobs through onHandleIntent, with the stand-in media host serving the dynamic track's M3U.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra-key prefix all managers share; their action and broadcast prefix differs and comes
     * from call(String.class).
     */
    private static final String X = "com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.";
    /**
     * The expected track URIs are built on BASE, so it must equal the address the managers resolve
     * the arrays' files against.
     */
    private static final String BASE = "http://localhost:8765", FILE = "saved.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio5487{0}")
    public static List<Object[]> managers() {
        List<Object[]> all = new ArrayList<>();
        // The nine suffixes; each one picks the manager class, its resource arrays and its
        // playlist path.
        for (String nn : "32 33 34 35 36 38 39 40 41".split(" ")) {
            all.add(new Object[]{nn});
        }
        return all;
    }

    private final String nn;
    private final Class<? extends IntentService> cls;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every broadcast; assertReported reads and empties it after each job.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private String prefix;

    public PlaylistManagerTest(String nn) throws ClassNotFoundException {
        this.nn = nn;
        cls = Class.forName("com.Pelretor.sjsungguh.kumerasaresah.Audio5487" + nn + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    @Before
    public void listen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.startMediaServer(app);
        // The manager's single static no-argument method returning String gives the prefix for its
        // actions and broadcasts.
        prefix = (String) call(String.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void unlisten() {
        // Unregistered after each test, so the next parameter's manager does not feed this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsExpandsSavesReloadsAndTurnsStaleOrUnreadable() throws Exception {
        ServiceController<? extends IntentService> service = Robolectric.buildService(cls).create();
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        handle(service, job("LOAD", "missing.json"));
        assertReported(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

        // The one static void method taking one argument is the manager's playlist setter.
        call(void.class, screenPlaylist());
        // SAVE_AFTER_EXPANDING makes the manager broadcast EXPANDED and then SAVED, in that order.
        handle(service, expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertReported(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = (Playlist) call(Playlist.class);
        assertEquals(screenPlaylist().id, expanded.id);
        assertEquals(expectedTracks(), tracks(expanded));

        call(void.class, screenPlaylist());
        handle(service, job("LOAD", FILE)); // default max age: one day
        assertReported(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        Playlist loaded = (Playlist) call(Playlist.class);
        assertEquals(expectedTracks(), tracks(loaded));

        Path saved = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved), UTF_8));
        // Moves the saved timestamp back two days (2 × 86400000 ms), past the one-day default.
        Files.write(saved, json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L).toString().getBytes(UTF_8));
        handle(service, job("LOAD", FILE));
        assertReported(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
        // A stale file leaves the list loaded before in place, the same object.
        assertSame(loaded, call(Playlist.class));

        // "{" is not valid JSON, so the load fails with ERROR_LOADING.
        Files.write(saved, "{".getBytes(UTF_8));
        handle(service, job("LOAD", FILE));
        assertReported(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
        service.destroy();
    }

    /** A PLAY naming the screen's list carries the manager's EXPAND; AudioService then holds the expanded list. */
    @Test
    public void expandHandsTheExpandedListToAudioService() throws Exception {
        call(void.class, screenPlaylist());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.withIntent(new Intent("com.Pelretor.sjsungguh.kumerasaresah.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_ID", screenPlaylist().id)
                .putExtra("com.Pelretor.sjsungguh.kumerasaresah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expand(), 0))).startCommand(0, 1);
        ServiceController<? extends IntentService> service = Robolectric.buildService(cls).create();
        // The EXPAND that AudioService started through the PendingIntent is handed to the manager.
        handle(service, shadowOf(app).getNextStartedService());
        assertSame(call(Playlist.class), audio.get().getPlaylist());
        service.destroy();
        audio.destroy();
    }

    /** CANCEL arrives while a LOAD and an EXPAND are still queued behind it on the worker. */
    @Test
    public void cancelReachesQueuedJobs() throws Exception {
        Playlist screen = screenPlaylist();
        new Playlist.PlaylistLoader(screen).save(app, FILE);
        call(void.class, screen);
        // CANCEL goes through startCommand first, as the system would deliver it on the main
        // thread ahead of the queued jobs.
        ServiceController<? extends IntentService> service = Robolectric.buildService(cls, job("CANCEL", null)).create().startCommand(0, 1);

        handle(service, job("LOAD", FILE));
        assertReported(PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
        // The cancelled load keeps the playlist set before.
        assertSame(screen, call(Playlist.class));

        // Every manager reports the cancel alone.
        handle(service, expand());
        assertReported(PlaylistStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
        assertSame(screen, call(Playlist.class));
        service.destroy();
    }

    /** As the screen does: an empty playlist carrying the path, handed over through the manager's setter. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The path follows the pattern Audio5487NN/playlist_991218_417767_5487NN for each suffix.
        expander.path = "Audio5487" + nn + "/playlist_991218_417767_5487" + nn;
        return expander.build();
    }

    private Intent job(String action, String fileName) {
        // FILENAME may be null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(X + "FILENAME", fileName);
    }

    private Intent expand() throws Exception {
        Intent intent = job("EXPAND", FILE);
        // Parallel arrays: extra key k is paired with resource array k, passed as a resource id.
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}, arrays = {"files", "titles", "descriptions", "types"};
        for (int k = 0; k < keys.length; k++) {
            intent.putExtra(X + keys[k] + "_RES_ID", array(arrays[k]));
        }
        return intent;
    }

    private int array(String name) throws Exception {
        // The id is read from R.array by field name; an unknown name throws NoSuchFieldException.
        return R.array.class.getField("Audio5487" + nn + "_track_" + name).getInt(null);
    }

    private void handle(ServiceController<? extends IntentService> service, Intent job) throws Exception {
        // onHandleIntent is protected, so it is reached through reflection.
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service.get(), job);
        // The idle delivers the broadcasts the job sent to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's own static method with this return type and arity (its names differ per manager). */
    private Object call(Class<?> returns, Object... args) throws Exception {
        List<Method> found = new ArrayList<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && m.getParameterCount() == args.length) {
                found.add(m);
            }
        }
        // Exactly one match is required; otherwise the failure lists the candidates.
        assertEquals(found.toString(), 1, found.size());
        found.get(0).setAccessible(true);
        return found.get(0).invoke(null, args);
    }

    private void assertReported(PlaylistStatus status, String... broadcasts) throws Exception {
        List<String> got = new ArrayList<>();
        for (Intent intent : received) {
            String reason = intent.getStringExtra(X + "STATUS");
            // Strips the prefix and "broadcast." and appends STATUS when present:
            // ".../broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE gives "PLAYLIST_NOT_LOADED
            // STALE".
            got.add(intent.getAction().substring((prefix + "broadcast.").length()) + (reason != null ? " " + reason : ""));
        }
        received.clear();
        assertEquals(Arrays.asList(broadcasts), got);
        // The status getter is the static method that takes one argument and returns
        // PlaylistStatus.
        assertEquals(status, call(PlaylistStatus.class, app));
    }

    /** The resource tracks, each dynamic one replaced by the two files the host's M3U lists. */
    private List<String> expectedTracks() throws Exception {
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        String[] types = app.getResources().getStringArray(array("types"));
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("dynamic")) {
                // The host's M3U lists these two files in this order.
                tracks.add("evening chime FILE " + BASE + "/files/evening_chime.wav");
                tracks.add("morning bell FILE " + BASE + "/files/morning_bell.wav");
            } else {
                // An asset keeps its bare file name; other types are resolved against BASE, and
                // the type comes from AudioStream.fromName.
                tracks.add(titles[i] + " " + AudioStream.fromName(types[i]) + " " + (types[i].equals("asset") ? "" : BASE + "/") + files[i]);
            }
        }
        return tracks;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Same "title type uri" form as expectedTracks, so the two lists compare entry by
            // entry.
            tracks.add(item.title + " " + item.type + " " + item.uri);
        }
        return tracks;
    }
}
