package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class Audio548736Test extends PlayerScreenJobs {
    public Audio548736Test() {
        super(Audio548736.class);
    }

    @Test
    public void theRowMenuPlaysPausesRestartsAndStopsItsTrack() {
        choose(1, 14);
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(rowTitle(1), text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 16);
        assertState(AudioService.PlaybackState.Paused);
        assertTrue(device.audio.getCurrentPosition() > 0);
        choose(1, 18);
        assertEquals(0, device.audio.getCurrentPosition());
        choose(1, 17);
        assertState(AudioService.PlaybackState.Stopped);
    }
}
