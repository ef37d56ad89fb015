/*
 * Each test starts the stub server, reaches the cache and player services through ServiceHost and
 * opens the main screen. It then drives downloads, deletion, playback and cache files, either
 * through the rows' long-press menu entries picked by group id or through intents sent straight to
 * AudioCacheService. Local broadcasts are collected in a list that tests read for progress, errors
 * and loads. Asynchronous work is finished with host.settle or polled with waitFor, and one test
 * repeats the whole set-up by calling open again.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache through the screen's context menu and the cache service's own intents. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * A WAV served by the stub server, shown on the row at index 3.
     */
    private static final String TABLA = "http://localhost:8765/tabla_loop.wav";
    /**
     * Prefix of the extras the services read and send.
     */
    private static final String EXTRA = "com.music.gurisongs.extra.";
    private static final int TABLA_ROW = 3;

    private Application app;
    private ServiceHost host;
    private ActivityController<Audio469155> controller;
    private Audio469155 activity;
    private AudioCacheService cache;
    private AudioService player;
    /**
     * Every matching local broadcast, oldest first, kept for the whole test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void open() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
        player.setPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.LOADED" }) {
            filter.addAction("com.music.gurisongs." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen opens, so broadcasts sent during its start-up are recorded
        // too; the filter lists CATEGORY_DEFAULT, which any broadcast carrying that category needs
        // in order to match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // setup runs create, start and resume; settle then lets the services finish the work the
        // screen started.
        controller = Robolectric.buildActivity(Audio469155.class).setup();
        activity = controller.get();
        host.settle();
    }

    /**
     * Returns false when the row's menu has no entry of that group, so assertTrue(select(...))
     * also checks that the entry is offered; settle runs the work the pick started.
     */
    private boolean select(int row, int group) {
        MenuItem item = AppLauncher.contextItem(activity, row, group);
        if (item == null) {
            return false;
        }
        activity.onContextItemSelected(item);
        host.settle();
        return true;
    }

    private String firstRowDescription() {
        // Idles 100 ms of main-looper time first, so pending row updates reach the view.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return ((TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)
                .findViewById(R.id.row_description)).getText().toString();
    }

    private File cachedFile() {
        return new File(cache.getItemPath(TABLA));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds of idling plus a 10 ms sleep, about three seconds, then fails if
        // the condition is still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertDownloadedAsServed() throws Exception {
        assertTrue(cache.isCached(TABLA));
        // The stub server serves this file from disk, so the cached copy must match it byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/tabla_loop.wav").toPath()),
                Files.readAllBytes(cachedFile().toPath()));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        assertTrue(select(TABLA_ROW, 11));

        assertDownloadedAsServed();
        // The last broadcast is the final progress report: 16044 of 16044 bytes, the whole file.
        Intent progress = broadcasts.get(broadcasts.size() - 1);
        assertEquals(16044L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(16044L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(player.isPlaying());
        assertEquals("Tabla Loop", player.getCurrentItem().title);
        // Playing but not streaming means the player uses the cached file.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadQueuesAndDeleteRemovesTheFile() throws Exception {
        assertTrue(select(TABLA_ROW, 12));
        assertTrue(cache.isCached(TABLA));
        // Asked again, the file is there: the download notification stays gone.
        assertTrue(cache.download(TABLA, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A plain download does not start playback, and the download entry leaves the menu once
        // the file is cached.
        assertFalse(player.isActive());
        assertNull(AppLauncher.contextItem(activity, TABLA_ROW, 12));

        assertTrue(select(TABLA_ROW, 19));
        // Deletion finishes asynchronously, so the test polls for it.
        waitFor(() -> !cache.isCached(TABLA));
        assertFalse(cachedFile().exists());
    }

    @Test
    public void cancelDownloadStopsIt() {
        MenuItem download = AppLauncher.contextItem(activity, TABLA_ROW, 12);
        // There is no settle between the two picks, so the item is still QUEUED when group 13
        // cancels it.
        activity.onContextItemSelected(download);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TABLA).state);
        activity.onContextItemSelected(AppLauncher.contextItem(activity, TABLA_ROW, 13));
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TABLA).state);
        assertFalse(cachedFile().exists());
    }

    @Test
    public void menuPlayPauseStopAndRewindActOnTheCurrentTrack() throws Exception {
        assertTrue(select(0, 14));
        assertTrue(player.isPlaying());
        // Five seconds of looper time while playing puts the position at 0:05, which the row's
        // description later shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(select(0, 16));
        assertTrue(player.isPaused());
        assertTrue(select(0, 15));
        assertTrue(player.isPlaying());
        assertTrue(select(0, 17));
        assertTrue(player.isStopped());

        assertEquals("A slow tone to start the day (0:05)", firstRowDescription());

        // The screen ends, Android destroys the cache service that it bound, and a new process starts.
        controller.pause().stop().destroy();
        cache.onDestroy();
        host.settle();
        // open repeats the whole set-up, including a new ServiceHost, receiver and screen.
        open();
        // Waits, as the class's other asynchronous checks do, for the restarted screen's row.
        waitFor(() -> "A slow tone to start the day (0:05)".equals(firstRowDescription()));
        assertTrue(select(0, 14));
        // The kept position survives the restart: playback resumes at 5 s.
        assertEquals(5, player.getCurrentPosition() / 1000);
        assertTrue(select(0, 17));
        // Group 18, picked after a stop, drops the stored position: the row loses its time and the
        // entry leaves the menu.
        assertTrue(select(0, 18));
        assertEquals("A slow tone to start the day", firstRowDescription());
        assertNull(AppLauncher.contextItem(activity, 0, 18));
    }

    @Test
    public void serviceIntentsDownloadSaveLoadAndDeleteTheCache() throws Exception {
        // DOWNLOAD with FROM_URI fetches the file without the screen; settle waits for it to
        // finish.
        app.startService(new Intent("com.music.gurisongs.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", TABLA));
        host.settle();
        assertDownloadedAsServed();
        app.startService(new Intent("com.music.gurisongs.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        host.settle();
        // SAVE_CACHE writes the cache file into the app's files directory.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheService.putCache("audio_cache.dat", null);
        app.startService(new Intent("com.music.gurisongs.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        // LOAD_CACHE reads FILENAME back, and LOADED is the last broadcast once it has.
        host.settle();
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(TABLA));
        assertEquals("com.music.gurisongs.AudioCache.broadcast.LOADED", broadcasts.get(broadcasts.size() - 1).getAction());

        app.startService(new Intent("com.music.gurisongs.AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", TABLA));
        host.settle();
        // DELETE removes the file asynchronously, so the test polls.
        waitFor(() -> !cachedFile().exists());
    }

    @Test
    public void downloadsAreRefusedOfflineTwiceOrForAPage() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, both download and delete refuse and return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(TABLA, false, false, null));
        assertFalse(cache.delete(TABLA));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        assertTrue(cache.download(TABLA, false, false, null));
        // A second request for the same URI still returns true but starts no second
        // FileDownloader: other started services are skipped until the first FileDownloader start,
        // and no start follows it.
        assertTrue(cache.download(TABLA, false, false, null));
        Intent first = shadowOf(app).getNextStartedService();
        while (first != null && !first.getComponent().getClassName().endsWith("FileDownloader")) {
            first = shadowOf(app).getNextStartedService();
        }
        assertEquals(TABLA, first.getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        // Cleared so that index 0 holds the first broadcast after the page request.
        broadcasts.clear();
        // The stub's 7.html is served as text/html, which the download refuses, leaving an ERROR
        // state and an error message.
        cache.download("http://localhost:8765/7.html", false, false, null);
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/7.html").state);
        assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unacceptable type text/html"));
    }

    @Test
    public void activityCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // With the screen gone, a per-activity cache file is written and the service's preferences
        // are cleared; a new screen then merges that file into the shared cache and deletes it.
        controller.pause().stop().destroy();
        host.settle();
        AudioCacheMap own = new AudioCacheMap(16, null);
        own.addItem("http://localhost:8765/raga_part1.wav", "own.wav");
        own.write(app, "Audio469155_cache.dat");
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        Robolectric.buildActivity(Audio469155.class).setup();
        host.settle();
        waitFor(() -> !app.getFileStreamPath("Audio469155_cache.dat").exists());

        assertEquals("own.wav", cache.getItemName("http://localhost:8765/raga_part1.wav"));
        assertTrue(AudioCacheService.wasNotFound(app, "Audio469155_cache.dat"));
    }

    @Test
    public void cacheSyncResetsWhatNoLongerHolds() throws Exception {
        // While the screen is stopped, the cache is put out of step with the disk: a flagged item
        // with no file, a downloaded item with a 1-byte file, and TABLA marked PLAYING.
        controller.pause().stop();
        host.settle();
        String gone = "http://localhost:8765/raga_part1.wav";
        String there = "http://localhost:8765/raga_part2.wav";
        cache.setItemFlag(gone, true);
        cache.cache.addItem(there, "there.wav");
        new File(cache.getCacheDirectory()).mkdirs();
        Files.write(new File(cache.getItemPath(there)).toPath(), new byte[] { 1 });
        cache.setItemStatus(there, CacheItem.CacheState.DOWNLOADED);
        cache.setItemStatus(TABLA, CacheItem.CacheState.PLAYING);

        // Restarting the screen syncs the cache: with no playback, TABLA becomes STOPPED, the item
        // without a file loses its flag, and the item with a file ends up flagged.
        controller.restart().resume();
        host.settle();
        waitFor(() -> cache.getItem(TABLA).state == CacheItem.CacheState.STOPPED);

        assertFalse(cache.getItem(gone).flagged);
        assertTrue(cache.getItem(there).flagged);
    }
}
