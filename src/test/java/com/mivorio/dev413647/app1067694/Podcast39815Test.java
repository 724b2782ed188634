package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Podcast39815 does beyond the jobs that all screens share (PodcastScreensTest): where
 * Podcast39813 only closes the progress dialog, a track whose file cannot be opened still gets the
 * track info dialog, with its title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39815Test {

    private final ScreenHarness system = new ScreenHarness();

    @After
    public void tearDown() {
        system.stop();
        Podcast39815_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedStillShowsTheInfoDialog() throws Exception {
        system.start();
        // The saved playlist, loaded on start, holds an asset that the app does not have.
        final Playlist saved = new Playlist.PlaylistBuilder("Podcast39815/podcast_playlist_2", "History Hour")
                .addTracks(new String[] { "lost.wav" }, new String[] { "Lost Episode" },
                        new String[] { "Not among the assets." }, new String[] { "ASSET" })
                .build();
        new Playlist.PlaylistLoader(saved).save(system.app, "Podcast39815_playlist.json");
        final Podcast39815 screen = (Podcast39815) system.openFromLauncher(2);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        system.waitFor(() -> list.getChildCount() == 1);

        // Group 6, track info, is handled but never put in the context menu.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
        system.waitFor(() -> screen.showingTrackInfo);

        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Lost Episode", ScreenHarness.text(info.findViewById(R.id.title_text)));
        assertEquals("Not among the assets.", ScreenHarness.text(info.findViewById(R.id.description_text)));
    }
}
