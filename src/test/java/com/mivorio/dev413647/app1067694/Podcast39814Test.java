package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.HashMap;

/**
 * What Podcast39814's track info does beyond Podcast39813's: it keeps the status page of a live
 * stream, and a fetch that fails, or an answer for a track no longer asked about, opens no info.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39814Test {

    private final ScreenHarness system = new ScreenHarness();
    private Podcast39814 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        system.start();
        screen = (Podcast39814) system.openFromLauncher(1);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        system.waitFor(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        system.stop();
        Podcast39814_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void aLiveStreamsStatusPageIsKeptAndAFailedFetchForgetsItWithoutOpeningTheInfo() throws Exception {
        // Tech Weekly has no live stream: this is what the track-info entry sets before it opens
        // the progress dialog
        screen.pendingTrack = new AudioItem(AudioItem.TrackType.LIVE_STREAM, PodcastHost.address() + "/live.wav", "Music Live", "");
        screen.showDialog(3);
        system.waitFor(() -> screen.showingTrackInfo);
        assertTrue(screen.lastMetadataHtml.contains("3,1,12,100,9,128,Music Live - Evening Session"));
        assertTrue(screen.trackInfoShoutcast.contains(screen.getString(R.string.metadata_current_listeners, 3, 9)));
        final Dialog info = ShadowDialog.getLatestDialog();
        info.cancel();

        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        screen.pendingTrack = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://localhost:" + closed.getLocalPort() + "/live.wav", "Music Live", "");
        screen.showDialog(3);
        final Dialog progress = ShadowDialog.getLatestDialog();
        system.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertNull(screen.lastMetadataHtml);
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFileWithoutTagsShowsTheEpisodesTitle() throws Exception {
        // tech_weekly_2.wav can be read and has no tags
        askForTrackInfo(1);
        system.waitFor(() -> screen.showingTrackInfo);
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tech Weekly 2: Small Computers", ScreenHarness.text(info.findViewById(R.id.title_text)));
    }

    @Test
    public void anAnswerForATrackNoLongerAskedAboutIsDroppedAndAFileThatCannotBeReadOpensNoInfo() throws Exception {
        // The first episode has a title tag; the second cannot be read
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(PodcastHost.address() + "/audio/tech_weekly_1.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Batteries");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PodcastHost.address() + "/audio/tech_weekly_2.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        askForTrackInfo(0);
        // Android prepares the progress dialog again on each showDialog; Robolectric only when it
        // creates it, so the dialog is removed for the second request to start its own fetch.
        screen.removeDialog(3);
        askForTrackInfo(1);
        final Dialog progress = ShadowDialog.getLatestDialog();

        system.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private void askForTrackInfo(int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }
}
