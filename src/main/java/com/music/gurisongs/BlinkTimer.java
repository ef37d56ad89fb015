/*
 * Repeats a task on the main thread: the wrapped runnable runs the task and reposts itself after
 * intervalMillis, but only while running is true. stop clears the flag and drops any pending post,
 * so the chain ends.
 */
package com.music.gurisongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every intervalMillis on the main thread while running. */
final class BlinkTimer {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
