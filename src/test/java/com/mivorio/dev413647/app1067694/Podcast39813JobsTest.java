/*
 * Drives the Podcast39813 screen through jobs its context menu never offers (track info, setting a
 * ringtone, downloading, cancelling and deleting) by handing hand-built menu items straight to
 * onContextItemSelected. It also covers the episode screen's menu and the saved playback position.
 * Each test starts the shared ScreenHarness and opens the screen from the launcher, either with
 * the feed or with a one-track playlist file saved beforehand. It then polls the harness until the
 * audio service, the download cache or a dialog reaches the awaited state. Slow downloads come
 * from a local HTTP server that holds back half the bytes until tearDown counts down the release
 * latch.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of Podcast39813 that run behind flags or context groups the menus never add (track
 * info, ringtones, downloads), reached through the screens' own handlers, and the saved playback
 * position.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39813JobsTest {

    // Context groups of Podcast39813
    private static final int SET_RINGTONE = 1;
    /**
     * Group ids that the screen's onContextItemSelected switches on; select() puts one on a
     * RoboMenuItem whose item id carries the row.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;

    /**
     * Starts the app and opens screens, and exposes the app context, audio service and download
     * cache that the assertions poll through waitFor.
     */
    private final ScreenHarness system = new ScreenHarness();
    /**
     * Stays at one while slowEpisode's handler waits after sending its first half; tearDown counts
     * it down so that handler can go on.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set only by slowEpisode, so it is null in tests that use the shared host, hence the check in
     * tearDown.
     */
    private HttpServer slowServer;
    /**
     * File-downloader progress broadcasts, filled only after slowEpisode registers the recorder;
     * awaitTransfer waits for the first one.
     */
    private final List<Intent> progress = new ArrayList<>();
    private Podcast39813 screen;
    private RecyclerView list;
    /**
     * URL of the feed's row 2, the episode played as Morning Notes 1: Sunrise; the cache is keyed
     * by this string in getItem, indexOf, getFilePath and setProgress.
     */
    private String sunrise;

    @Before
    public void setUp() throws Exception {
        system.start();
        sunrise = PodcastHost.address() + "/audio/morning_notes_1.mp3";
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a handler still blocked in release.await
        // returns at once instead of waiting out its ten seconds.
        release.countDown();
        if (slowServer != null) {
            slowServer.stop(0);
        }
        system.stop();
        // The playlist manager holds the playlist statically, so it is reset here so that it does
        // not carry into the next test.
        Podcast39813_PlaylistManager.setPlaylist(null);
    }

    ////--------------------------------------------------------------------------------------
    //// Track info (context group 6)

    @Test
    public void trackInfoShowsTheListenersOfALiveStream() throws Exception {
        // The saved playlist holds one live-stream track titled Science Radio on the shared host,
        // so row 0 is that stream.
        openWithSavedTrack("LIVE_STREAM", PodcastHost.address() + "/live.wav");
        select(TRACK_INFO, 0);

        final Dialog info = awaitTrackInfo();
        // The title text joins the row title and the stream's current line with two platform line
        // separators; twoLines() builds the same gap so the check holds on any platform.
        assertEquals("Science Radio" + twoLines() + "Music Live - Evening Session", ScreenHarness.text(info.findViewById(R.id.title_text)));
        // The listener line is compared against the screen's own resource string formatted with 3
        // and 9, the counts the test host serves.
        assertTrue(ScreenHarness.text(info.findViewById(R.id.shoutcast_text)).contains(screen.getString(R.string.metadata_current_listeners, 3, 9)));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The media host's part: the tags its retriever reads from the asset, known by its place in the package
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // The transform above keys a descriptor by its start offset, so tags registered on this
        // descriptor match the one the screen later opens for the same asset at the same offset.
        final AssetFileDescriptor file = system.app.getAssets().openFd("Podcast39813/welcome.wav");
        final DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Morning Notes");
        // Closed once the DataSource is built, because only the offset-based key is needed
        // afterwards.
        file.close();
        openFeed();
        select(TRACK_INFO, 0);

        final Dialog info = awaitTrackInfo();
        // The first part is the row's own title; the second is built from the artist and title
        // tags as "artist - title", here "Morning Notes - Welcome".
        assertEquals("Welcome to Morning Notes" + twoLines() + "Morning Notes - Welcome", ScreenHarness.text(info.findViewById(R.id.title_text)));
        assertEquals("A word before the episodes.", ScreenHarness.text(info.findViewById(R.id.description_text)));
        // A file has no Shoutcast status
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamsHostThatDoesNotAnswerClosesTheProgressDialog() throws Exception {
        // A port that is taken and then freed, so nothing listens there and the connect is refused
        // at once instead of hanging.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        openWithSavedTrack("LIVE_STREAM", "http://localhost:" + closed.getLocalPort() + "/live.wav");
        select(TRACK_INFO, 0);
        // The progress dialog, id 3, is already showing as soon as the entry is picked, before the
        // fetch ends.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());

        final Dialog info = awaitTrackInfo();
        // After the refused fetch, the progress dialog is removed, not just hidden, and the info
        // still opens with the row title alone and no listener line.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Science Radio", ScreenHarness.text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    ////--------------------------------------------------------------------------------------
    //// Ringtone (context group 1, behind ringtoneEnabled)

    @Test
    public void aTrackSetAsRingtoneAfterBothPermissionsIsTheDefault() throws Exception {
        // Write-settings is first refused for the app's uid and package, so the screen must send
        // the user to the system page before it can set a ringtone.
        final AppOpsManager appOps = (AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openFeed();
        // The entry stays behind the screen's flag, which the test turns on to reach its handler
        ReflectionHelpers.setField(screen, "ringtoneEnabled", true);
        select(SET_RINGTONE, 0);

        // The app asks for the system's write-settings screen; there the user allows it
        clickOk(screen.getString(R.string.write_settings_permission_request));
        // The intent the screen started when OK was pressed is handed back with RESULT_OK only
        // after the mode is switched to allowed, as if the user returned from the settings page.
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission, which the user grants
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage request comes only after write-settings is allowed; its own request code is
        // echoed back with a grant so the screen goes on to set the ringtone.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        // The default ringtone URI stays null until the screen's job finishes, so the test polls
        // for it before querying.
        system.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_RINGTONE) != null);
        // The default URI points at a media row whose title column must hold row 0's title, the
        // welcome asset.
        try (Cursor ringtone = system.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_RINGTONE), null, null, null, null)) {
            ringtone.moveToFirst();
            assertEquals("Welcome to Morning Notes", ringtone.getString(ringtone.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    ////--------------------------------------------------------------------------------------
    //// Downloads (context groups 11, 12, 13 and 19; the episode screen's menu)

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        openFeed();
        // Row 2 is Sunrise: its file is written to the cache's path for the URL, and playback then
        // runs from that local file rather than from a stream.
        select(DOWNLOAD_AND_PLAY, 2);

        system.waitFor(() -> system.audio.isPlayingLocal());
        assertEquals("Morning Notes 1: Sunrise", system.audio.getCurrentItem().title);
        assertTrue(new File(system.cache.getFilePath(sunrise)).exists());
    }

    @Test
    public void downloadThenDeleteTheFile() throws Exception {
        openFeed();
        select(DOWNLOAD, 2);
        final File file = new File(system.cache.getFilePath(sunrise));
        // Both the cache status and the file are awaited, because the next step deletes that file.
        system.waitFor(() -> system.cache.getItem(sunrise) == CacheItem.CacheItemStatus.DOWNLOADED && file.exists());

        select(DELETE, 2);
        // The toast is checked only after the file is gone, since the delete finishes after select
        // returns.
        system.waitFor(() -> !file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // The slow server and the progress recorder must be up before the screen opens the saved
        // playlist that points at them.
        final String url = slowEpisode();
        openWithSavedTrack("REMOTE", url);
        select(DOWNLOAD, 0);
        // Without this wait, the cancel could land before the downloader starts and find no
        // transfer to stop.
        awaitTransfer();

        select(CANCEL_DOWNLOAD, 0);
        system.waitFor(() -> system.cache.getItem(url) == CacheItem.CacheItemStatus.CANCELLED);
    }

    @Test
    public void theEpisodeMenuDownloadsAndDeletes() throws Exception {
        openFeed();
        final Podcast39813_Episode episode = openEpisode(2);
        shadowOf(episode).clickMenuItem(R.id.download);
        // When the download finishes, the episode screen's status text shows the DOWNLOADED
        // status's display string.
        system.waitFor(() -> CacheItem.CacheItemStatus.DOWNLOADED.toDisplayString(episode).equals(ScreenHarness.text(episode, R.id.status_text)));

        shadowOf(episode).clickMenuItem(R.id.delete);
        system.waitFor(() -> episode.getString(R.string.status_deleted).equals(ScreenHarness.text(episode, R.id.status_text)));
        assertFalse(new File(system.cache.getFilePath(sunrise)).exists());
    }

    @Test
    public void aDownloadThatEndsWhileAnotherTrackPlaysKeepsItsSavedPosition() throws Exception {
        openFeed();
        // Sunrise gets a saved position of 7000 ms before anything plays.
        system.cache.setProgress(sunrise, 7000);
        // Row 0 is streamed and played, so another track is playing while Sunrise downloads.
        system.pickContextEntry(screen, list.getChildAt(0), R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        system.waitFor(() -> system.audio.isPlaying());
        final Podcast39813_Episode episode = openEpisode(2);
        shadowOf(episode).clickMenuItem(R.id.download);

        system.waitFor(() -> system.cache.getItem(sunrise) == CacheItem.CacheItemStatus.DOWNLOADED);
        // The saved 7000 is unchanged after the download ends while row 0 plays.
        assertEquals(7000, system.cache.indexOf(sunrise));
    }

    @Test
    public void theEpisodeMenuCancelsADownload() throws Exception {
        final String url = slowEpisode();
        openWithSavedTrack("REMOTE", url);
        final Podcast39813_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);
        awaitTransfer();

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        system.waitFor(() -> CacheItem.CacheItemStatus.CANCELLED.toDisplayString(episode).equals(ScreenHarness.text(episode, R.id.status_text)));
    }

    @Test
    public void inDownloadModeTheEpisodesPlayButtonDownloadsThenPlays() throws Exception {
        // Written with commit before the screen opens, so the episode's play button already runs
        // in download mode.
        PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        openFeed();
        final Podcast39813_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();

        system.waitFor(() -> system.audio.isPlayingLocal());
        assertEquals("Morning Notes 1: Sunrise", system.audio.getCurrentItem().title);
        assertTrue(system.cache.hasEntry(sunrise));
    }

    ////--------------------------------------------------------------------------------------
    //// The saved playback position

    @Test
    public void playingResumesFromTheSavedPositionAndRewindResetsIt() throws Exception {
        openFeed();
        // Row 2, Sunrise, is streamed from the start.
        system.pickContextEntry(screen, list.getChildAt(2), R.string.audio_context_menu_stream);
        system.waitFor(() -> system.audio.isPlaying());
        system.audio.seekTo(30000);
        // The position is checked as at least 30000 ms, since playback may move past the seek
        // before the poll sees it.
        system.waitFor(() -> system.audio.getCurrentPosition() >= 30000);
        screen.findViewById(R.id.stop).performClick();
        system.waitFor(() -> system.audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        // Stopping saves the current position, so the saved value is at least the 30000 ms seeked
        // to.
        assertTrue(system.cache.indexOf(sunrise) >= 30000);

        // Streaming the same row again resumes from the saved position instead of from 0.
        system.pickContextEntry(screen, list.getChildAt(2), R.string.audio_context_menu_stream);
        system.waitFor(() -> system.audio.isPlaying() && system.audio.getCurrentPosition() >= 30000);

        screen.findViewById(R.id.pause).performClick();
        system.waitFor(() -> system.audio.isPaused());
        // Rewind is picked while paused, and it sets both the player position and the saved
        // position to 0.
        system.pickContextEntry(screen, list.getChildAt(2), R.string.audio_context_menu_rewind);
        system.waitFor(() -> system.audio.getCurrentPosition() == 0);
        assertEquals(0, system.cache.indexOf(sunrise));
    }

    @Test
    public void theEpisodeScreenShowsTheSavedPositionOfATrackOfKnownLengthAndPlayResumesThere() throws Exception {
        openFeed();
        // Sunrise lasts 1:05, which sets the bar's max
        system.cache.setProgress(sunrise, 7000);
        final Podcast39813_Episode episode = openEpisode(2);
        // 7000 ms shows as 0:07 in minutes and seconds, while the seek bar holds the raw
        // millisecond value.
        system.waitFor(() -> "0:07".equals(ScreenHarness.text(episode, R.id.time_current)));
        assertEquals(7000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

        episode.findViewById(R.id.play).performClick();
        // Play on the episode screen starts at the saved 7000 ms, not at 0.
        system.waitFor(() -> system.audio.isPlaying() && system.audio.getCurrentPosition() >= 7000);
    }

    ////--------------------------------------------------------------------------------------
    //// Error paths

    @Test
    public void theDownloadersErrorMessageIsShownOnTheEpisodeScreen() throws Exception {
        // The host has no such file and answers 404
        final String missing = PodcastHost.address() + "/audio/missing.mp3";
        openWithSavedTrack("REMOTE", missing);
        final Podcast39813_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);

        // The status text wraps the URL in the error message format, while the toast carries the
        // bare URL.
        system.waitFor(() -> episode.getString(R.string.error_message, missing).equals(ScreenHarness.text(episode, R.id.status_text)));
        assertEquals(missing, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatCannotBeDeletedShowsTheErrorOnTheEpisodeScreen() throws Exception {
        openFeed();
        final Podcast39813_Episode episode = openEpisode(2);
        shadowOf(episode).clickMenuItem(R.id.download);
        final File file = new File(system.cache.getFilePath(sunrise));
        system.waitFor(() -> system.cache.getItem(sunrise) == CacheItem.CacheItemStatus.DOWNLOADED);
        // A folder that is not empty in the file's place
        assertTrue(file.delete() && file.mkdir() && new File(file, "keep").createNewFile());

        shadowOf(episode).clickMenuItem(R.id.delete);
        // The expected status is the error format wrapping the could-not-delete text with the
        // file's path.
        final String error = episode.getString(R.string.error_message, episode.getString(R.string.unable_to_delete_file, file.getPath()));
        system.waitFor(() -> error.equals(ScreenHarness.text(episode, R.id.status_text)));
    }

    ////--------------------------------------------------------------------------------------

    /** Opens Podcast39813 from the launcher with the feed's three rows. */
    private void openFeed() throws Exception {
        open(3);
    }

    /**
     * Saves the screen's playlist file with one track, as the playlist manager saves it, then opens
     * the screen, which loads that file.
     */
    private void openWithSavedTrack(String type, String uri) throws Exception {
        // Each array passed to addTracks holds one value for the single track (URI, title, an
        // empty description, type name), and detailActivityClassName makes a row click open
        // Podcast39813_Episode.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast39813/podcast_playlist_0", "Morning Notes");
        builder.detailActivityClassName = Podcast39813_Episode.class.getName();
        final Playlist playlist = builder.addTracks(new String[] { uri }, new String[] { "Science Radio" }, new String[] { "" }, new String[] { type }).build();
        new Playlist.PlaylistLoader(playlist).save(system.app, "Podcast39813_playlist.json");
        open(1);
    }

    private void open(int rows) throws Exception {
        // Launcher entry 0 opens Podcast39813; the cast fails if another screen opens.
        screen = (Podcast39813) system.openFromLauncher(0);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows fill in after the screen opens, so the count is polled; the count also shows which
        // playlist was loaded (three for the feed, one for a saved track).
        system.waitFor(() -> list.getChildCount() == rows);
    }

    /** Picks a context entry of a group that the menu does not offer, as the menu would hand it on. */
    private void select(int group, int row) {
        // The item id carries the row the entry applies to; assertTrue fails the test if the
        // handler does not claim the group.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private Podcast39813_Episode openEpisode(int row) throws Exception {
        list.getChildAt(row).performClick();
        // The row click starts the episode activity through an intent, which the harness then
        // creates and returns.
        return (Podcast39813_Episode) system.open(shadowOf(screen).getNextStartedActivity());
    }

    private Dialog awaitTrackInfo() throws Exception {
        // Dialog id 2 is the track-info dialog, which appears only once the fetch ends, hence the
        // poll.
        system.waitFor(() -> shadowOf(screen).getDialogById(2) != null);
        return shadowOf(screen).getDialogById(2);
    }

    private static String twoLines() {
        return System.getProperty("line.separator") + System.getProperty("line.separator");
    }

    private static void clickOk(String message) {
        // The confirmation is a support-library AlertDialog: its message is checked before OK is
        // pressed, and the main looper is idled so that whatever the click posts runs before the
        // test goes on.
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ScreenHarness.text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the downloader is moving bytes, so that a cancel meets the download in hand. */
    private void awaitTransfer() throws Exception {
        // Works only after slowEpisode has registered the recorder; otherwise progress stays empty
        // and the wait fails.
        system.waitFor(() -> !progress.isEmpty());
    }

    /**
     * An episode whose transfer stays open: the host's files come at once, so this one is served
     * by a server of its own, half its bytes and the rest only once the test ends.
     */
    private String slowEpisode() throws Exception {
        // Registered before the server starts, so the first progress broadcast cannot be missed.
        ScreenHarness.record(progress, ScreenHarness.PKG + "FileDownloader.broadcast.", "PROGRESS");
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length announced is 6 << 20 = 6,291,456 bytes, but only 3 << 20 = 3,145,728 are
            // sent before the wait, so the client sees an unfinished transfer.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // Blocks until tearDown counts down release, for at most 10 seconds; if the client
                // has cancelled, the second write fails and the catch drops it.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // the client has gone
            }
        });
        slowServer.start();
        return "http://localhost:" + slowServer.getAddress().getPort() + "/slow.mp3";
    }
}
