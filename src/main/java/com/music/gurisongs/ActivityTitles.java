package com.music.gurisongs;

import android.app.Activity;

/** Titles of the app's activities, by their index in activity_000_classes. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title of the activity at classIndex, or the app's name for -1. */
    static String getTitle(Activity activity, int classIndex) {
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        if (classIndex >= 0 && classIndex < titles.length) {
            return titles[classIndex];
        }
        return activity.getString(R.string.app_name);
    }
}
