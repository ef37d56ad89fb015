package com.music.gurisongs;

/** What a bound cache service offers its clients. */
public interface BindingHelper {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
