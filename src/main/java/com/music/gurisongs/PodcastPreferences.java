package com.music.gurisongs;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The tracks are streamed: it is the one playback type there is. */
    static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}
