/*
 * Deletes the file at the first given path on a background thread, then hands File.delete's result
 * to the callback on the main thread. False covers both a failed delete and an absent file.
 */
package com.music.gurisongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFinished(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, so execute needs at least one path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFinished(result);
    }
}
