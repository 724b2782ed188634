package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Podcast39817 does that Podcast39813 does not: the track info of a file shows its artist,
 * album and year tags; an asset that cannot be opened still shows its title and description; and
 * with no track to look up, a toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39817Test {

    private final ScreenHarness system = new ScreenHarness();
    private Podcast39817 screen;
    private RecyclerView list;

    @Before
    public void openBookTalkFromTheLauncher() throws Exception {
        system.start();
        // The media host's part: it reads an asset at its offset in the package, whichever
        // descriptor the screen opened it with
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        screen = (Podcast39817) system.openFromLauncher(4);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        system.waitFor(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        system.stop();
        DataSource.reset();
        Podcast39817_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsArtistAlbumAndYear() throws Exception {
        final AssetFileDescriptor chapter = system.app.getAssets().openFd("Podcast39817/chapter_1.wav");
        final DataSource file = DataSource.toDataSource(chapter.getFileDescriptor(), chapter.getStartOffset(), chapter.getLength());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Reader");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Long Book");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        final Dialog info = showTrackInfo(0);
        assertEquals("Book Talk: Chapter One", text(info, R.id.title_text));
        assertEquals("Ann Reader", text(info, R.id.artist_text));
        assertEquals("The Long Book", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("The opening pages.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionAndNoTrackGivesAToast() throws Exception {
        ((PodcastListAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
        final Dialog info = showTrackInfo(1);
        assertEquals("Book Talk: Chapter Two", text(info, R.id.title_text));
        assertEquals("Where the story turns.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The progress dialog with no track pending, as after a fetch the screen has forgotten
        screen.showDialog(3);
        system.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the track-info group (6), which the code handles but never adds to the row menu, and
     * waits for the info dialog.
     */
    private Dialog showTrackInfo(int row) throws Exception {
        final RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        system.waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ScreenHarness.text(dialog.findViewById(id));
    }
}
