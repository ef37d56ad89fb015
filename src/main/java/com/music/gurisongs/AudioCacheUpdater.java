/*
 * Handles only the SET_DOWNLOADED action. It marks a key as downloaded in the cache map for the
 * named file, reading that map from its private file, or creating an empty one, when
 * AudioCacheService holds none. It then writes the map back and broadcasts SAVED, ERROR or
 * CANCELLED along with the request's extras.
 */
package com.music.gurisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Marks a download in the map of a cache file other than the current one, and saves that file. */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under the same download notification as AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here without a broadcast.
        if (!"com.music.gurisongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.music.gurisongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.gurisongs.extra.KEY");
        // Left as CANCELLED when the file name or key is missing or empty.
        String result = "CANCELLED";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // The held map is preferred, so the flag lands on the object that other code
                // already shares.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // No saved file yet: a fresh map of the default size, with no delete
                        // listener.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registered so that later getCache calls for this file see the same map.
                    AudioCacheService.putCache(filename, map);
                }
                map.setItemFlag(key, true);
                // Also tells the map's status listener, if set, that the key is DOWNLOADED.
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.music.gurisongs.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so receivers learn which file and key this result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
