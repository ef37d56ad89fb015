/*
 * Exercises the context-menu entries that make a row the default ringtone, notification sound or
 * alarm sound; the menu group picks the sound type (1, 2 or 3), and that same number is the
 * request code of the storage permission request. Depending on the WRITE_SETTINGS app op, the
 * storage grant and the rationale flag, setting a sound may go through a rationale dialog, the
 * write-settings screen and a permission request, in that order. Tests answer each step, then read
 * the default sound back through RingtoneManager and count its bytes, or check that the toast
 * explains a refusal and that nothing was set.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/** The Ringtone, Notification sound and Alarm sound entries of a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private ServiceHost host;
    private Audio469155 activity;

    @Before
    public void open() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        activity = Robolectric.buildActivity(Audio469155.class).setup().get();
        host.settle();
    }

    /** What Settings.System.canWrite answers: the WRITE_SETTINGS app op. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int row, int group) {
        // AppLauncher.contextItem builds the menu item for a row and group; the settle lets any
        // background copying finish.
        activity.onContextItemSelected(AppLauncher.contextItem(activity, row, group));
        host.settle();
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Checks that the pending request used the sound type as its request code, then delivers the
     * answer as the system would.
     */
    private void answerStorage(int type, int result) {
        assertEquals(type, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(type, new String[] { STORAGE }, new int[] { result });
        host.settle();
    }

    /**
     * Counts the bytes one at a time by reading the stored sound through the content resolver.
     */
    private long size(Uri sound) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            long size = 0;
            while (in.read() != -1) {
                size++;
            }
            return size;
        }
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void alarmSoundPassesBothPermissionsAndBecomesTheDefault() throws Exception {
        // With WRITE_SETTINGS refused and a rationale due, the alarm entry first shows a dialog,
        // then opens the write-settings screen for a result, then shows the storage rationale, and
        // only then asks for storage with request code 3.
        allowWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        select(0, 3);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        answerStorage(3, PackageManager.PERMISSION_GRANTED);

        // The alarm default becomes a media content uri whose stored data is 24044 bytes long.
        Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
        assertTrue(alarm.toString().startsWith("content://media/"));
        assertEquals(24044, size(alarm));
    }

    @Test
    public void notificationSoundOfARemoteFileBecomesTheDefault() throws Exception {
        allowWriteSettings(true);

        // Row 3's file is stored once storage is granted with request code 2, and becomes the
        // notification sound.
        select(3, 2);
        answerStorage(2, PackageManager.PERMISSION_GRANTED);

        assertEquals(16044, size(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void ringtoneWithStorageGrantedBecomesTheDefaultAtOnce() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);

        // With both permissions already in place, the sound is set without any request, and only
        // the ringtone type changes.
        select(1, 1);

        assertEquals(16044, size(defaultSound(RingtoneManager.TYPE_RINGTONE)));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsTellWhyAndLeaveTheSoundsAlone() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);

        // The live stream in row 6 and missing external storage are each refused with a toast that
        // names the sound type.
        select(6, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(app).denyPermissions(STORAGE);
        select(0, 1);
        // After the phone type is set to none, the ringtone entry is no longer offered, and the
        // pending request ends with the toast about ringtones without a phone.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppLauncher.contextItem(activity, 0, 1));
        answerStorage(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedPermissionClearsThePendingRequest() {
        allowWriteSettings(true);
        select(0, 3);
        // Denying storage for the pending alarm request drops it.
        answerStorage(3, PackageManager.PERMISSION_DENIED);

        // The settings screen coming back finds no request left to go on with.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
