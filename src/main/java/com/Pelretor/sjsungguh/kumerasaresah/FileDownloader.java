/*
 * An IntentService whose single worker thread handles one request at a time. onHandleIntent either
 * clears a cancel mark or runs download, which validates, connects, copies to a part file and
 * renames. Cancellation crosses threads through the concurrent cancelled set: onStartCommand fills
 * it on the main thread the moment a CANCEL arrives, and the copy loop polls it. Every outcome is
 * a local broadcast built from the request's own extras.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to the file TO_PATH, one intent at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras. The data
 * is written under a temporary name and renamed to TO_PATH only once complete, so a refused,
 * failed or cancelled download leaves no file behind. A CANCEL intent is acted on as soon as it
 * arrives, whether its URL is downloading or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.Pelretor.sjsungguh.kumerasaresah.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String CANCEL = PACKAGE + "FileDownloader.action.CANCEL";
    /** Bytes between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URLs whose downloads must stop. A CANCEL reaches the worker after every download queued
     * before it, so that is where its URL is cleared again.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Asking for the app's external cache folder makes the system create it; the download
        // cache folder lies inside it.
        getExternalCacheDir();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. The URL is therefore marked at
        // once, and a download already inside copy() sees the mark at its next buffer.
        if (null != intent && CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (null != url) {
                cancelled.add(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Downloads of this URL queued after the CANCEL run normally, because the mark is gone
            // by the time they are reached.
            if (null != url) {
                cancelled.remove(url);
            }
        } else {
            download(intent, url);
        }
    }

    private void download(Intent request, String url) {
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty URL or target path is reported as ERROR without touching the network.
        if (null == url || 0 == url.length() || null == path || 0 == path.length()) {
            sendError(request, getString(R.string.download_error, String.valueOf(url)));
            return;
        }
        // A download queued before its CANCEL is skipped here and reported as CANCELLED.
        if (cancelled.contains(url)) {
            send(request, "CANCELLED");
            return;
        }
        File target = new File(path);
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // Downloads leave only complete files, so the one there is kept as the download.
            send(request, "DOWNLOADED");
            return;
        }
        send(request, "DOWNLOADING");
        // Bytes go to "<path>.part", so the target file only ever appears complete, through the
        // rename below.
        File part = new File(path + ".part");
        String error = null;
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts of 15 s to connect and 30 s between reads bound how long a stalled server
            // can hold the single worker thread, which every queued request waits on.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. The status is checked before the body is read,
            // so an error page is never written to disk.
            int code = connection.getResponseCode();
            String type = mimeType(connection.getContentType());
            // Types are compared after mimeType strips parameters and lower-cases, so entries in
            // the refused list must be bare lower-case types to match.
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_error_http, code);
            } else if (null != refused && refused.contains(type)) {
                error = getString(R.string.download_error_type, type);
            } else {
                complete = copy(request, url, connection, part);
            }
        } catch (IOException | RuntimeException e) {
            error = getString(R.string.download_error, e.toString());
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        // Only a complete, error-free copy is renamed. A failed rename becomes an ERROR naming the
        // target file.
        if (null == error && complete && !part.renameTo(target)) {
            error = getString(R.string.download_error, target.getName());
        }
        // This delete always runs. After a successful rename the part file no longer exists;
        // otherwise it discards the partial data.
        part.delete();
        // An error wins first, then a complete copy. An incomplete copy without an error can only
        // mean copy() saw the cancel.
        if (null != error) {
            sendError(request, error);
        } else if (complete) {
            send(request, "DOWNLOADED");
        } else {
            send(request, "CANCELLED");
        }
    }

    /** Copies the answer to the file; false when the download was cancelled on the way. */
    private boolean copy(Intent request, String url, HttpURLConnection connection, File part) throws IOException {
        // total stays -1 when the server sends no Content-Length. That disables the length check
        // and is sent as 0 in PROGRESS.
        long total = -1;
        String length = connection.getHeaderField("Content-Length");
        if (null != length) {
            total = Long.parseLong(length.trim());
        }
        part.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        long done = 0;
        try {
            byte[] buffer = new byte[8192];
            long reported = 0;
            int count;
            // The cancel mark is checked before each read, so a cancel stops the copy within one 8
            // KB buffer.
            while (!cancelled.contains(url) && -1 != (count = in.read(buffer))) {
                out.write(buffer, 0, count);
                done += count;
                // Progress goes out every 64 KB rather than after every buffer. With full 8 KB
                // reads, the first PROGRESS carries 65536 bytes, after the eighth read.
                if (done - reported >= PROGRESS_STEP) {
                    sendProgress(request, done, total);
                    reported = done;
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // A cancel noticed after the last read still counts, so even fully read data is dropped
        // rather than renamed.
        if (cancelled.contains(url)) {
            return false;
        }
        // A body whose length differs from the declared one is an error. For example, 1000 bytes
        // against 2048 throws "1000 of 2048 bytes".
        if (total >= 0 && done != total) {
            throw new IOException(done + " of " + total + " bytes");
        }
        sendProgress(request, done, total);
        return true;
    }

    /** The bare, lower-case type of a Content-Type header, "" when there is none. */
    private static String mimeType(String contentType) {
        if (null == contentType) {
            return "";
        }
        // For example, "Audio/MPEG; charset=x" gives "audio/mpeg".
        int parameters = contentType.indexOf(';');
        return (parameters >= 0 ? contentType.substring(0, parameters) : contentType).trim().toLowerCase(Locale.US);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", Math.max(0, total));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void send(Intent request, String what) {
        broadcastManager.sendBroadcast(broadcastIntent(request, what));
    }

    private static Intent broadcastIntent(Intent request, String what) {
        Intent intent = new Intent(PACKAGE + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match a broadcast to its download by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
