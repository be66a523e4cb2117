package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class Audio548740Test extends PlayerScreenJobs {
    public Audio548740Test() {
        super(Audio548740.class);
    }

    /**
     * This list holds the bell once, so a file gone behind the app's back takes two returns: the
     * first cache sync unmarks it, the next drops its DOWNLOADED state and the row's word.
     */
    @Override
    @Test
    public void downloadKeepsTheFileAndTheCacheSyncShowsTheRowsState() {
        choose(1, 12);
        File file = new File(device.cache.getPath(item(1).uri));
        comeBack();
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowCacheState(1));
        assertTrue(file.delete());
        comeBack();
        assertFalse(device.cache.isDownloaded(item(1).uri));
        comeBack();
        assertEquals("", rowCacheState(1));
    }

    @Test
    public void theRowMenuPlaysPausesRestartsAndStopsItsTrack() {
        choose(0, 14);
        assertState(AudioService.PlaybackState.Playing);
        choose(0, 16);
        assertState(AudioService.PlaybackState.Paused);
        assertTrue(device.audio.getCurrentPosition() > 0);
        choose(0, 18);
        assertEquals(0, device.audio.getCurrentPosition());
        choose(0, 17);
        assertState(AudioService.PlaybackState.Stopped);
    }
}
