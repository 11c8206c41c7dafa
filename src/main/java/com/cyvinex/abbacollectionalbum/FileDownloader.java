/*
 * Runs URL-to-file downloads one at a time on the IntentService worker thread and reports each
 * step as a local broadcast. A request names a source URI and a target path. The optional extras
 * are a timestamp, an overwrite flag, an Accept header and a list of refused MIME types. Cancels
 * skip the queue: onStartCommand records a cancel time per URI on the main thread in a concurrent
 * map. The worker checks that map before it starts and after each read. Every outcome other than
 * DOWNLOADED deletes the target file before the final broadcast.
 */
package com.cyvinex.abbacollectionalbum;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on a worker thread and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel comes in as its own start with this action, the URI in FROM_URI and optionally a
     * TIMESTAMP; it only marks that URI, and onHandleIntent drops it when it reaches the queue.
     */
    private static final String ACTION_CANCEL = "com.cyvinex.abbacollectionalbum.FileDownloader.action.CANCEL";
    /**
     * Each reply action is this prefix plus an event name, so receivers register e.g. the prefix
     * plus PROGRESS; the success test before the final delete compares against the same join.
     */
    private static final String BROADCAST_PREFIX = "com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.cyvinex.abbacollectionalbum.extra.FROM_URI";
    /**
     * A request without a TIMESTAMP reads as 0, so any cancel already recorded for its URI covers
     * it.
     */
    private static final String EXTRA_TIMESTAMP = "com.cyvinex.abbacollectionalbum.extra.TIMESTAMP";
    /**
     * Applies both to connecting and to each read, so a server that goes silent ends the download
     * with an IOException after 30 s.
     */
    private static final int TIMEOUT_MILLISECS = 30000;
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    private LocalBroadcastManager broadcaster;

    /**
     * The timestamp of the last cancel of each URI; a request made at or before it is cancelled.
     * Written in onStartCommand on the main thread and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here on the main thread so it reaches the running download without
            // waiting in the worker queue.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without a timestamp takes the current time, covering every request of that
            // URI made up to now; the intent still goes on to super and so into the queue.
            if (fromUri != null) cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        // With a cancel recorded at 1000, a request stamped 900 or 1000 is cancelled and one
        // stamped 1100 runs, so a new download of the same URI after a cancel is not blocked.
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L));
    }

    /**
     * Copies all of the request's extras, so each event carries the URI, the target path and any
     * caller data back to the receiver.
     */
    private Intent result(Intent request, String event) {
        Intent i = new Intent(BROADCAST_PREFIX + event);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private Intent error(Intent request, String message) {
        return result(request, "ERROR").putExtra("com.cyvinex.abbacollectionalbum.extra.ERROR_MESSAGE", message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        // A request cancelled while it waited in the queue ends here without creating or deleting
        // the target file.
        if (isCancelled(intent)) {
            broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        String toPath = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH");
        File file = new File(toPath);
        // An existing target is refused unless OVERWRITE is set, and this return leaves that file
        // in place.
        if (file.exists() && !intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.OVERWRITE", false)) {
            broadcaster.sendBroadcast(error(intent, getString(R.string.download_file_exists, toPath)));
            return;
        }
        broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));
        // The outcome starts as success and is swapped for CANCELLED or ERROR; it is sent only
        // after the streams are closed and the connection is released.
        Intent outcome = result(intent, "DOWNLOADED");
        URLConnection connection = null;
        try {
            connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            String accept = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status outside 200 to 299 fails: 404 / 100 is 4, so a missing file ends in
                // ERROR whose message carries the code and reason, while 204 passes and yields an
                // empty file.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException(getString(R.string.download_http_error, http.getResponseCode(), http.getResponseMessage()));
                }
            }
            String type = connection.getContentType();
            // A missing list or a missing Content-Type accepts anything; "text/html;
            // charset=utf-8" is compared as "text/html", so the list must hold lower-case bare
            // types.
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.cyvinex.abbacollectionalbum.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters such as "; charset=utf-8" are not part of the MIME type.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // An unknown length is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            // FileOutputStream creates or truncates the target only here, after the status and
            // type checks have passed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // nextProgress starts at 0, so the first chunk always reports; then at most one
                // PROGRESS per 500 ms, e.g. chunks at 0, 200 and 600 ms report at 0 and 600, and
                // the last bytes may go unreported before DOWNLOADED.
                long nextProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancel is seen only after a read returns, so a read blocked on a silent
                    // server notices it once data arrives or the read timeout fires; the chunk
                    // just read is not written.
                    if (isCancelled(intent)) {
                        outcome = result(intent, "CANCELLED");
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLISECS;
                        broadcaster.sendBroadcast(result(intent, "PROGRESS").putExtra("com.cyvinex.abbacollectionalbum.extra.PROGRESS_BYTES", bytes).putExtra("com.cyvinex.abbacollectionalbum.extra.TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            // Connect failures, the status and type checks and copy errors all end here with the
            // exception's message as the error text.
            outcome = error(intent, e.getMessage());
        } finally {
            // Runs on success and failure alike, after the try-with-resources has closed both
            // streams.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
        // A cancelled or failed download leaves no partial file behind.
        if (!(BROADCAST_PREFIX + "DOWNLOADED").equals(outcome.getAction())) file.delete();
        // The final event goes out after the delete, so a receiver of CANCELLED or ERROR finds no
        // file at TO_PATH; with OVERWRITE set, a failure also removes the file that was there
        // before.
        broadcaster.sendBroadcast(outcome);
    }
}
