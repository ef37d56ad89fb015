/*
 * STAND-IN for the ad service: no ad network is reached. It shows a plain placeholder banner in
 * the given layout so the screen keeps the room an ad would take.
 */
package com.music.gurisongs;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
        if (layout == null || layout.getChildCount() > 0) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static void refresh() {
    }
}
