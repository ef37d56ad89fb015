/*
 * Checks the first screen the player activity shows after Robolectric sets it up and ServiceHost
 * settles: one row per track, all the playback controls present, play shown rather than pause, the
 * no-track title and the action bar title.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player screen through Robolectric, its services run by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private ServiceHost host;
    private Audio469155 activity;

    @Before
    public void open() throws Exception {
        StubServer.ensureRunning();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Audio469155.class).setup().get();
        host.settle();
    }

    /**
     * Reads the title of an on-screen child; all seven rows fit on screen, so child index equals
     * track index here.
     */
    private String rowTitle(int row) {
        View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
        return ((TextView) view.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void showsOneRowPerTrackAndTheControls() {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(7, rows.getChildCount());
        assertEquals("Morning Raga", rowTitle(0));
        assertEquals("Guri Live", rowTitle(6));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.time_current, R.id.time_total }) {
            assertNotNull(activity.findViewById(id));
        }
        // With nothing playing, play is visible and pause is GONE, which takes it out of the
        // layout rather than only hiding it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Guri Songs", activity.getSupportActionBar().getTitle().toString());
    }
}
