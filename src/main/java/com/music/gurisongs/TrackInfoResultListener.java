/*
 * Single callback that receives a track's tags once they are loaded.
 */
package com.music.gurisongs;

public interface TrackInfoResultListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
