package com.music.gurisongs;

/** How the player gets its tracks. */
public enum PlaybackType {
    STREAM
}
