package com.music.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Track info entry of a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Application app;
    private ServiceHost host;
    private ActivityController<Audio469155> controller;
    private Audio469155 activity;

    /**
     * The host is built before the activity so the bind intents already have binders; settle then
     * delivers whatever the activity's setup started.
     */
    @Before
    public void open() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        controller = Robolectric.buildActivity(Audio469155.class).setup();
        activity = controller.get();
        host.settle();
    }

    /** Long-press menu of a row, then its Track info entry. */
    private void trackInfo(int row) {
        // Checking the title makes a wrong menu position fail here instead of opening some other
        // entry.
        MenuItem item = AppLauncher.contextItem(activity, row, 6);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    /**
     * Gives background fetches up to about five seconds: 500 rounds of idling the main looper, so
     * posted results land, then sleeping 10 ms; the final assert turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * While the info loads, the latest dialog is the progress dialog, so it must not count as the
     * info being shown.
     */
    private static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    /** The info dialog's visible text fields, "title|artist|album|year|shoutcast|description". */
    private static String shownInfo() throws InterruptedException {
        waitFor(TrackInfoTest::infoShown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text }) {
            TextView field = (TextView) dialog.findViewById(id);
            // A hidden field adds an empty segment, so every result has six segments; "Evening
            // Bells|||||Two bells at dusk" means artist, album, year and shoutcast were all
            // hidden.
            shown.append('|').append(field.getVisibility() == View.VISIBLE ? field.getText() : "");
        }
        return shown.toString();
    }

    /**
     * The shadow retriever returns these four values only when the app sets this exact data
     * source.
     */
    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception {
        // An asset's data source is its descriptor: name it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The offset comes from the package's own asset, so the tagged key matches what the
        // transform makes of the descriptor the app opens.
        long offset = app.getAssets().openFd("Audio469155/playlist_0/morning_raga.wav").getStartOffset();
        tag(DataSource.toDataSource("asset@" + offset), "Raga of Dawn", "Guri", "Mornings", "2024");

        trackInfo(0);
        // Right after the menu choice only the progress dialog is up; the info follows once the
        // fetch finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        assertEquals("Raga of Dawn|Guri|Mornings|2024||A slow tone to start the day", shownInfo());
    }

    @Test
    public void remoteFileShowsTheTagsOfItsStream() throws Exception {
        tag(DataSource.toDataSource("http://localhost:8765/tabla_loop.wav"), "Tabla", "Drummer", "Loops", "2020");

        trackInfo(3);

        assertEquals("Tabla|Drummer|Loops|2020||A remote file", shownInfo());
    }

    @Test
    public void liveStreamShowsTheListenersTheServerCounts() throws Exception {
        // Holding one open, read connection to /live makes the server count one listener, and it
        // stays open until the assert inside the try.
        try (InputStream listener = new URL("http://localhost:8765/live").openStream()) {
            listener.read();
            trackInfo(6);

            String eol = System.getProperty("line.separator");
            // The title field carries the station and stream names; the shoutcast field joins the
            // status lines with the platform line separator.
            assertEquals("Guri Live" + eol + eol + "Guri Live Tone||||Stream is online" + eol
                    + "Listeners: 1 (1 unique)" + eol + "Peak listeners: 1" + eol + "Max listeners: 32" + eol
                    + "Bitrate: 64 kbps|A live stream", shownInfo());
        }
    }

    @Test
    public void unreadableTrackShowsItsTitleAndDescriptionAlone() throws Exception {
        // Nothing is tagged for this row, so only the playlist's title and description remain.
        trackInfo(1);

        assertEquals("Evening Bells|||||Two bells at dusk", shownInfo());
    }

    @Test
    public void rotationWhileAnAssetsInfoLoadsBeforeThePlaylistShowsTheTrack() throws Exception {
        // A discarding executor keeps the fetch from ever running, so the rotation lands while the
        // info is still loading.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        trackInfo(0);
        activity = controller.recreate().get();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Android prepares the restored progress dialog again while the playlist still loads.
        activity.showDialog(3);

        // No tags were registered here, so the title is the playlist's own name.
        assertEquals("Morning Raga|||||A slow tone to start the day", shownInfo());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // Fetches are collected, not run, so they can finish only after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        trackInfo(6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The progress dialog stays the latest dialog, so the late result opened no info dialog,
        // and the activity's pending state was cleared.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(activity.pendingItem);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPageNeedsSevenFieldsWithNumbers() {
        // Six fields, or a second field that is not a number, both yield null.
        assertNull(StreamStatus.parse("<html><body>3,1,7,50,5,128</body></html>"));
        assertNull(StreamStatus.parse("<html><body>3,on,7,50,5,128,Song</body></html>"));
    }
}
