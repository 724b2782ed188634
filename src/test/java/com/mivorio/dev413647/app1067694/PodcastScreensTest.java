/*
 * Runs the same jobs against each of the eight podcast screens, one test class instance per row of
 * the parameter table. Each row gives the launcher entry, the screen's class name, the title of
 * its first row and a Runnable that clears that screen's playlist manager. Setup opens the screen
 * from the launcher and waits until the first row shows its title. Playback and info tests then
 * drive the shared audio service through the harness. The harness's waitFor runs the main looper
 * and delivers started intents, and every step that depends on a service waits through it.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * The jobs that every podcast screen shares, run from the launcher for each podcast: the list
 * shows the episodes, a tap opens the episode screen, a row plays, pauses and stops, share
 * sends the playing track, the repeat indicator steps through its modes, and an episode screen
 * follows the service's track changes of its own playlist only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * "{1}" names each run after the screen class, so a failure shows which podcast broke.
     */
    @Parameters(name = "{1}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {
                // launcher index, screen, first row's title, how its playlist manager forgets the playlist
                { 0, "Podcast39813", "Welcome to Morning Notes", (Runnable) () -> Podcast39813_PlaylistManager.setPlaylist(null) },
                { 1, "Podcast39814", "Tech Weekly 1: Batteries", (Runnable) () -> Podcast39814_PlaylistManager.setCurrentPlaylist(null) },
                { 2, "Podcast39815", "History Hour 2: The Printing Press", (Runnable) () -> Podcast39815_PlaylistManager.setCurrentPlaylist(null) },
                { 3, "Podcast39816", "Science Radio Live", (Runnable) () -> Podcast39816_PlaylistManager.setCurrentPlaylist(null) },
                { 4, "Podcast39817", "Book Talk: Chapter One", (Runnable) () -> Podcast39817_PlaylistManager.setCurrentPlaylist(null) },
                { 5, "Podcast39818", "Garden Tip 1: Watering", (Runnable) () -> Podcast39818_PlaylistManager.setCurrentPlaylist(null) },
                { 6, "Podcast39819", "Music Live", (Runnable) () -> Podcast39819_PlaylistManager.setCurrentPlaylist(null) },
                { 7, "Podcast39820", "Travel Stories 1: Night Train", (Runnable) () -> Podcast39820_PlaylistManager.setLastPlaylist(null) },
        });
    }

    private final int index;
    private final String screenName;
    private final String firstTitle;
    /**
     * The managers keep their playlists themselves and do not share one setter: most use
     * setCurrentPlaylist, while the first screen uses setPlaylist and the last uses
     * setLastPlaylist, so each row brings its own Runnable.
     */
    private final Runnable forgetPlaylist;
    private final ScreenHarness system = new ScreenHarness();
    private Activity screen;
    private RecyclerView list;

    public PodcastScreensTest(int index, String screenName, String firstTitle, Runnable forgetPlaylist) {
        this.index = index;
        this.screenName = screenName;
        this.firstTitle = firstTitle;
        this.forgetPlaylist = forgetPlaylist;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        system.start();
        screen = system.openFromLauncher(index);
        // Checking the class ties each launcher index to the expected screen, so a reordered table
        // or launcher fails here rather than in a later check.
        assertEquals(ScreenHarness.PKG + screenName, screen.getClass().getName());
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Matching the first row's title proves that the adapter has loaded this screen's
        // playlist, not just any rows.
        system.waitFor(() -> list.getChildCount() > 0 && firstTitle.equals(ScreenHarness.text(list.getChildAt(0).findViewById(R.id.row_title))));
    }

    @After
    public void tearDown() {
        system.stop();
        // Clearing the playlist after stop keeps the next parameter's screen from finding this
        // one's playlist.
        forgetPlaylist.run();
    }

    @Test
    public void aTapOpensTheEpisodeScreenOfThatTrackWhichPlaysFromItsSavedPosition() throws Exception {
        // The first rows' lengths are not known, so the bar's max comes from the layout
        final AudioItem first = ((PodcastListAdapter) list.getAdapter()).getItem(0);
        // The saved position for the row's URI is held by the cache service, and the episode
        // screen is expected to start its seek bar there.
        system.cache.setProgress(first.uri, 7000);
        list.getChildAt(0).performClick();
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        // The episode screen is expected to be the list screen's class name with "_Episode"
        // appended.
        assertEquals(ScreenHarness.PKG + screenName + "_Episode", intent.getComponent().getClassName());

        final Activity episode = system.open(intent);
        system.waitFor(() -> firstTitle.equals(ScreenHarness.text(episode, R.id.title_text)));
        assertEquals(7000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        episode.findViewById(R.id.play).performClick();
        // The episode screen's Play leaves live streams to the list
        system.waitFor(() -> first.isLiveStream() || first.uri.equals(system.audio.getCurrentItem().uri)
                && system.audio.isPlaying() && system.audio.getCurrentPosition() >= 7000);
    }

    @Test
    public void aRowPlaysThenPausesAndStopsFromTheControls() throws Exception {
        playFirstRow();
        // The service's current item must be the row that was picked, not just any track.
        assertEquals(firstTitle, system.audio.getCurrentItem().title);

        screen.findViewById(R.id.pause).performClick();
        // Each control is waited on, since the state changes only after the service handles the
        // intent.
        system.waitFor(() -> system.audio.getPlaybackState() == AudioService.PlaybackState.Paused);
        screen.findViewById(R.id.stop).performClick();
        system.waitFor(() -> system.audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shareSendsThePlayingTrack() throws Exception {
        playFirstRow();
        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only containment is checked, so other text may wrap the title in the shared message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(firstTitle));
    }

    @Test
    public void trackInfoOfATaggedFileShowsNoStreamStatus() throws Exception {
        // The first row made a remote file, whose title tag the media host reads
        final AudioItem first = ((PodcastListAdapter) list.getAdapter()).getItem(0);
        // Making the row a remote file on the host sends the info lookup to the retriever, where
        // the title tag below is registered.
        first.trackType = AudioItem.TrackType.REMOTE;
        first.uri = PodcastHost.address() + "/audio/tech_weekly_1.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(first.uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Batteries");
        // Track info, context group 6, is handled but never added to a row's menu
        final RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);

        // The shoutcast view belongs to the info layout, so waiting for it skips the progress
        // dialog that comes first.
        system.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theRepeatIndicatorStepsFromOneTrackToAllTracks() throws Exception {
        final View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        // The first click is expected to move to repeating one track and the second to all tracks,
        // and only the toast after the second click is checked.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEpisodeScreenStaysOnItsTrackWhenAnotherPlaylistMovesOn() throws Exception {
        list.getChildAt(0).performClick();
        final Activity episode = system.open(shadowOf(screen).getNextStartedActivity());
        system.waitFor(() -> firstTitle.equals(ScreenHarness.text(episode, R.id.title_text)));

        // A separate two-track playlist is put into the service, unrelated to the screen's own
        // playlist.
        system.audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { "a.mp3", "b.mp3" },
                new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "LOCAL_FILE", "LOCAL_FILE" }).build());
        // Calling onStartCommand directly plays track 1 of that other playlist, as a started PLAY
        // intent with that index would.
        system.audio.onStartCommand(new Intent(ScreenHarness.PKG + "audio.action.PLAY").putExtra(ScreenHarness.PKG + "extra.TRACK_INDEX", 1), 0, 1);
        // Idling the main looper delivers whatever the service posted, so the episode screen has
        // heard the track change before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstTitle, ScreenHarness.text(episode, R.id.title_text));
    }

    private void playFirstRow() throws Exception {
        // Either label is accepted, so a row offering stream or play can be started, and the
        // harness fails with the entries it saw if neither is offered.
        system.pickContextEntry(screen, list.getChildAt(0), R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        system.waitFor(() -> system.audio.getPlaybackState() == AudioService.PlaybackState.Playing);
    }
}
