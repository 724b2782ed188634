/*
 * Checks two track-info failures of Podcast39816 through row 0 of the feed: a live station whose
 * connection is refused, and an asset that cannot be opened. setUp opens the screen from launcher
 * entry 3, waits for its rows and keeps the adapter's first item. Each test rewrites that item's
 * uri or track type before asking for track info through the group-6 handler, then checks the
 * toasts and dialogs the screen shows.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/**
 * What Podcast39816's track info does that Podcast39813's does not: a failed fetch is told by
 * toast, and a station whose status page could not be reached is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39816Test {

    private final ScreenHarness system = new ScreenHarness();
    private Podcast39816 screen;
    private AudioItem station;

    @Before
    public void openFromTheLauncher() throws Exception {
        system.start();
        screen = (Podcast39816) system.openFromLauncher(3);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // More than zero rows is enough, since only row 0 is used.
        system.waitFor(() -> list.getChildCount() > 0);
        station = ((PodcastListAdapter) list.getAdapter()).getItem(0);
    }

    @After
    public void tearDown() {
        system.stop();
        Podcast39816_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void aStationWhoseStatusPageCannotBeReachedIsToldByToastAndNotAskedAgain() throws Exception {
        // A freed port, so the connect is refused at once and the toast carries the refusal
        // message.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        station.uri = "http://localhost:" + closed.getLocalPort() + "/live.wav";

        askTrackInfo();
        system.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(screen.showingTrackInfo);

        // The second request opens the info with the row's title and no status line, and the toast
        // count stays at 1, so no second refusal was reported.
        askTrackInfo();
        system.waitFor(() -> screen.showingTrackInfo);
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(station.title, ScreenHarness.text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aFileThatCannotBeOpenedIsToldByToastAndTheProgressStays() throws Exception {
        station.trackType = AudioItem.TrackType.ASSET;
        station.uri = "missing.wav";

        askTrackInfo();
        system.waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The toast names the asset, and the progress dialog is left showing with no info dialog
        // over it.
        assertEquals("File Open Exception: missing.wav", ShadowToast.getTextOfLatestToast());
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /**
     * Context group 6, track info, is handled but never added to the row's menu, so it is picked
     * through its handler.
     */
    private void askTrackInfo() {
        final RoboMenuItem entry = new RoboMenuItem(0);
        entry.setGroupId(6);
        screen.onContextItemSelected(entry);
    }
}
