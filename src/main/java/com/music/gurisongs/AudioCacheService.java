/*
 * Keeps a per-file map of downloaded audio tracks and coordinates the background components that
 * load, save, update and download them, talking to each through local broadcasts. Requests arrive
 * as start intents in onStartCommand or as direct calls on a bound instance. Downloads go to
 * FileDownloader, and loading and saving of the map go to AudioCacheLoader and AudioCacheSaver.
 * Four inner receivers turn each component's replies into AudioCache.broadcast.* events. The field
 * cache is the map in use and is selected by currentFilename, while every map is also held in the
 * static cacheMaps so the components can hand maps to each other by filename. A count of started
 * downloads holds the service in the foreground, and when the last one ends the map is saved if it
 * has changed since the last save.
 */
package com.music.gurisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements BindingHelper
{

    /**
     * The size given to every map this service creates.
     */
    private static final int defaultCacheSize = 1024 * 1;

    /**
     * @return the default cache size
     */
    static int getDefaultCacheSize()
    {
        return defaultCacheSize;
    }

    /**
     * Shared by every instance and outliving any one of them. It is created on the first putCache,
     * so getCache returns null until then. ConcurrentHashMap rejects null keys and values, which
     * is why putCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every incoming reply and outgoing event passes through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager = null;

    String currentFilename = ""; // key used to access a specific cache map

    /**
     * Keys whose downloads this service is still waiting on. The set is created on first use and
     * put back to null as soon as it empties, so callers must go through isPending rather than
     * touch it directly.
     */
    private Set<String> pendingUrls;

    /**
     * Stamped by every item status change and by each finished load. It is compared with
     * lastSavedTime to decide whether a save is needed.
     */
    private long lastChangedTime = 0;
    /**
     * Moves only when a save succeeds, and then to the moment that save started, not to when it
     * ended.
     */
    private long lastSavedTime = 0;
    /**
     * Captured by startSaver when it launches a save, and copied into lastSavedTime when the
     * matching SAVED reply arrives.
     */
    private long savingStartedTime = 0;
    /**
     * Name of the map AudioCacheLoader is working on, or empty when nothing is loading. Loader
     * replies for any other name are ignored, and startLoader will not start a second load of the
     * same name.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save finishes. Startup leaves it empty, and the saver replies
     * only act on it when it is non-empty.
     */
    private String pendingFilename = "";
    /**
     * Name of the map being saved, or empty. It stops a second save of the same file from starting
     * and filters stale saver replies.
     */
    private String savingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this instance started and is still waiting on. It rises in
     * startForegroundNotification and falls once for each pending download that finishes, is
     * cancelled or fails. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads = 0;

    /**
     * put a cache map into the cache for a specific filename
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        // A null or empty filename is ignored, so no map can be filed under an empty name. A null
        // cache removes the entry for that name instead of storing it.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * get a cache map from the cache for a specific filename
     */
    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty filename, before any map has been stored, or when
        // nothing is filed under that name.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences
     * under "notfound_" followed by the filename. It is false when the flag was never written or
     * the filename is empty.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Records that the cache file for this name was dealt with during a merge-and-delete load, so
     * wasNotFound reports true for it afterwards. apply() writes to memory at once and to disk in
     * the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A normal LOADED reply for the current file makes the
     * loaded map current. A MERGE_AND_DELETE reply instead folds another file's map into the one
     * in use and then removes that other file. Cancel and error replies only count when they match
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.gurisongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean doDelete = intent.getBooleanExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", false);
                    if (doDelete)
                    {
                        boolean foundAndMerged = false;

                        // find and merge in the cachemap for the current deleted file
                        if (filename != null && filename.length() > 0)
                        {
                            // Merging is skipped when the reply names the current file, because
                            // the loaded map and the map in use would then be filed under the same
                            // name.
                            if (!filename.equals(currentFilename))
                            {
                                AudioCacheMap loaded = getCache(filename);
                                if (loaded != null)
                                {
                                    if (loaded != null)
                                    {
                                        // The map from the static table has no listeners attached
                                        // to this instance, so they are attached before it becomes
                                        // current. Without this, status changes would not mark the
                                        // map as changed and deletions would not be broadcast.
                                        loaded.deleteListener = cacheDeleteListener;
                                        loaded.statusListener = cacheStatusListener;
                                        // Passes the map in use to loaded.moreRecentCacheMap. The
                                        // call is skipped when both are the same object or when no
                                        // map is in use.
                                        if (loaded != cache && cache != null)
                                        {
                                            loaded.moreRecentCacheMap(cache);
                                        }
                                        cache = loaded;
                                        // Files the merged map under the current name. The entry
                                        // under the other name is removed below, and that removal
                                        // cannot touch this entry because the two names were
                                        // checked to differ.
                                        putCache(currentFilename, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs as a FileDeleteTask with an
                                    // empty callback, so its result is not checked.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                        {
                                            @Override
                                            public void onFinished(boolean result)
                                            {
                                            }
                                        }).execute(new String[]{path});
                                    }
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0)
                                    {
                                        if (cacheMaps != null)
                                        {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    foundAndMerged = true;
                                }
                            }
                        }

                        // Only a successful merge marks the map as changed and announces LOADED. A
                        // merge-delete reply whose map is not in the static table, or that names
                        // the current file, does nothing.
                        if (foundAndMerged)
                        {
                            lastChangedTime = System.currentTimeMillis(); // cause it to check/save
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // When getCache finds a map under this name, selectCache merges the map in
                        // use into it and makes it current. When it finds none, selectCache
                        // creates an empty map and calls startLoader, which starts nothing here
                        // because loadingFilename still equals this name until it is cleared a few
                        // lines down.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis(); // cause it to check/save
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.music.gurisongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                // A cancel for a name other than loadingFilename is stale, for example from a load
                // that was replaced, and is dropped without touching the current load's state.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.music.gurisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                boolean doDelete = intent.getBooleanExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", false);
                // For a merge-delete load, a missing file is only flagged through markNotFound. No
                // error is broadcast and loadingFilename is left unchanged.
                if (doDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.music.gurisongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                boolean doDelete = intent.getBooleanExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge-delete loads are not reported. Those loads never set
                // loadingFilename through startLoader, so the state of the current load is left
                // alone.
                if (!doDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies from AudioCacheSaver. Only replies naming savingFilename count. Each one
     * clears savingFilename so the next save can start, then starts any load that was waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.gurisongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save moves lastSavedTime, to the time it started. After a
                    // cancel or error, hasChangedSinceSave stays true and the next saveIfChanged
                    // tries again.
                    lastSavedTime = savingStartedTime;
                    // Listeners hear SAVED only after lastSavedTime has moved. A change stamped
                    // after savingStartedTime still makes hasChangedSinceSave true, so the next
                    // saveIfChanged writes again.
                    broadcastSaved(filename);
                    // Clearing savingFilename is what lets startSaver accept this filename again.
                    savingFilename = "";

                    // see if any other requests come in while we were doing this
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // load the next one
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.music.gurisongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancel leaves lastSavedTime where it was, so unsaved changes remain
                    // flagged.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // see if any other requests come in while we were doing this
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // load the next one
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.music.gurisongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Errors are broadcast without a filename. The change stamps are left
                    // untouched, so the next saveIfChanged retries the save.
                    broadcastError();
                    savingFilename = "";

                    // see if any other requests come in while we were doing this
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // load the next one
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. Each reply that finishes a key still in pendingUrls removes that
     * key and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.gurisongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.music.gurisongs.extra.PATH");
                    // When the original download asked for autoplay, the PendingIntent passed
                    // along with it is fired. If that intent has already been cancelled, the
                    // failure is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.music.gurisongs.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.music.gurisongs.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException cex)
                            {
                                // ignored
                            }
                        }
                    }

                    // When the downloader receiver has already handled this key, it is no longer
                    // pending. Then only the DOWNLOADED event is repeated, and the download count
                    // is not lowered a second time.
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Lowering the count here pairs with the rise in
                        // startForegroundNotification. When the count reaches zero, the map is
                        // saved if it changed and the foreground notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.music.gurisongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancelled and failed updates produce no event of their own. They only
                    // release the pending key and the download count.
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.gurisongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader broadcasts. A broadcast is applied to the map in use when it names
     * currentFilename, or when that map already holds the key. A finished download that names
     * another file is also passed on to AudioCacheUpdater so that file's map records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.music.gurisongs.extra.AUDIO_CACHE_FILENAME");
            // The downloader gets AUDIO_CACHE_FILENAME from download(), so this compares the file
            // that was current when the download started with the one that is current now.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.music.gurisongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // The second test is evaluated only when the first is false. It lets a
                    // download started under another file still update this map if the same key
                    // appears here.
                    if (isCurrentFile || cache.hasItem(key))
                    {
                        String filePath = intent.getStringExtra("com.music.gurisongs.extra.TO_PATH");
                        cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // The key may already be pending from download(). The set ignores the
                        // duplicate, and activeDownloads is not raised here.
                        addPending(key);
                        broadcastDownloading(key, filePath);
                    }
                }
            }
            // This test stands alone rather than continuing the chain above. Since each broadcast
            // carries a single action, at most one branch runs either way.
            if ("com.music.gurisongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(key))
                    {
                        String path = intent.getStringExtra("com.music.gurisongs.extra.TO_PATH");
                        // The flag is set to true and the status to DOWNLOADED. delete() later
                        // reverses this by setting the flag to false and the status to READY.
                        cache.setItemFlag(key, true);
                        cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.music.gurisongs.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.music.gurisongs.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException cex)
                                {
                                    // ignored
                                }
                            }
                        }

                        // A download for the current file is always counted as pending, even if
                        // its key is no longer in the set. For any other file, only a key still in
                        // the set is counted.
                        boolean wasPending = isCurrentFile;
                        if (!wasPending)
                        {
                            wasPending = isPending(key);
                        }
                        // The key is removed whether or not it was counted. A later
                        // AudioCacheUpdater SAVED for the same key then finds it not pending and
                        // only repeats the DOWNLOADED event.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above has already updated the map in use. A
                    // key held by both maps is therefore recorded in both.
                    if (!isCurrentFile)
                    {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.music.gurisongs.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()
                            )
                        {
                            Intent updaterIntent = new Intent("com.music.gurisongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) // copy all the extras that were passed in
                            {
                                // All of the downloader's extras are copied first, including the
                                // autoplay ones. The three puts that follow overwrite any copied
                                // extras with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.music.gurisongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.music.gurisongs.extra.KEY", key);
                            updaterIntent.putExtra("com.music.gurisongs.extra.PATH", path);
                            // Uses startForegroundService, which lets the updater be started even
                            // while the app is in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.music.gurisongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(key)) {
                        long bytesSoFar = intent.getLongExtra("com.music.gurisongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.music.gurisongs.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.music.gurisongs.extra.TO_PATH");
                        if (fileName == null) fileName = "";
                        else {
                            // The full path is cut down to its last segment for the notification
                            // text. For example, "/data/cache/a1.mp3" becomes "a1.mp3". A path
                            // with no '/' is split at its last '\\' instead, and a path with
                            // neither separator is used as it is.
                            int dirPos = fileName.lastIndexOf('/');
                            if (dirPos < 0) {
                                dirPos = fileName.lastIndexOf('\\');
                            }
                            if (dirPos >= 0) {
                                fileName = fileName.substring(dirPos + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(fileName);
                        // The byte counts are cast to int for setProgress. The missing-extra
                        // default of 0 is passed through unchanged.
                        Notification notification = builder.setProgress((int) totalBytes, (int) bytesSoFar, false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.music.gurisongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.hasItem(key))
                    {
                        // A cancelled item is marked CANCELLED. If it was pending, the count is
                        // lowered exactly as after a successful download.
                        cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);

                        boolean wasPending = isCurrentFile;
                        if (!wasPending)
                        {
                            wasPending = isPending(key);
                        }
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.music.gurisongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.hasItem(key))
                    {
                        cache.setItemStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty message is sent in the FILE extra of an ERROR event.
                        // broadcastErrorFor, by contrast, puts the key in FILE and the message in
                        // ERROR_MESSAGE.
                        String errMsg =  intent.getStringExtra("com.music.gurisongs.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.music.gurisongs.extra.FILE", errMsg);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean wasPending = isCurrentFile;
                        if (!wasPending)
                        {
                            wasPending = isPending(key);
                        }
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private BindingHelper.CacheStatusListener statusListener;

    /**
     * Built once, on the first request, and reused for every notification after that. Each caller
     * overwrites the content text, so text from an earlier download does not carry over.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
            ;
            // Hides the timestamp, so the repeated progress updates leave the notification's look
            // unchanged.
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    public AudioCacheService()
    {
        super();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a ServiceBinder that wraps this instance, so bound clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker is given this context before download() or delete() ask it whether
        // the device is online.
        ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" channel used by
        // getNotificationBuilder is created here with low importance, hidden on the lock screen,
        // and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that was nulled or invalidated is replaced with an empty one, so the receivers
        // registered below always find a map.
        if (cache == null || cache == AudioCacheMap.INVALID_MAP)
        {
            cache = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);
        }
        // The field initializer cannot attach this listener because cacheStatusListener is
        // declared after cache, so it is attached here.
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only if it does not exist yet. This keeps a
        // repeated onCreate on the same instance from registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.music.gurisongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.gurisongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.gurisongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.gurisongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.gurisongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.music.gurisongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.gurisongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.gurisongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The state that filters saver replies starts empty, so no leftover reply is taken
                // as a match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.music.gurisongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.gurisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.gurisongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.gurisongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.music.gurisongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.gurisongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.gurisongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered in the opposite way they were registered, and each field is
        // nulled so a later onCreate can register it again.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save starts after the saver receiver has been unregistered, so this instance never
        // sees its reply. It must still run before cache is nulled, because saveIfChanged passes
        // cache to startSaver.
        saveIfChanged();
        if (cache != null)
        {
            // The listeners are detached because the map may live on in the static table after
            // this instance is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // so OnRebind is called in this service!
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            // Saves the map in use under currentFilename. startSaver does nothing if that name is
            // empty or a save of it is already running.
            startSaver(currentFilename, cache);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every request is chosen by its action string. An action that matches none of the
        // branches does nothing.
        String action = intent.getAction();
        if (action.equals("com.music.gurisongs.AudioCache.action.START"))
        {
            // nothing to do beyond starting the service
        }
        else if (action.equals("com.music.gurisongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With both empty, save
            // and startSaver do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.gurisongs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns this request into a conditional save. Without it, the save
            // runs even when nothing has changed.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                save(filename);
            }
        }
        else if (action.equals("com.music.gurisongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.gurisongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.music.gurisongs.AudioCache.action.SET_ITEM"))
        {
            // not supported
        }
        else if (action.equals("com.music.gurisongs.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.gurisongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.gurisongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.gurisongs.extra.AUTOPLAY_INTENT");
            // The outcome of download is not reported to the caller. Progress arrives later as
            // AudioCache.broadcast.* events.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.music.gurisongs.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.music.gurisongs.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    final void startLoader(String filename)
    {
        // Repeating the request for the file already loading is ignored. For example, two
        // LOAD_CACHE intents for "songs" start only one AudioCacheLoader until its reply clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.music.gurisongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // A load that was waiting for this file is now running, so the wait is cleared.
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // The same file is never saved twice at once. A second request made while the first is
        // still running is dropped rather than queued, and any change it carried stays flagged by
        // the time stamps.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is filed under the target name before the saver starts. The intent carries
            // only the filename.
            putCache(filename, cache);
            saverIntent.putExtra("com.music.gurisongs.extra.FILENAME", filename);
            savingFilename = filename;
            // Changes made while the saver writes are newer than this and stay unsaved.
            savingStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The count must rise before startForeground, and each call must be matched by exactly one
     * decrement in a receiver. Otherwise the service leaves the foreground too early or never
     * leaves it.
     */
    private void startForegroundNotification(Notification n)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    final boolean isPending(String key)
    {
        // Returns false for a null key and whenever the set has been dropped back to null.
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    private void addPending(String key)
    {
        // Created lazily and put back to null by the receivers when it empties, so every add must
        // go through here.
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }
    /**
     * Declared before cache on purpose. Field initializers run in textual order, so this listener
     * already exists when the cache initializer below passes it to the new map.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onDeleted(String src, String trg, boolean result)
        {
            if (result)
            {
                // A successful delete from the map is broadcast as DELETED with the key and file.
                // A failed one is broadcast as an ERROR with a message that includes the target
                // file.
                broadcastDeleted(src, trg);
            }
            else
            {
                broadcastErrorFor(src, getString(R.string.unable_to_delete_file, trg));
            }
        }
    };

    /**
     * The map in use. It starts empty, is replaced by selectCache and by merge-delete loads, and
     * is nulled in onDestroy, which is why every public accessor checks it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);

    private BindingHelper.CacheStatusListener cacheStatusListener = new BindingHelper.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState)
        {
            // Any status change marks the map as unsaved. For example, the QUEUED set by
            // download() makes the save that runs when activeDownloads returns to zero actually
            // write.
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(key, newState);
            // The event is also forwarded to statusListener when that field holds a listener.
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key,newState);
            }
        }
    };


    final void save(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Makes the map filed under filename current, loading it from storage if no map is filed under
     * that name yet. With mergeAndDeleteCurrent set, the map in use is merged into the one found.
     * No merge happens when a fresh map is created instead.
     */
    final void selectCache(String filename, boolean mergeAndDeleteCurrent)
    {
        AudioCacheMap existing = getCache(filename);
        if (existing == null)
        {
            // The new empty map is filed at once, so a second selectCache for the same name finds
            // it instead of starting another loader.
            cache = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            // not in memory: try to load it from disk
            startLoader(filename);
        }
        else
        {
            existing.deleteListener = cacheDeleteListener;
            existing.statusListener = cacheStatusListener;

            if (mergeAndDeleteCurrent && cache != null && existing != cache)
            {
                existing.moreRecentCacheMap(cache);
            }
            cache = existing;
        }
        // currentFilename changes in both branches. Downloads started after this call are tagged
        // with the new name.
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a new
     * download has been started. Returns false when there is no map, the key is empty, or the
     * device is offline. overwriteData only decides whether the cached copy may be reused.
     */
    public final boolean download(String key, boolean overwriteData, boolean playAfterDownload, PendingIntent autoplayIntent)
    {
        boolean result = false;
        boolean wasPending = isPending(key);
        // A repeated request for a key still downloading returns early. It raises neither the
        // count nor the notification a second time.
        if (wasPending) return true;
        if (cache != null && key != null && key.length() > 0)
        {
            // A cached entry whose file has been removed from storage falls through and is
            // downloaded again.
            if (!overwriteData && cache.isCached(key))
            {
                String fileName = cache.getItemPath(key);
                File localFile = new File(fileName);
                if (localFile.exists())
                {
                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, fileName);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected())
            {
                // Counted only for a download that is started, as only its result lowers the count.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                // Marking the item QUEUED stamps lastChangedTime through the status listener.
                cache.setItemStatus(key,CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cache.getCachePath());
                // The cache directory is created before the item path is handed to the downloader.
                cacheDirectory.mkdirs();
                String name = cache.createItemName(key);
                cache.addItem(key, name);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.music.gurisongs.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.music.gurisongs.extra.TO_PATH", cache.getItemPath(key));
                downloaderIntent.putExtra("com.music.gurisongs.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.music.gurisongs.extra.AUTOPLAY", playAfterDownload);
                // The name of the current file travels with the download. The downloader receiver
                // compares it with currentFilename later, in case the current file has changed by
                // then.
                downloaderIntent.putExtra("com.music.gurisongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.music.gurisongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    downloaderIntent.putExtra("com.music.gurisongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE as false, whatever overwriteData was.
                downloaderIntent.putExtra("com.music.gurisongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // Responses of type text/html are listed as unacceptable for the downloader.
                downloaderIntent.putStringArrayListExtra("com.music.gurisongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloaderIntent);
                // The key is marked pending only after startService, but the count was already
                // raised above.
                addPending(key);
                result = true;
            }
        }
        // Reached with false when the device is offline. In that case no notification is shown and
        // the item status is left unchanged.
        return result;
    }

    public final boolean downloadQuietly(String key)
    {
        // Downloads using the cached copy if present, with no autoplay and no autoplay intent.
        return download(key,false,false,null);
    }
    /**
     * Each broadcast helper builds an AudioCache.broadcast.* intent with the default category and
     * sends it through localBroadcastManager. Listeners get the key in FROM_URI and the local path
     * in TO_PATH.
     */
    final void broadcastDeleted(String key, String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.gurisongs.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDownloading(String key, String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.gurisongs.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.gurisongs.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String key, String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.gurisongs.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Removes the downloaded file for a key and resets the item's flag to false and its status to
     * READY. Returns true whenever the key is cached, even if the file is deleted later or its
     * path is empty. Returns false when offline, even though deleting is local.
     */
    public final boolean delete(final String key)
    {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0)
        {
            if (ConnectivityChecker.isConnected())
            {
                if (cache.isCached(key))
                {
                    final String fileName = cache.getItemPath(key);
                    if (fileName != null && fileName.length() > 0)
                    {
                        File localFile = new File(fileName);
                        if (localFile.exists())
                        {
                            // The file is deleted in the background. The flag and status change
                            // only after the delete succeeds. A failure leaves them as they were
                            // and broadcasts an error.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onFinished(boolean result)
                                {
                                    if (result)
                                    {
                                        cache.setItemFlag(key, false);
                                        cache.setItemStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, fileName);
                                    }
                                    else
                                    {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file,fileName));
                                    }

                                }
                            }).execute(new String[]{fileName});
                        }
                        else
                        {
                            // A file that is already gone still has its entry reset, but no
                            // DELETED event is sent.
                            cache.setItemFlag(key,false);
                            cache.setItemStatus(key,CacheItem.CacheState.READY);
                        }
                    }

                    // The true result is set before the background delete finishes, so it does not
                    // show whether that delete will succeed.
                    result = true;
                }
            }
        }
        return result;
    }

    void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastStatusChange(String key, CacheItem.CacheState state)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, and the key goes under FILE rather than FROM_URI.
        broadcastIntent.putExtra("com.music.gurisongs.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent when there is no detail to pass on. The FILE extra is present but names no file.
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastErrorFor(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.gurisongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.music.gurisongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Compares the latest change with the start of the last successful save. For example, a change
     * at 1000 and a save started at 1200 give false after SAVED. A change at 1300, made while that
     * save ran, gives true.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * These accessors forward to the map in use. When the map has been nulled, for example after
     * onDestroy, they do nothing or return false, an empty string or the invalid item.
     */
    public final void setItemStatus(String key, CacheItem.CacheState newState)
    {
        if (cache != null)
        {
            cache.setItemStatus(key,newState);
        }
    }

    public final void setItemFlag(String key, boolean newFlag)
    {
        if (cache != null)
        {
            cache.setItemFlag(key,newFlag);
        }
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState newState)
    {
        if (cache != null)
        {
            cache.setItemStatusWithProgress(key,progress,newState);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setItemProgress(key, progress);
        }
    }

    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.getInvalidItem();
    }

    public final boolean hasItem(String key)
    {
        if (cache != null)
        {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
        {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key)
    {
        if (cache != null)
        {
            return cache.getItemPath(key);
        }
        return "";
    }

    public final String getItemName(String key)
    {
        if (cache != null)
        {
            return cache.getItemName(key);
        }
        return "";
    }

    /** Stores the track's playback position, where the player starts it next. */
    public final void setPosition(String key, int ms)
    {
        // Does nothing when no map is in use, so the position is not stored.
        if (cache != null)
        {
            cache.setItemPosition(key, ms);
        }
    }

    /**
     * An empty string means no map is in use, not that the cache sits in the current directory.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getCachePath();
        }
        return "";
    }
}
