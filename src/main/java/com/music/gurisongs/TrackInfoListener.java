/*
 * Callbacks for a loaded stream status and for a page with a status.
 */
package com.music.gurisongs;

public interface TrackInfoListener {

    void onStreamLoaded(StreamStatus stream);

    void onLoadStatus(String html, int status);
}
