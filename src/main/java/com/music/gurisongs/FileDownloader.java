/*
 * Each download request queues and is handled one at a time on the service's worker thread, while
 * CANCEL intents are recorded at once on the main thread in a shared set. Each request is matched
 * to cancels by its FROM_URI. Every outcome (CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS, ERROR)
 * goes out as a local broadcast carrying the request's own extras, so receivers can tell which
 * request it concerns.
 */
package com.music.gurisongs;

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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, telling its progress through
 * local broadcasts. CANCEL is taken in onStartCommand, so it reaches a download already running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.music.gurisongs.extra.";
    private static final String BROADCAST = "com.music.gurisongs.FileDownloader.broadcast.";

    /**
     * Synchronized because onStartCommand adds on the main thread while onHandleIntent removes on
     * the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.music.gurisongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it
        // because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // Requests carry no action; any intent with one, including CANCEL, is dropped here.
        if (intent.getAction() != null || from == null) {
            return;
        }
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this request was waiting in the queue ends it before any
        // network use.
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(to);
        // An existing target counts as already downloaded unless OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // Data goes to a .part file that is renamed at the end, so the target path never holds a
        // partial download.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Each refused entry is matched as a prefix of the lowercased type, so entries must be
            // lower case; "Text/HTML; charset=utf-8" becomes "text/html; charset=utf-8" and
            // matches "text/html".
            if (type != null && refused != null) {
                for (String mime : refused) {
                    if (type.toLowerCase().startsWith(mime)) {
                        throw new IOException("Unacceptable type " + type);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked once per 16 KiB read, so it takes effect at the next
                    // chunk.
                    if (cancelled.remove(from)) {
                        // Closed before deleting so the file is no longer open; the later close by
                        // try-with-resources has no further effect.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk read, with the running byte count.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "PROGRESS")
                            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure, including a bad status code or a refused type, removes the partial file
            // before ERROR is sent.
            part.delete();
            Intent error = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
