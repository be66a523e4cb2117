/*
 * Holds the tests that every playlist screen shares. Each concrete subclass passes its screen
 * class, and the activity, controller, device and helpers such as tracks, rowTitle, choose, item
 * and dialogText come from ScreenSteps. The tests check that the list is built from the screen's
 * string arrays, with a dynamic track expanded into the M3U's two tracks and saved. They also
 * check that the track-info dialog shows tags for assets and downloadable files, the stream block
 * for a live stream, and a toast when there is nothing to look up.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of a screen that lists a playlist: the list from its arrays (loaded, expanded and saved
 * through its manager) and the track-info lookup. Each screen's test names the screen.
 */
public abstract class ListScreenJobs extends ScreenSteps {
    /**
     * screen is the AndromoActivity subclass these tests open.
     */
    ListScreenJobs(Class<? extends AndromoActivity> screen) {
        super(screen);
    }

    @Test
    public void listIsBuiltFromItsArraysAndTheDynamicTrackExpanded() {
        String[] titles = activity.getResources().getStringArray(tracks("titles"));
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[2], rowTitle(2));
        // Whether the screen's types and files arrays hold a dynamic track decides which row count
        // is expected.
        if (Playlist.isExpandable(activity, tracks("types"), tracks("files"))) {
            // The M3U's two tracks stand where the dynamic track was, and the list was saved.
            assertEquals(titles.length + 1, list().getAdapter().getItemCount());
            // The first M3U track takes the dynamic track's index; this holds when the dynamic
            // track is the arrays' last entry.
            assertEquals("evening chime", rowTitle(titles.length - 1));
            // The saved list is the screen's simple class name plus "_playlist.json", in the app's
            // files directory.
            assertTrue(activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
            // A full teardown and a fresh launch, so the count is checked again in a new activity.
            controller.pause().stop().destroy();
            controller = device.launch(screen);
            activity = controller.get();
            settle();
            assertEquals(titles.length + 1, list().getAdapter().getItemCount());
        } else {
            assertEquals(titles.length, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStreamBlockFromItsHost() {
        // Row 2 is the live stream in these arrays, and entry 6 opens track info, as the other
        // info tests show.
        choose(2, 6);
        // The title text is the row title, two line separators, then "live".
        assertEquals(rowTitle(2) + System.getProperty("line.separator") + System.getProperty("line.separator") + "live", dialogText(R.id.title_text));
        // The stream block itself is the failure message, so a failing run shows what was there.
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        // The host must report 32 as its maximum listener count.
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aStreamWhoseHostAnswersWithAnErrorPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 gets any free port; a backlog of 0 takes the system default.
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        host.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends no body; every request, whatever its path, is counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        host.start();
        try {
            // item returns the screen's own object, so the new address reaches the lookup.
            item(2).uri = "http://localhost:" + host.getAddress().getPort() + "/stream";
            choose(2, 6);
            assertEquals(item(2).title, dialogText(R.id.title_text));
            // An error page leaves the stream block empty and the title without the "live" line.
            assertEquals("", dialogText(R.id.shoutcast_text));
            choose(2, 6);
            assertEquals(item(2).title, dialogText(R.id.title_text));
            // One request over two lookups shows the failing address is remembered.
            assertEquals(1, asked.get());
        } finally {
            // stop(0) ends the host at once, even when an assertion failed.
            host.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        choose(0, 6);
        assertEquals(rowTitle(0), dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        assertEquals("Chimes", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfADownloadableFileShowsItsTags() {
        // The metadata is keyed by the file's URI with an empty header map, so only a lookup made
        // with that key gets the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        choose(1, 6);
        assertEquals(rowTitle(1), dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        assertEquals(item(1).description, dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoWithNoItemToastsTheFailure() {
        // Dialog 3 is shown without choosing a row first, so no item is set for it.
        activity.showDialog(3);
        settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        // An asset name that does not exist, so its tags cannot be read.
        item(0).uri = "missing.wav";
        choose(0, 6);
        assertEquals(item(0).title, dialogText(R.id.title_text));
        assertEquals(item(0).description, dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.artist_text));
    }
}
