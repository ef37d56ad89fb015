package com.music.gurisongs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric, as the host, launches the app's launcher activity as Android would;
 * ServiceHost runs its services and the stand-in server of stubs/server serves the remote tracks. Prints what the screen shows and saves a picture of it as
 * target/screen.png. With -Dtap=N it taps row N, lets it play, pauses it and moves to the next
 * row, printing what the controls show; with -Dinfo=N it shows row N's Track info; with -Dalarm=N
 * it sets row N as the alarm sound; with -Ddownload=N it downloads row N into the cache. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        host.settle();

        print(activity);
        String tap = System.getProperty("tap");
        if (tap != null) {
            play(activity, host, Integer.parseInt(tap) - 1);
        }
        String info = System.getProperty("info");
        if (info != null) {
            showTrackInfo(activity, Integer.parseInt(info) - 1);
        }
        String download = System.getProperty("download");
        if (download != null) {
            download(activity, host, Integer.parseInt(download) - 1);
        }
        String alarm = System.getProperty("alarm");
        if (alarm != null) {
            setAlarm(activity, host, Integer.parseInt(alarm) - 1);
        }
        save(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /** Picks Download on a row and compares the cached file with what the server sends. */
    private static void download(Activity activity, ServiceHost host, int row) throws Exception {
        activity.onContextItemSelected(contextItem(activity, row, 12));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((PlaylistAdapter) ((Audio469155) activity).playlistView.getAdapter()).getItem(row).uri;
        File file = new File(cache.getItemPath(uri));
        byte[] served;
        try (java.io.InputStream in = new java.net.URL(uri).openStream()) {
            served = in.readAllBytes();
        }
        System.out.println("Downloaded " + uri + " to " + file + ": " + file.length() + " bytes, "
                + (java.util.Arrays.equals(served, java.nio.file.Files.readAllBytes(file.toPath()))
                ? "the same bytes the server sends" : "NOT the bytes the server sends"));
    }

    /**
     * Picks Alarm sound on a row and answers as a person would: allows changing the system
     * settings on the settings screen and grants the storage permission.
     */
    private static void setAlarm(Activity activity, ServiceHost host, int row) {
        Application app = activity.getApplication();
        activity.onContextItemSelected(contextItem(activity, row, 3));
        host.settle();
        if (Settings.System.canWrite(app)) {
            System.out.println("Changing the system settings is allowed");
        } else {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
            System.out.println("Settings screen: changing the system settings allowed");
        }
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(3, new String[] { storage },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        System.out.println("Default alarm sound: " + sound + " ("
                + RingtoneManager.getRingtone(app, sound).getTitle(app) + ")");
    }

    /** The entry of a group in a row's long-press menu, as the row builds it; null when absent. */
    static MenuItem contextItem(Activity activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row, picks Track info and prints the dialog once it shows. */
    private static void showTrackInfo(Activity activity, int row) throws Exception {
        activity.onContextItemSelected(contextItem(activity, row, 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && (dialog == null || dialog instanceof ProgressDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            dialog = ShadowDialog.getLatestDialog();
        }
        System.out.println("Track info of row " + (row + 1) + ":");
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView field = (TextView) dialog.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                System.out.println("  " + field.getText().toString().replace("\n", "\n  "));
            }
        }
        save(dialog.getWindow().getDecorView(), new File("target/track-info.png"));
    }

    /** Does what a person would: taps a row, lets it play, pauses, then moves to the next row. */
    private static void play(Activity activity, ServiceHost host, int row) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        rows.getChildAt(row).performClick();
        host.settle();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        System.out.println("Tapped row " + (row + 1) + ", 3.5 s later: " + show(activity));
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        View time = activity.findViewById(R.id.time_current);
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            System.out.println("Paused, 0.5 s later the time is "
                    + (time.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        activity.findViewById(R.id.next).performClick();
        host.settle();
        System.out.println("Next: " + show(activity));
    }

    private static String show(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText() + " "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText();
    }

    static void print(Activity activity) {
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    }

    static void save(View screen, File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
    }
}
