/*
 * Loads a cache map from the private file named in the intent into AudioCacheService, then reports
 * the outcome by a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and which
 * carries the file name back.
 */
package com.music.gurisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache map file of the private files and puts it in AudioCacheService's maps. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
        // The merge flag is not acted on here; it is only echoed in the broadcast for the
        // receiver.
        boolean merge = intent.getBooleanExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", false);
        // Stays ERROR for any IOException other than a missing file, including an unreadable one.
        String result = "ERROR";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.music.gurisongs.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.music.gurisongs.extra.FILENAME", filename)
                        .putExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", merge));
    }
}
