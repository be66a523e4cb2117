package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Audio548738Test extends PlayerScreenJobs {
    public Audio548738Test() {
        super(Audio548738.class);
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
