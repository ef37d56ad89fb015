package com.music.gurisongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's info in the background and calls back once, with null when nothing was read. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfoEntry> {

    public interface TrackInfoCallback {
        void onTrackInfo(TrackInfoEntry info);
    }

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfoEntry entry) {
        callback.onTrackInfo(entry);
    }

    /** The tags a retriever holds its data source's, or null when it has none of them. */
    static TrackInfoEntry readTags(MediaMetadataRetriever retriever) {
        TrackInfoEntry entry = new TrackInfoEntry();
        entry.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        entry.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        entry.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        entry.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (entry.title == null && entry.artist == null && entry.album == null && entry.year == null) {
            return null;
        }
        return entry;
    }
}
