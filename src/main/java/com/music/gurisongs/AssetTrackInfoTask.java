/*
 * Reads the tags of a track stored as an asset, handed over as an AssetFileDescriptor, by pointing
 * MediaMetadataRetriever at that byte range and passing it to the inherited readTags.
 */
package com.music.gurisongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfoEntry doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to the asset's own slice of the file
            // behind the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives a null entry instead of an exception.
            return null;
        } finally {
            // Runs on every path, even after a return.
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
                // Cleanup failures are only printed, so they never replace the result.
                e.printStackTrace();
            }
        }
    }
}
