/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and sound type from extras. setSound picks the public directory and
 * MediaStore values, and copy streams the bytes from an asset or a remote URL into the target. On
 * success the new MediaStore entry becomes the system default for that type and RINGTONE_SET is
 * broadcast locally; any IOException or RuntimeException sends ERROR instead.
 */
package com.music.gurisongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, adds it to the MediaStore as a ringtone, notification or
 * alarm sound and makes it that default sound.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra and broadcast action this service uses.
     */
    private static final String PREFIX = "com.music.gurisongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 the MediaStore takes the copy into the folder itself; before it, the copy is
     * written to the folder and then added by its path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification is filed under ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Keeps the text after the last slash: .../tones/bell.wav gives bell.wav, and a URI with
        // no slash is kept whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The row is inserted first and the bytes are written through its content URI; if insert
        // returns null, nothing is copied and the null check below throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(item, folder, resolver.openOutputStream(uri));
            }
        } else {
            // Parent directories are created in case the public folder does not exist yet; the
            // DATA column then points the MediaStore at the written file.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies the track, an asset of the folder or a remote file, and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try (InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
             OutputStream target = out) {
            // The copy runs to the input's end; try-with-resources closes both streams whether the
            // copy finishes or a read or write throws.
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
