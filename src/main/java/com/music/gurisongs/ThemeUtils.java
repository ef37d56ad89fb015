package com.music.gurisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from a context's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme's colour for attr, or -1 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The resource id the theme gives attr, or 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's android:textColorPrimary. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
