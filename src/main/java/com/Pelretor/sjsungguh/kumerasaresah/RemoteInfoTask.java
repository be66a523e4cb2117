/*
 * Fetches a stream host's Shoutcast status page on a background thread and turns its body into
 * TrackMetadata. doInBackground resolves the page address, reads the whole body and hands the text
 * to parse. Every failure goes through fail, which stores the URL and a code in fields that
 * onPostExecute reads afterwards on the main thread. The callback therefore always gets exactly
 * one onMetadataLoaded, preceded by onLoadFailed only when a failure code was stored.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast v1 status page, /7.html on the stream's host, whose body is
 * "current,status,peak,max,unique,bitrate,title". An answer that is not such a page is reported
 * with onLoadFailed(url, code) before the single onMetadataLoaded(TrackMetadata.empty()).
 */
class RemoteInfoTask extends InfoTask<String, TrackMetadata> {
    /** An HTML page came back that holds no status line. */
    static final int BAD_PAGE = -1;
    /** The host could not be reached. */
    static final int NO_CONNECTION = -2;
    /** The host answered with an HTTP error page. */
    static final int HTTP_ERROR = -3;

    interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadFailed(String html, int code);
    }

    private final Callback callback;
    /**
     * Written only by fail; failure stays 0 on success, and every failure code is negative, so 0
     * means the page was read and parsed.
     */
    private String failedUrl;
    private int failure;

    RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL statusUrl = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200, redirects included, counts as an HTTP error, and no
                // body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(uris[0], HTTP_ERROR);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reading stops early once the task is cancelled, and only what was read so far is
                // parsed.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                TrackMetadata metadata = parse(page.toString("UTF-8"));
                // A body that parse cannot read yields BAD_PAGE, never a partly filled
                // TrackMetadata.
                return metadata != null ? metadata : fail(uris[0], BAD_PAGE);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and socket timeouts are IOExceptions too, so a bad address, a
            // refused connection and a stalled read all report NO_CONNECTION.
            return fail(uris[0], NO_CONNECTION);
        }
    }

    /**
     * Returns the shared empty instance, so every failed run hands the callback that same object.
     */
    private TrackMetadata fail(String url, int code) {
        failedUrl = url;
        failure = code;
        return TrackMetadata.empty();
    }

    /** Null unless the page's body holds the seven comma-separated fields. */
    static TrackMetadata parse(String html) {
        // Both tags are found case-insensitively, so "<BODY>" matches; a missing closing tag, or
        // one before the opening tag, gives null.
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // Six characters skip "<body>"; the limit of 7 keeps commas inside the title, so
        // "5,1,9,100,7,128,Song, part 2" gives the title "Song, part 2".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            // A field that is not a whole number, such as "1.5", makes the whole page unreadable
            // instead of leaving that field at 0.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (failure != 0) {
            callback.onLoadFailed(failedUrl, failure);
        }
        callback.onMetadataLoaded(metadata);
    }
}
