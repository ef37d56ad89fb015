/*
 * Tests Audio469155_PlaylistManager both through the player screen and by starting the service
 * with its own action intents. Every test clears the current playlist and records every broadcast
 * whose action is built from PREFIX. send starts one action with a file name and a maximum age,
 * settles the host and returns the first broadcast, whose action and STATUS extra tell the
 * outcome. The screen tests rely on the first start expanding the remote playlist and saving it to
 * FILE, which later starts load back from storage.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager, through the screen and through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built by appending "action." or "broadcast." and a name to
     * PREFIX; extras are built by appending a name to EXTRA.
     */
    private static final String PREFIX = "com.music.gurisongs.Audio469155.PlaylistManager.";
    private static final String EXTRA = "com.music.gurisongs.PlaylistManager.extra.";
    private static final String FILE = "Audio469155_playlist.json";

    private Application app;
    private ServiceHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        Audio469155_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private ActivityController<Audio469155> start() {
        ActivityController<Audio469155> controller = Robolectric.buildActivity(Audio469155.class).setup();
        host.settle();
        return controller;
    }

    private static List<String> rows(Audio469155 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private File savedFile() {
        return app.getFileStreamPath(FILE);
    }

    /**
     * from is treated as a regular expression by replaceAll, which is how the savedAt digits are
     * matched with \d+.
     */
    private void editSavedFile(String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        Files.write(savedFile().toPath(), json.replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * broadcasts is cleared first so that index 0 is this action's answer; if nothing is
     * broadcast, get(0) throws and the test fails.
     */
    private Intent send(String action, String file, long maxAge) {
        broadcasts.clear();
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio469155_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        host.settle();
        return broadcasts.get(0);
    }

    @Test
    public void firstStartExpandsTheRemotePlaylistAndSavesIt() throws Exception {
        // A play request that waits for this playlist plays its row once the playlist is expanded.
        String extra = "com.music.gurisongs.extra.";
        app.startService(new Intent("com.music.gurisongs.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 5).putExtra(extra + "PLAYLIST_ID", "Audio469155/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        Audio469155_PlaylistManager.createLoadIntent(app, FILE), 0)));
        // Once expansion finishes, the waiting play request starts index 5, Raga Part Two.
        Audio469155 activity = start().get();
        assertEquals("Raga Part Two", host.service(AudioService.class).getCurrentItem().title);

        assertEquals(List.of("Morning Raga", "Evening Bells", "Night Drums", "Tabla Loop", "Raga Part One",
                "Raga Part Two", "Guri Live"), rows(activity));
        assertTrue(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8)
                .contains("raga_part2.wav"));
        assertEquals(PlaylistStatus.SAVED, Audio469155_PlaylistManager.getStatus(activity));
    }

    @Test
    public void laterStartLoadsTheSavedPlaylist() throws Exception {
        // The first start expands and saves; the edited title coming back on the second start
        // shows that the saved file was loaded rather than expanded again.
        start().stop().destroy();
        host.settle();
        editSavedFile("Raga Part One", "Saved Raga");

        Audio469155 activity = start().get();

        assertEquals("Saved Raga", rows(activity).get(4));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerUntilDone() throws Exception {
        Audio469155 activity = start().get();
        editSavedFile("Raga Part One", "Saved Raga");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // While the refresh runs, the menu item shows a ProgressBar; after the settle the action
        // view is null again, and the remote title has replaced the edited one in both the rows
        // and the file.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.settle();

        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("Raga Part One", rows(activity).get(4));
        assertTrue(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8)
                .contains("Raga Part One"));
    }

    @Test
    public void loadTellsEachOutcomeByItsStatus() throws Exception {
        Audio469155_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "name").build());
        send("SAVE", FILE, 0L);
        // savedAt is set to 1000, which with a maximum age of 60000 ms makes the saved list STALE;
        // a maximum age of 0 loads the same file without an age check.
        editSavedFile("\"savedAt\":\\d+", "\"savedAt\":1000");
        Intent stale = send("LOAD", FILE, 60000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", FILE, 0L).getAction());

        assertEquals("NOT_FOUND", send("LOAD", "absent.json", 0L).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", send("LOAD", "broken.json", 0L).getStringExtra(EXTRA + "STATUS"));

        // An empty file name is answered with the general ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, still with status ERROR_LOADING.
        Intent noFile = send("LOAD", "", 0L);
        assertEquals(PREFIX + "broadcast.ERROR", noFile.getAction());
        assertEquals("ERROR_LOADING", noFile.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveRefuseWithoutAPlaylistOrAFile() {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING and SAVE fails with
        // ERROR_SAVING; with a playlist, SAVE still needs a non-empty file name.
        Intent expand = send("EXPAND", FILE, 0L);
        assertEquals(PREFIX + "broadcast.ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));

        assertEquals("ERROR_SAVING", send("SAVE", FILE, 0L).getStringExtra(EXTRA + "STATUS"));

        Audio469155_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "name").build());
        assertEquals("ERROR_SAVING", send("SAVE", "", 0L).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", "other.json", 0L).getAction());
    }

    @Test
    public void cancelReachesTheLoadsQueuedBeforeIt() {
        // Both intents are queued before the settle, so the CANCEL is in place before the LOAD
        // runs and the load reports CANCELLED_LOADING.
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio469155_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio469155_PlaylistManager.class));
        host.settle();

        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void m3uEntriesBecomeTracksAndAMissingListBuildsNone() throws Exception {
        // An #EXTINF line gives the next entry its title; relative entries resolve against the
        // list's own directory; comment and blank lines are skipped; an entry with no #EXTINF is
        // titled by its file name; and every track gets the given description.
        List<AudioItem> tracks = Playlist.PlaylistBuilder.parseM3u("http://localhost:8765/lists/set.m3u",
                "#EXTM3U\n#EXTINF:12,First Song\nfirst.mp3\n# a comment\n\nhttp://other.example/second.mp3\n",
                "From a list");
        assertEquals(2, tracks.size());
        assertEquals("First Song", tracks.get(0).title);
        assertEquals("http://localhost:8765/lists/first.mp3", tracks.get(0).uri);
        assertEquals("second.mp3", tracks.get(1).title);
        assertEquals("From a list", tracks.get(1).description);

        // A list whose only source is an m3u that cannot be fetched builds no Playlist, so build
        // returns null.
        assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] { "http://localhost:8765/missing.m3u" }, new String[] { "" }, new String[] { "" },
                new String[] { "playlist" }).build());
    }
}
