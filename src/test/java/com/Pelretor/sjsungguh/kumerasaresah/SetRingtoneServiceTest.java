/*
 * Runs SetRingtoneService in isolation. The service is built and created through Robolectric, and
 * onHandleIntent is called on the test thread, so its work is done before the call returns. The
 * main looper is then idled so that local broadcasts are delivered. The receiver records each
 * broadcast's action with the common prefix removed, and the tests check that list along with the
 * default ringtone that RingtoneManager and MediaStore report.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs SetRingtoneService with the extras the screens' setRingtone() sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's action and extra names; removing it leaves short names like
     * "RINGTONE_SET".
     */
    private static final String P = "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for every test, so the list starts empty each time and holds
     * events in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two prefixed actions, so the substring always starts
            // right after P.
            events.add(intent.getAction().substring(P.length()));
        }
    };

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // this keeps broadcasts that carry CATEGORY_DEFAULT from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager keeps one instance per context, so the receiver is removed after
        // each test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setAsRingtone(AudioItem item) {
        // The same three extras the screens send: the item, the screen's folder name and the
        // ringtone type.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio548732").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create() runs onCreate first, and the direct onHandleIntent call does the work at once
        // instead of on the service's worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so events
        // stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackIsCopiedRegisteredAndMadeTheDefaultRingtone() {
        setAsRingtone(new AudioItem("Chime", "", "chime.wav", AudioStream.ASSET));
        // Exactly one success event and no ERROR.
        assertEquals(Collections.singletonList("RINGTONE_SET"), events);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI points at the MediaStore entry the service inserted; the
        // projection order fixes the column indexes read below.
        try (Cursor entry = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            // A fixed byte count, so a partly written copy fails.
            assertEquals(4844, copy.length());
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            // Column order is IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, IS_MUSIC: only the ringtone
            // flag is set.
            assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(entry.getInt(1), entry.getInt(2), entry.getInt(3), entry.getInt(4)));
        }
    }

    @Test
    public void aLiveStreamOrAnUnreadableFileGivesError() {
        setAsRingtone(new AudioItem("Live radio", "", "http://localhost:8765/stream", AudioStream.STREAM));
        setAsRingtone(new AudioItem("Gone", "", "missing.wav", AudioStream.ASSET));
        // Both calls fail, in order, and neither reports success.
        assertEquals(Arrays.asList("ERROR", "ERROR"), events);
        // Neither failed call changed the default ringtone, which stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
