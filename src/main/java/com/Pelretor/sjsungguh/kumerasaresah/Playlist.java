/*
 * Keeps tracks in one list and their play order as a separate list of positions, and moves the
 * current index through that order according to shuffle and repeat. Playlists come from two
 * builders. PlaylistExpander turns parallel resource arrays into tracks, fetching and splicing in
 * the entries of any M3U playlist. PlaylistLoader writes a playlist to a JSON file and reads it
 * back. Each builder sets started, running and cancel flags on one thread and has them read from
 * others, which is why they are volatile.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. The screen and AudioService share one instance,
 * so index, shuffle and repeat changes made on either side are seen by both.
 */
class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user request; TRACK_ENDED is the player reaching the end of a track, which keeps
     * the track under ONE_TRACK.
     */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    String id;
    String title;
    String creator;
    String image;
    String info;
    String description;
    /** Asset sub-folder: an asset track opens as folder + "/" + uri. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: positions in items, shuffled under SHUFFLE. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; step() treats it as being before the first track.
     */
    private int currentIndex = -1;

    /** Comparisons read the lists afresh each time, so there is no cached state to reset. */
    static void prepareComparison() {
    }

    /** True when the track types name a dynamic track, which the PlaylistManager must expand. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // A dynamic type counts only where both arrays have an entry. For example, four types
        // against three files checks just the first three.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioStream.fromName(types[i]) == AudioStream.DYNAMIC) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // Negative indexes never match, so -1 is never reported as current.
        return index >= 0 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so later copies of a duplicate URI are never found. An item
            // with a null uri never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Playlists without an id never count as the same, not even a playlist compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSame(Object other) {
        return this == other;
    }

    /** Same tracks in the same play order. */
    boolean hasSameOrder(Playlist other) {
        // Items are compared element by element and order by play position, so the same tracks in
        // different shuffles are not equal.
        return other != null && items.equals(other.items) && order.equals(other.order);
    }

    void shuffle() {
        // Permutes only the play order. items and currentIndex keep their positions, so the
        // current track stays current.
        Collections.shuffle(order, new Random());
    }

    /**
     * Steps back in play order. Before the first track it wraps to the last unless repeat is off.
     */
    void previous() {
        step(-1, AdvanceReason.MANUAL);
    }

    /**
     * Steps forward in play order. Past the last track it wraps to the first unless repeat is off,
     * in which case the index stays. A TRACK_ENDED advance under ONE_TRACK keeps the track.
     */
    void next(AdvanceReason reason) {
        step(1, reason);
    }

    private void step(int direction, AdvanceReason reason) {
        // An empty list never moves. An end-of-track advance under ONE_TRACK leaves the index as
        // it is, so the same track stays current.
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        // SEQUENTIAL mode uses a fresh 0..n-1 order, so a shuffled order is ignored but kept for a
        // later switch back to SHUFFLE.
        List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : sequence();
        // The current index is looked up in the play order rather than used as a position. For
        // example, with order [2,0,1] and currentIndex 0 the position is 1, so next moves to
        // position 2, which is item 1.
        int position = playOrder.indexOf(currentIndex) + direction;
        if (currentIndex == -1) {
            // With no current track, a forward step starts at the first entry of the play order
            // and a backward step at the last.
            position = direction > 0 ? 0 : playOrder.size() - 1;
        } else if (position < 0 || position >= playOrder.size()) {
            // Stepping off either end with repeat OFF keeps the index. ALL_TRACKS, and ONE_TRACK
            // on a manual step, wrap to the other end.
            if (repeatMode == RepeatMode.OFF) {
                return;
            }
            position = position < 0 ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
    }

    private List<Integer> sequence() {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    private void add(AudioItem item) {
        // The new position is appended before the item itself, so order stays a permutation of
        // item positions. A new item always lands at the end of the play order, even after a
        // shuffle.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a Playlist from the four parallel track arrays. A dynamic track is an http URL of an
     * M3U playlist; build() fetches it and puts the tracks it lists in its place, so it runs on a
     * worker thread when dynamic tracks are present. cancel() comes from another thread.
     */
    static class PlaylistExpander {
        /** Base URL of the media host, from R.string.media_server_url; relative remote tracks resolve against it. */
        private static volatile String serverUrl = "";
        String path;
        String title;
        String creator;
        String image;
        String info;
        String description;
        String ownerClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<String[]> tracks = new ArrayList<String[]>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        PlaylistExpander(Context context) {
            // The server URL lives in a static field, so every expander resolves against the last
            // value set, including expanders made with the id/title constructor.
            serverUrl = context.getString(R.string.media_server_url);
        }

        PlaylistExpander(String id, String title) {
            // The id doubles as the path that build() derives the asset folder from.
            this.path = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /**
         * files sets the track count. Missing titles, descriptions or types become empty strings,
         * and an empty type becomes FILE through fromName. For example, three files with two
         * titles give the third track an empty title.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // Each track is kept as {file, title, description, type}, which build() reads by
                // index 0 to 3.
                tracks.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < trackTypes.length ? trackTypes[i] : ""});
            }
            return this;
        }

        /** Returns null when cancelled or when a dynamic track's playlist cannot be read. */
        Playlist build() {
            // These flags are volatile, so threads polling isPending and isRunning see the changes
            // this worker makes.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = path;
                playlist.title = title;
                playlist.creator = creator;
                playlist.image = image;
                playlist.info = info;
                playlist.description = description;
                // The folder is everything before the last slash of the id. For example,
                // "music/rock/list" gives "music/rock", and an id without a slash gives an empty
                // folder.
                playlist.folder = path != null && path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] track : tracks) {
                    // Cancellation is checked only between tracks, so an M3U fetch already under
                    // way finishes before the cancel takes effect.
                    if (cancelled) {
                        return null;
                    }
                    AudioStream type = AudioStream.fromName(track[3]);
                    // Asset tracks and URIs containing "://" are kept as given; anything else is
                    // joined to the server URL with a slash. For example, "a.mp3" becomes
                    // serverUrl + "/a.mp3".
                    String uri = type == AudioStream.ASSET || track[0].contains("://") ? track[0] : serverUrl + "/" + track[0];
                    if (type == AudioStream.DYNAMIC) {
                        // The dynamic track's own title is dropped, and its description is given
                        // to every track the M3U lists.
                        for (AudioItem item : readM3u(uri, track[2])) {
                            playlist.add(item);
                        }
                    } else {
                        playlist.add(new AudioItem(track[1], track[2], uri, type));
                    }
                }
                // A cancel that arrives after the last track still discards the result.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /** Each URL line becomes a downloadable file track, titled by the #EXTINF line before it. */
        private static List<AudioItem> readM3u(String playlistUrl, String description) throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            try {
                // A non-200 status throws, which build() turns into a null playlist.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String trackTitle = "";
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is whatever follows the first comma; "#EXTINF:123,Song" gives
                        // "Song". With no comma, indexOf returns -1, so the whole trimmed line is
                        // taken.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the playlist URL; for example, "b.mp3"
                        // in a playlist at host/x/list.m3u becomes host/x/b.mp3. The title is then
                        // cleared, so a URL without its own #EXTINF gets an empty title.
                        result.add(new AudioItem(trackTitle, description, new URL(new URL(playlistUrl), line).toString(), AudioStream.FILE));
                        trackTitle = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            // Only sets the flag; build() notices it between tracks.
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the save time, and loads it back.
     * Setting cancelReason is the only way to cancel; the loader polls it.
     */
    static class PlaylistLoader {
        enum CancelReason { CANCELLED }

        /**
         * Any non-null reason counts as cancelled.
         */
        volatile CancelReason cancelReason;
        /** Save time of the file, epoch milliseconds. */
        long timestamp;
        private final Playlist toSave;
        private JSONObject loaded;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set only by unparsable JSON or a missing timestamp; a missing file throws instead.
         */
        private boolean failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /** Throws FileNotFoundException when there is no such file; unreadable JSON marks it failed. */
        void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Reading stops between 8 KB chunks once cancelReason is set.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns before parsing, leaving loaded as it was and failed
                // false.
                if (isCancelled()) {
                    return;
                }
                // The whole file is decoded as UTF-8, the encoding save() writes.
                loaded = new JSONObject(bytes.toString("UTF-8"));
                timestamp = loaded.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject json = new JSONObject();
                // load() requires this "timestamp" field, so every saved file carries it.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", toSave.id);
                json.put("title", toSave.title);
                json.put("creator", toSave.creator);
                json.put("image", toSave.image);
                json.put("info", toSave.info);
                json.put("description", toSave.description);
                json.put("folder", toSave.folder);
                // Modes are stored by name so getPlaylist can restore them with valueOf.
                json.put("shuffleMode", toSave.shuffleMode.name());
                json.put("repeatMode", toSave.repeatMode.name());
                // The index is saved as it is, including -1 for no current track.
                json.put("currentIndex", toSave.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : toSave.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
                FileOutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException, so save() fails with a single exception
                // type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        Playlist getPlaylist(Context context) {
            // Reads the parsed JSON in loaded, so it needs a prior load() that neither failed nor
            // was cancelled.
            Playlist playlist = new Playlist();
            playlist.id = loaded.optString("id", null);
            playlist.title = loaded.optString("title", null);
            playlist.creator = loaded.optString("creator", null);
            playlist.image = loaded.optString("image", null);
            playlist.info = loaded.optString("info", null);
            playlist.description = loaded.optString("description", null);
            playlist.folder = loaded.optString("folder", "");
            // Stored mode and type names must be enum constant names, since valueOf rejects
            // anything else.
            playlist.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = loaded.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject json = items.optJSONObject(i);
                // Missing item fields default to empty title, description and uri, and to FILE for
                // the type.
                AudioItem item = new AudioItem(json.optString("title", ""), json.optString("description", ""),
                        json.optString("uri", ""), AudioStream.valueOf(json.optString("type", AudioStream.FILE.name())));
                item.artist = json.optString("artist", null);
                item.album = json.optString("album", null);
                item.year = json.optString("year", null);
                // Items are re-added through add(), so the play order comes back sequential even
                // for a playlist saved while shuffled; only the mode is restored.
                playlist.add(item);
            }
            // The index is restored after the items, with -1 when it is absent; it is not checked
            // against the item count.
            playlist.currentIndex = loaded.optInt("currentIndex", -1);
            return playlist;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
