/*
 * Checks one behaviour of the garden-tips screen, opened from launcher entry 5: when a row's asset
 * cannot be opened, the track-info dialog still shows that row's title and description and hides
 * the stream-status line. Setup opens the screen and waits for its two rows, and teardown clears
 * the playlist manager's playlist.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Podcast39818 does beyond the jobs that all screens share (PodcastScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39818Test {

    private final ScreenHarness system = new ScreenHarness();
    private Podcast39818 screen;
    private RecyclerView list;

    @Before
    public void openGardenTipsFromTheLauncher() throws Exception {
        system.start();
        screen = (Podcast39818) system.openFromLauncher(5);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waiting for both rows means the adapter holds its items before the test edits item 0.
        system.waitFor(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        system.stop();
        // The playlist is kept by the manager rather than by the screen, so clearing it stops it
        // from reaching the next test.
        Podcast39818_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsItsTitleAndDescriptionInTheInfoDialog() throws Exception {
        final AudioItem item = ((PodcastListAdapter) list.getAdapter()).getItem(0);
        // The row is edited in place, so the info fetch looks up a missing asset instead of the
        // real one.
        item.trackType = AudioItem.TrackType.ASSET;
        item.uri = "missing.wav";

        // Group 6 is the track-info entry of the row's context menu.
        final RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // waitFor runs the main looper and hands started intents to their services until the fetch
        // has ended and the dialog is up.
        system.waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());

        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Garden Tip 1: Watering", ScreenHarness.text(info.findViewById(R.id.title_text)));
        assertEquals("Early, deep and seldom.", ScreenHarness.text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
