package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * What Podcast39820 does that Podcast39813 does not: a track-info fetch that reads nothing removes
 * the progress dialog (3) with a toast instead of opening the info dialog (2).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39820Test {

    private final ScreenHarness system = new ScreenHarness();

    @After
    public void tearDown() {
        system.stop();
        Podcast39820_PlaylistManager.setLastPlaylist(null);
    }

    @Test
    public void trackInfoThatCannotBeReadClosesTheProgressWithAToast() throws Exception {
        system.start();
        final Activity screen = system.openFromLauncher(7);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        system.waitFor(() -> list.getChildCount() == 2);
        // The media host's part: the episode's host is not found
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PodcastHost.address() + "/audio/travel_1.wav",
                new HashMap<String, String>()), new IllegalArgumentException("host not found"));

        // The info entry (group 6) is never added to a row's menu; its handler takes it as is
        final RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        system.waitFor(() -> screen.getString(R.string.metadata_host_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
