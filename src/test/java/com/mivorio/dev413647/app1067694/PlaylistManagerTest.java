/*
 * Runs the playlist manager's intent handler one intent at a time and checks the broadcasts it
 * sends and the playlist it leaves in its static slot. handle builds the IntentService, calls
 * onHandleIntent on the test thread, then drains the main looper so the broadcasts land in the
 * recorded list in order. The slot is cleared before each test; tests set a playlist there before
 * SAVE and EXPAND. Files are written to the app's file directory under the name each intent
 * carries.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives Podcast39813_PlaylistManager with the intents Podcast39813 sends, against the podcast
 * host stand-in, and listens to its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action." and a name, broadcasts this prefix plus "broadcast."
     * and a name.
     */
    private static final String PREFIX = Podcast39813_PlaylistManager.getActionPrefix();
    private static final String FILE = "Podcast39813_playlist.json";
    private static final String PATH = "Podcast39813/podcast_playlist_0";

    /**
     * Used only by the broken-feed test; the rule deletes it after each test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private PodcastHost host;

    @Before
    public void listen() {
        // Clears the static playlist so one test's playlist cannot leak into the next.
        Podcast39813_PlaylistManager.setPlaylist(null);
        ScreenHarness.record(broadcasts, PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void stopHost() {
        // Only some tests start a host, so it may be null here.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void expandFetchesTheFeedIntoEpisodesAndSavesThem() throws IOException {
        host = PodcastHost.start();
        handle(expandIntent());

        // EXPAND with the save flag gives two broadcasts in this order.
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PATH, broadcasts.get(0).getStringExtra(Podcast39813_PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist playlist = Podcast39813_PlaylistManager.getPlaylist();
        // Of the three items, the first is an asset and the third is the feed episode.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        final AudioItem episode = playlist.getItem(2);
        assertTrue(episode.isRemote());
        assertEquals("Morning Notes 1: Sunrise", episode.title);
        assertEquals("Why the early hours matter.", episode.description);
        // The episode URI is built on the host's address, so it points back at the local host.
        assertEquals(PodcastHost.address() + "/audio/morning_notes_1.mp3", episode.uri);
        assertEquals("Mon, 01 Jan 2024 07:00:00 GMT", episode.date);
        assertEquals(65, episode.duration);
        // The status written for this podcast reads SAVED after the expand and save.
        assertEquals(PlaylistStatus.SAVED, Podcast39813_PlaylistManager.readStatus((ContextWrapper) context));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws IOException {
        host = PodcastHost.start();
        final Playlist saved = tracksOf13().build();
        // Index 1 is set so the load can be checked to restore the current position.
        saved.setCurrentIndex(1);
        Podcast39813_PlaylistManager.setPlaylist(saved);
        handle(intent("SAVE"));
        Podcast39813_PlaylistManager.setPlaylist(null);
        // A max age of 86400000 ms is 24 hours, so the file just written is fresh enough to load.
        handle(loadIntent(86400000L));

        assertEquals(list("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        final Playlist loaded = Podcast39813_PlaylistManager.getPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            final AudioItem a = saved.getItem(i);
            final AudioItem b = loaded.getItem(i);
            assertTrue(a.isSameAs(b));
            // Comparing lists shows all five values at once when any differs.
            assertEquals(list(a.description, a.date, a.album, a.artist, a.duration), list(b.description, b.date, b.album, b.artist, b.duration));
        }
    }

    @Test
    public void aSavedFileOlderThanMaxAgeIsNotLoaded() throws IOException {
        Podcast39813_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(PATH, "Morning Notes").build());
        handle(intent("SAVE"));
        // The file's time is set 2 × 3600000 = 7,200,000 ms (two hours) back, past the one-hour
        // max age below; the assertion checks the time really changed.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 3600000L));
        handle(loadIntent(3600000L));

        // Index 1 because broadcast 0 is the PLAYLIST_SAVED from the save.
        final Intent notLoaded = broadcasts.get(1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(Podcast39813_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aBrokenFeedGivesTheErrorBroadcast() throws IOException {
        final File feeds = temp.newFolder("feeds");
        // The feed stops mid-element, so it cannot be parsed.
        Files.write(new File(feeds, "morning_notes.xml").toPath(), "<rss><channel><item><title>Cut".getBytes(StandardCharsets.UTF_8));
        // The host serves from the temporary root, so feeds/morning_notes.xml replaces the usual
        // feed.
        host = PodcastHost.start(temp.getRoot());
        handle(expandIntent());

        assertEquals(list("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(Podcast39813_PlaylistManager.EXTRA_STATUS));
        // After the error the playlist stays empty.
        assertEquals(0, Podcast39813_PlaylistManager.getPlaylist().size());
    }

    // Podcast39813.reloadPlaylist: an empty playlist goes to the manager with an EXPAND intent
    private Intent expandIntent() {
        Podcast39813_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(PATH, "Morning Notes").build());
        final Intent intent = intent("EXPAND");
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast39813_track_files);
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast39813_track_titles);
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast39813_track_descriptions);
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast39813_track_types);
        // With this flag the expand is followed by a save and a PLAYLIST_SAVED broadcast.
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        final Intent intent = intent("LOAD");
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    private Intent intent(String action) {
        final Intent intent = new Intent(PREFIX + "action." + action, null, context, Podcast39813_PlaylistManager.class);
        // Every intent names the same file, so SAVE and a later LOAD meet on it.
        intent.putExtra(Podcast39813_PlaylistManager.EXTRA_FILENAME, FILE);
        return intent;
    }

    private Playlist.PlaylistBuilder tracksOf13() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = PATH;
        return builder.addTracks(context, R.array.Podcast39813_track_files, R.array.Podcast39813_track_titles,
                R.array.Podcast39813_track_descriptions, R.array.Podcast39813_track_types);
    }

    // The IntentService's worker step, then the main looper that delivers the local broadcasts
    private void handle(Intent intent) {
        // The work runs to its end before the looper drains, so every broadcast it sent is
        // recorded by the time handle returns.
        Robolectric.buildIntentService(Podcast39813_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the prefix: the action ending in "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    /**
     * Builds a list of mixed values that compares element by element with equals.
     */
    private static List<Object> list(Object... values) {
        final List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }
}
