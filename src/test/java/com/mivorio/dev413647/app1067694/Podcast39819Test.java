/*
 * Checks that the music screen, launcher entry 5 plus one, fills its track-info dialog from the
 * tags that the media retriever reads for a remote file. The tag title replaces the row's title,
 * artist, album and year appear, the description comes from the row, and the stream-status line
 * stays hidden. The fake tags are registered before the screen opens. The track-info group then
 * goes straight to onContextItemSelected for row 1.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * What Podcast39819 does that Podcast39813 does not: the track info of a file shows the file's
 * own tags, artist, album and year, under the tag title.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39819Test {

    private final ScreenHarness system = new ScreenHarness();

    @After
    public void tearDown() {
        system.stop();
        Podcast39819_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsUnderTheTagTitle() throws Exception {
        system.start();
        // The media host's part: the tags its retriever would read from the remote file
        final DataSource file = DataSource.toDataSource(PodcastHost.address() + "/audio/music_live_extra.wav", new HashMap<String, String>());
        // The tags are keyed by the exact URL and an empty header map, so they are returned only
        // if the screen asks the retriever for that same source.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Encore, Take Two");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Evening Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The screen opens after the tags are in place, so its first lookup already finds them.
        final Podcast39819 screen = (Podcast39819) system.openFromLauncher(6);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        system.waitFor(() -> list.getChildCount() == 2);

        // The track-info group, which the code handles but never adds to the row menu
        final RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(Podcast39819.GRP_TRACK_INFO_CONTEXT_MENU);
        screen.onContextItemSelected(trackInfo);
        // The title view exists only once the info layout is showing, so this wait skips past any
        // earlier progress dialog.
        system.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        final Dialog info = ShadowDialog.getLatestDialog();
        // The expected title is the registered tag, so this check fails if the row's own title
        // were shown instead.
        assertEquals("Encore, Take Two", text(info, R.id.title_text));
        assertEquals("The Evening Band", text(info, R.id.artist_text));
        assertEquals("Live Nights", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // The description has no tag, so it still comes from the row.
        assertEquals("Last week's encore.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ScreenHarness.text(dialog.findViewById(id));
    }
}
