package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class Audio548734Test extends PlayerScreenJobs {
    public Audio548734Test() {
        super(Audio548734.class);
    }

    /**
     * This list holds the file once, so one cache sync runs over it per return: the first return
     * after the file went away clears its saved mark, the next one its Downloaded state.
     */
    @Override
    @Test
    public void downloadKeepsTheFileAndTheCacheSyncShowsTheRowsState() {
        choose(1, 12);
        comeBack();
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowCacheState(1));
        assertTrue(new File(device.cache.getPath(item(1).uri)).delete());
        comeBack();
        assertFalse(device.cache.isDownloaded(item(1).uri));
        comeBack();
        assertEquals("", rowCacheState(1));
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysShownWhilePlaying() {
        row(0).performClick();
        settle();
        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
