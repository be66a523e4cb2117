/*
 * Tests the download cache end to end against a local MediaServer serving files from stubs/media.
 * Each test binds AudioCacheService, calls its download, delete or cancel methods, and then plays
 * the system's part: runNext takes the next service the app started, runs it until it stops itself
 * and idles the main looper, so local broadcasts reach recorder. Since every job is a separate
 * service start, a test must run the services in the order they were queued, including the save
 * that follows each download. State shared across restarts lives under the SHARED cache name,
 * which tearDown clears.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

/** Download-cache jobs through the real AudioCacheService and its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.Pelretor.sjsungguh.kumerasaresah.";
    /**
     * The cache name every test selects, so a restarted service finds the same map.
     */
    private static final String SHARED = "audio_cache.dat";

    /**
     * Broadcast action suffixes in arrival order, such as "DOWNLOADED" or "ERROR".
     */
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts the common prefix, so "…AudioCache.broadcast.SAVED" is recorded as "SAVED".
            seen.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private Application app;
    private MediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // URLs are built from getBaseUrl, so the tests assume no fixed port.
        server = new MediaServer(new File("stubs/media"), 0).start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // startCache runs the initial load, and seen is cleared afterwards so its broadcasts do
        // not count in any test.
        startCache();
        seen.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Drops what is held under SHARED, so the next test starts without this test's downloads.
        AudioCacheService.putCache(SHARED, null);
        server.stop();
    }

    @Test
    public void downloadAndPlayKeepsTheFileAndTheMapOutlivesTheService() throws Exception {
        String url = server.getBaseUrl() + "/files/morning_bell.wav";
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The PendingIntent carries a PLAY action meant to be fired once the file is in the cache.
        assertTrue(cache.download(url, false, true, PendingIntent.getService(app, 1, play, 0)));
        // Runs the download service itself.
        runNext();
        File file = new File(cache.getPath(url));
        assertEquals(cache.cacheMap.getCacheFolder(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/morning_bell.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(url));
        // Firing the PendingIntent starts AudioService with the PLAY action, which appears as the
        // next started service.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        // The download queues a save of the map, which must run before SAVED is broadcast.
        runNext();
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), seen);

        controller.destroy();
        // With the entry under SHARED dropped, the restarted service can only know the download
        // from what the save wrote.
        AudioCacheService.putCache(SHARED, null);
        startCache();
        assertTrue(cache.isDownloaded(url));
        assertEquals(file.getPath(), cache.getPath(url));

        // A cached file is not fetched again, and no download notification is left behind.
        assertTrue(cache.download(url, false, false, null));
        // Nothing is queued for an already cached file, so only the main looper needs to run to
        // deliver the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", seen.get(seen.size() - 1));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayOfACachedUrlSendsItsIntent() throws Exception {
        String url = server.getBaseUrl() + "/files/morning_bell.wav";
        // Caches the file first through the plain download call.
        cache.downloadFile(url);
        runNext();
        runNext(); // the save that follows the download
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The URL is already cached, so the PendingIntent fires at once, with no service to run.
        assertTrue(cache.download(url, false, true, PendingIntent.getService(app, 1, play, 0)));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deleteRemovesTheFileAndItsMark() throws Exception {
        String url = server.getBaseUrl() + "/files/evening_chime.wav";
        cache.downloadFile(url);
        runNext();
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        assertTrue(cache.deleteFile(url));
        // Deletion finishes on another thread, so the test polls instead of running a service.
        await(() -> !cache.isDownloaded(url));
        assertFalse(file.exists());
        assertTrue(seen.contains("DELETED"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String url = server.getBaseUrl() + "/stream";
        cache.downloadFile(url);
        File folder = new File(cache.cacheMap.getCacheFolder());
        // Started without waiting, because a download of the endless stream never stops by itself.
        ServiceController<? extends Service> downloader = startNext();
        // The endless stream is being written once the folder holds a file.
        await(() -> folder.list().length > 0 && cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // cancelDownload queued another start of the downloader; it goes to the same running
        // instance with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        downloader.destroy();
        // A cancelled download removes its partial file.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void missingAndNonAudioAnswersEndInAnErrorAndLeaveNoFile() throws Exception {
        // One name the server does not have and one that answers with a non-audio page; both must
        // fail the same way.
        for (String name : new String[] {"missing.wav", "not_audio.html"}) {
            String url = server.getBaseUrl() + "/files/" + name;
            seen.clear();
            cache.downloadFile(url);
            // Each failing download sends exactly one ERROR and leaves the item in the ERROR
            // state.
            runNext();
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertEquals(Arrays.asList("ERROR"), seen);
            runNext(); // the save that follows the last download
        }
        // No failed download leaves a file in the cache folder.
        assertEquals(0, new File(cache.cacheMap.getCacheFolder()).list().length);
    }

    /** Creates and binds the cache service; it selects the shared cache and loads its file. */
    @SuppressWarnings("unchecked")
    private void startCache() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The controller keeps the service alive, so the weak reference in the binder still
        // resolves.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
        // Selecting the file queues the service that loads it, which runNext then runs.
        cache.selectFile(SHARED);
        runNext();
    }

    /** Runs the service the app started next as the system would, until it stops itself. */
    private void runNext() throws Exception {
        ServiceController<? extends Service> next = startNext();
        // The service counts as done only once it has called stopSelf, not when its start command
        // returns.
        await(() -> shadowOf(next.get()).isStoppedBySelf());
        // Delivers the broadcasts the service posted before the test goes on to check seen.
        shadowOf(Looper.getMainLooper()).idle();
        next.destroy();
    }

    private ServiceController<? extends Service> startNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class comes from the intent's component, so the test does not need to know which
        // helper service was queued.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Delivered with flags 0 and start id 1, as a first start from the system.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Lets the workers run and the main looper deliver local broadcasts until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds; sleeping lets worker threads
        // progress while idleFor advances the main looper's clock.
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
        }
        // Checks once more after the last round, so a late success still passes and otherwise the
        // test fails with "timed out".
        assertTrue("timed out", condition.call());
    }
}
