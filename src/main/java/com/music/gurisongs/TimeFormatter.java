/*
 * Formats a playback position in milliseconds as clock text.
 */
package com.music.gurisongs;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int ms) {
        // Negative values clamp to 0:00; 3,725,000 ms gives 3725 s, which is one hour, so the
        // result is "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
