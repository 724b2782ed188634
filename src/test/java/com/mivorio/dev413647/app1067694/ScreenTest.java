/*
 * Robolectric tests that drive the Podcast39813 screen through a ScreenHarness and check what its
 * menu, rows and repeat indicator do. Before each test the harness starts, opens the first
 * launcher entry and waits until the list shows three rows. The tests then click menu items and
 * check what follows: audio-service state, started intents, dialogs and toasts. Tests that need a
 * current track stream a row first through streamRow. After each test the harness stops and the
 * static playlist is cleared, so no test sees another's track.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What Podcast39813 does beyond the jobs that all screens share (PodcastScreensTest): its feed
 * expands into the list, refresh, repeat, go to current track, preferences, About and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Shared by setup, the tests and teardown: start must run before openFromLauncher, and stop
     * runs in tearDown.
     */
    private final ScreenHarness system = new ScreenHarness();
    private Podcast39813 screen;
    private RecyclerView list;

    @Before
    public void openMorningNotesFromTheLauncher() throws Exception {
        system.start();
        // Index 0 picks the first launcher entry, and the cast only holds while that entry opens
        // Podcast39813.
        screen = (Podcast39813) system.openFromLauncher(0);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed fills the list asynchronously, so this blocks until all three rows are
        // attached; tests address rows 0 to 2 directly.
        system.waitFor(() -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        system.stop();
        // The playlist lives in static state that outlasts the activity, so without this reset a
        // track streamed in one test would carry into the next.
        Podcast39813_PlaylistManager.setPlaylist(null);
    }

    @Test
    public void theListShowsTheEpisodesOfTheFeed() {
        // Titles come back in on-screen order, top row first, as rowTitles walks the children.
        assertEquals(Arrays.asList("Welcome to Morning Notes", "Morning Notes 2: Coffee", "Morning Notes 1: Sunrise"), rowTitles());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerShowing() throws Exception {
        // The item is looked up once so its expanded state can be checked again after the click.
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // An expanded action view is the spinner shown while the refresh runs; the wait below ends
        // when it collapses.
        assertTrue(refresh.isActionViewExpanded());

        system.waitFor(() -> !refresh.isActionViewExpanded());
        // Still three rows, so a refresh replaces the rows instead of adding a second copy.
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void repeatModeFromTheMenuAndTheIndicator() throws Exception {
        // Repeat mode is read from the audio service's playlist, so a track is streamed first to
        // give it one.
        streamRow(2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, system.audio.getPlaylist().repeatMode);

        screen.findViewById(R.id.indicator_repeat).performClick();
        // A tap on the indicator takes ALL_TRACKS back to OFF and says so in a toast.
        assertEquals(Playlist.RepeatMode.OFF, system.audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeScreenWithItsTitleAndDescription() throws Exception {
        streamRow(2);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39813_Episode.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records the started intent, so the harness opens the episode screen
        // from it.
        final Podcast39813_Episode episode = (Podcast39813_Episode) system.open(intent);
        // Row 2 is "Morning Notes 1: Sunrise", so its title fills in once the screen has loaded;
        // x_of_y with 3 and 3 reads as track 3 of 3.
        system.waitFor(() -> "Morning Notes 1: Sunrise".equals(ScreenHarness.text(episode, R.id.title_text)));
        assertEquals("Why the early hours matter.", ScreenHarness.text(episode, R.id.description_text));
        assertEquals(episode.getString(R.string.x_of_y, 3, 3), ScreenHarness.text(episode, R.id.track_text));
    }

    @Test
    public void preferencesAboutAndUpFromTheMenu() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about) != null);
        shadowOf(screen).clickMenuItem(R.id.about);
        final Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_text), ScreenHarness.text(about.findViewById(android.R.id.message)));

        // Up only appears when DISPLAY_HOME_AS_UP is set in the action bar's option bits.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the screen handled the Up item.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Reads only the attached child views, so it covers the rows laid out, not every adapter
     * entry.
     */
    private List<String> rowTitles() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(ScreenHarness.text(list.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /**
     * Picks the stream entry of the row's context menu, then blocks until the audio service
     * reports Playing.
     */
    private void streamRow(int row) throws Exception {
        system.pickContextEntry(screen, list.getChildAt(row), R.string.audio_context_menu_stream);
        system.waitFor(() -> system.audio.getPlaybackState() == AudioService.PlaybackState.Playing);
    }
}
