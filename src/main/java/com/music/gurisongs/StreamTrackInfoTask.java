/*
 * Reads the title, artist, album and year tags of a remote URL with MediaMetadataRetriever on a
 * background thread; a source that cannot be opened, or one with none of those tags, gives null.
 */
package com.music.gurisongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags from its stream. */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfoEntry doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released even after a failed setDataSource; a failing release is
            // only printed.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
