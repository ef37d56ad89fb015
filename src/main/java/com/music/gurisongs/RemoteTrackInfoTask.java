/*
 * Fetches the status page that sits next to a live stream's URL, on a background thread, and turns
 * it into an entry holding only a StreamStatus. A non-200 answer, an I/O failure or a page that
 * StreamStatus.parse rejects gives null, which the base task hands to its callback.
 */
package com.music.gurisongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its SHOUTcast server's /7.html page. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfoEntry doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Reading stops at end of stream, on cancellation, or once the page already holds 64
            // KiB or more.
            for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536 && !isCancelled(); ) {
                page.write(buffer, 0, n);
            }
            StreamStatus status = StreamStatus.parse(page.toString("UTF-8"));
            if (status == null) {
                return null;
            }
            TrackInfoEntry entry = new TrackInfoEntry();
            entry.status = status;
            return entry;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
