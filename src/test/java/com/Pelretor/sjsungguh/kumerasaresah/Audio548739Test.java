package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

public class Audio548739Test extends PlayerScreenJobs {
    public Audio548739Test() {
        super(Audio548739.class);
    }

    /** This screen starts its file lookup through the task's raw type, with the uri in a String array. */
    @Test
    public void trackInfoOfADownloadableFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        choose(1, 6);
        assertEquals(rowTitle(1), dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        assertEquals(item(1).description, dialogText(R.id.description_text));
    }
}
