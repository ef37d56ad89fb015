package com.music.gurisongs;

import java.io.Serializable;

/** One track of the download cache. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True while the downloaded file is in the cache folder. */
    boolean flagged;
    /** The file's name in the cache folder. */
    String filename = "";
    CacheState state = CacheState.NONE;
    /** Download progress in percent. */
    int progress;
    /** The stored playback position in ms. */
    int position;

    /** An item that stands for none. */
    static CacheItem getInvalidItem() {
        return new CacheItem();
    }
}
