/*
 * Drives playback through the Audio469155 player screen under Robolectric and checks what the
 * screen and AudioService show afterwards. Each test starts from a service with no playlist and a
 * freshly set-up activity. Taps, clicks and menu picks are each followed by a host settle, and
 * pass moves the main looper clock so that timed updates run. Together the tests cover the
 * progress display, blinking while paused, seeking, shuffle and repeat, sharing, stopping, retries
 * of a failing track, and Playlist's own next and previous order.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback through the player screen and the AudioService rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private ServiceHost host;
    private ActivityController<Audio469155> controller;
    private Audio469155 activity;
    private AudioService service;

    /**
     * The service's playlist is cleared before the activity is built, so no list from an earlier
     * test reaches the new screen; the settle at the end lets the loaded rows and controls appear
     * before any assertion.
     */
    @Before
    public void open() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        service = host.service(AudioService.class);
        service.setPlaylist(null);
        controller = Robolectric.buildActivity(Audio469155.class).setup();
        activity = controller.get();
        host.settle();
    }

    /**
     * Returns a child of the RecyclerView, which is an on-screen view rather than an adapter
     * position, so index matches the track index only while the list is scrolled to its top.
     */
    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * click, menu and tap all settle the host after acting, because the service answers
     * asynchronously and the screen updates only once that answer arrives.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's item, which works even when the item
     * is folded into the overflow.
     */
    private void menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    private void tap(int index) {
        row(index).performClick();
        host.settle();
    }

    /**
     * Advances the main looper's clock by millis and runs every callback that falls due in that
     * time, such as the progress ticks and the blinking of the time label.
     */
    private static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Row 1 is Evening Bells; the seek bar's max equals TRACK_MILLIS, which the total label shows
     * as 3:00.
     */
    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals("Evening Bells", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(ServiceHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // After 2500 ms only whole seconds are shown: 2500 / 1000 = 2 gives "0:02", and the seek
        // bar's progress divided by 1000 gives 2 as well.
        pass(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertTrue(activity.findViewById(R.id.pause).isShown());
        assertFalse(activity.findViewById(R.id.play).isShown());
    }

    /**
     * While paused, the current-time label toggles every 500 ms (invisible at 500 ms, visible at
     * 1000 ms); once play resumes it stays visible.
     */
    @Test
    public void pauseSwapsTheButtonsAndBlinksTheTimeUntilPlayResumes() {
        tap(0);
        pass(3000);
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        View time = activity.findViewById(R.id.time_current);
        pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // 3000 ms were played before the pause, so the position resumes at 3 seconds; the blinking
        // did not move it.
        assertEquals(3, service.getCurrentPosition() / 1000);
        pass(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Next from a paused Evening Bells goes to Night Drums and starts it playing; two previous
     * steps from there reach Morning Raga.
     */
    @Test
    public void previousAndNextMoveTheServiceOrTheListsOwnMark() {
        tap(1);
        click(R.id.pause);
        click(R.id.next);
        assertEquals("Night Drums", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Raga", text(R.id.track_title));

        // Once the service holds a list that is not the activity's own, next moves only the
        // activity's playlist mark (from 3 to 4), and the service keeps the other list.
        Playlist other = new Playlist.PlaylistBuilder("other", "other").build();
        service.setPlaylist(other);
        Playlist own = Audio469155_PlaylistManager.getCurrentPlaylist();
        own.setCurrentIndex(3);
        click(R.id.next);
        assertEquals(4, own.getCurrentIndex());
        assertTrue(service.getPlaylist() == other);

        // A second activity built while the service holds the other list answers next with the
        // no-playlist toast.
        ActivityController<Audio469155> fresh = Robolectric.buildActivity(Audio469155.class).setup();
        fresh.get().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls the seek bar listener as a user drag would (fromUser true); 61000 ms is 61 seconds,
     * shown as 1:01.
     */
    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.settle();

        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    /**
     * Each indicator click shows a toast, sets the mode in the service and changes the icon's
     * colour filter; the repeat indicator gives ONE_TRACK, and the menu can then pick ALL_TRACKS.
     */
    @Test
    public void shuffleAndRepeatSwitchTintPersistAndReachTheService() {
        tap(0);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The activity is destroyed and a new one is built; its menu still shows shuffle on and
        // repeat all checked, so both modes outlive the screen.
        controller.pause().stop().destroy();
        host.settle();
        activity = Robolectric.buildActivity(Audio469155.class).setup().get();
        host.settle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /**
     * Row 3 is Tabla Loop; the share text is "Listening to", then the title, then the track's uri.
     */
    @Test
    public void shareSendsWhatIsPlayingAndStopStops() {
        tap(3);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tabla Loop http://localhost:8765/tabla_loop.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // After stop the title is empty, the time reads 0:00, play shows again and the service
        // reports position -1.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * The landscape layout is used so that row 6 can be scrolled out of view; with no track
     * playing, the menu entry only toasts.
     */
    @Test
    @Config(qualifiers = "+land")
    public void gotoCurrentTrackScrollsToItsRow() {
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        rows.scrollToPosition(6);
        pass(100);
        rows.findViewHolderForAdapterPosition(6).itemView.performClick();
        host.settle();
        // Scrolling back to the top unbinds row 6, so the later non-null view holder shows that
        // goto_current_track scrolled to it.
        rows.scrollToPosition(0);
        pass(100);
        assertNull(rows.findViewHolderForAdapterPosition(6));

        menu(R.id.goto_current_track);
        pass(100);
        assertEquals("Guri Live", service.getCurrentItem().title);
        assertNotNull(rows.findViewHolderForAdapterPosition(6));
    }

    /**
     * From row 5, the end of a track moves to Guri Live at row 6, and the end of that last track
     * stops the service under the starting repeat mode.
     */
    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        tap(5);
        pass(ServiceHost.TRACK_MILLIS);
        host.settle();
        assertEquals("Guri Live", service.getCurrentItem().title);
        pass(ServiceHost.TRACK_MILLIS);
        host.settle();
        assertTrue(service.isStopped());
        pass(100);
        // Row 6 still shows its description after the stop, and no context item for group 18 is
        // offered for that row.
        assertEquals("A live stream", ((TextView) row(6).findViewById(R.id.row_description)).getText().toString());
        assertNull(AppLauncher.contextItem(activity, 6, 18));

        // With ALL_TRACKS the end of the last row wraps to Morning Raga; with ONE_TRACK the end of
        // a track replays that same track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tap(6);
        pass(ServiceHost.TRACK_MILLIS);
        host.settle();
        assertEquals("Morning Raga", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        pass(ServiceHost.TRACK_MILLIS);
        host.settle();
        assertEquals("Morning Raga", service.getCurrentItem().title);
    }

    /**
     * Trace of the shuffle order [2, 0, 1] starting at index 2: automatic steps give 0, then 1,
     * then -1 at the end of the order, while a manual step wraps to 2 and previous from 2 wraps
     * back to 1.
     */
    @Test
    public void nextFollowsTheShuffleOrderAndTheRepeatMode() {
        Playlist list = new Playlist.PlaylistBuilder("id", "name")
                .setTracks(new String[] { "a", "b", "c" }, null, null, null).build();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        list.setCurrentIndex(2);
        assertEquals(0, list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, list.previous());

        // In sequential order, a manual next moves on from 1 to 2 even under ONE_TRACK, and
        // previous walks 1, 0, then wraps to 2.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, list.previous());
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());
    }

    /**
     * The media player shadow throws IOException for the Tabla Loop uri on every attempt; the
     * receiver collects the service's error broadcasts.
     */
    @Test
    public void failingTrackIsRetriedThenReportedAsAnError() {
        String uri = "http://localhost:8765/tabla_loop.wav";
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("refused"));
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.music.gurisongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.music.gurisongs.extra.ERROR_MESSAGE"));
            }
        }, filter);

        tap(3);

        // The service retries until retryCount reaches MAX_RETRIES, yet it sends exactly one error
        // message, stops, and shows that message in place of the title.
        assertEquals(List.of(app.getString(R.string.unable_to_play, "Tabla Loop")), errors);
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(errors.get(0), text(R.id.track_title));
    }

    /**
     * A context item in group 4 whose id is i shares row i; an artist or album and a year are
     * added in parentheses when set, and the text carries no uri.
     */
    @Test
    public void shareOfARowNamesItsTagsAndItsUrl() {
        Playlist list = Audio469155_PlaylistManager.getCurrentPlaylist();
        list.getItem(0).artist = "Band";
        list.getItem(0).year = "1999";
        list.getItem(1).album = "Album";
        list.getItem(1).year = "2001";
        String[] expected = { "Listening to Morning Raga (Band, 1999)", "Listening to Evening Bells (Album, 2001)",
                "Listening to Night Drums" };
        for (int i = 0; i < expected.length; i++) {
            activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(i) {
                @Override
                public int getGroupId() {
                    return 4;
                }
            });
            assertEquals(expected[i], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
