package com.music.gurisongs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and
 * this class sets up the toolbar and tells the subclass its colours, then asks it to load its ad
 * once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** Once the subclass has built its screen, tells it the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int bgColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(bgColor, ThemeUtils.resolveColor(toolbar.getContext(),
                    android.R.attr.textColorPrimary));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Returns the platform's answer for the menu; addOwnItems asks for items of the base's own,
     * of which there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen is up, for the subclass to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** -1 for a colour the toolbar has none of. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Tells whether an activity can go up to a parent screen of this app. */
    static class ParentChecker {

        /**
         * True when the activity's parent class names name another activity of this package that
         * exists.
         */
        boolean isReachable(Activity activity, String style) {
            String[] parents = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
            if (parents == null) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String parent : parents) {
                String className = activity.getPackageName() + "." + parent;
                if (className.equals(own)) {
                    continue;
                }
                try {
                    ActivityInfo[] activities = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                    if (activities != null) {
                        for (ActivityInfo info : activities) {
                            if (className.equals(info.name)) {
                                return true;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
