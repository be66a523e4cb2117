package com.Pelretor.sjsungguh.kumerasaresah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import mediaserver.MediaServer;

/**
 * The host's part for tests and the start example: the stand-in media host, the real services
 * behind the screens' bindService and startService calls, and what each audio source holds.
 */
final class Device {
    private static MediaServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<String, ServiceController<? extends Service>> workers = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** The app's AsyncTasks' background work, run by run() in the order it was asked for. */
    private final Queue<Runnable> background = new ConcurrentLinkedQueue<>();

    Device() throws Exception {
        forget();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        startMediaServer(app);
        // Every source plays for five seconds; every asset holds the same chime.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
    }

    /** Drops what outlives a test in the app's classes, so the next test, of any class, starts clean. */
    static void forget() throws Exception {
        // Local broadcasts start without the receivers of earlier tests' screens and services.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The cache maps outlive a service; each test starts with none.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Starts the stand-in media host where media_server_url points, unless it is already serving
     * there (started earlier in this run, or by another run on this machine); it runs until the
     * tests end.
     */
    static void startMediaServer(Context context) throws IOException {
        if (server == null) {
            int port = Integer.parseInt(context.getString(R.string.media_server_url).replaceAll(".*:", ""));
            server = new MediaServer(new File("stubs/media"), port);
            try {
                server.start();
            } catch (BindException e) {
                // The port is taken: the host is serving there already.
            }
        }
    }

    /** Opens a screen as the launcher does, with its MAIN intent, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, main).setup();
        run();
        return controller;
    }

    /** Runs the main thread's work and every service started meanwhile, until nothing is left. */
    void run() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!background.isEmpty()) {
                background.poll().run();
                continue;
            }
            if (!deliver()) {
                return;
            }
            awaitWorkers();
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * Hands the services the intents started since the last call, as the system does: the bound
     * services on the main thread, an IntentService to its worker thread. False when there were none.
     */
    boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the bindService intent, which carries no action, among the started ones.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                ServiceController<? extends Service> worker = workers.get(name);
                if (worker == null) {
                    try {
                        worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    workers.put(name, worker);
                }
                worker.withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(name, startId);
            }
        }
        return any;
    }

    /** Waits until each worker has handled the last intent it was given, then ends it. */
    private void awaitWorkers() {
        long end = System.currentTimeMillis() + 20000;
        for (Map.Entry<String, ServiceController<? extends Service>> worker : workers.entrySet()) {
            while (shadowOf(worker.getValue().get()).getStopSelfId() != lastStartIds.get(worker.getKey())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(worker.getKey() + " does not finish");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            }
            worker.getValue().destroy();
        }
        workers.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
