/*
 * Drives the playback service through its intent actions with Robolectric's media player shadow,
 * which plays registered sources for a set length without real audio. setUp registers three local
 * files of 60 seconds each, records the player's broadcasts, binds a real cache service instance
 * for the player to use, and reaches the service through its binder before giving it a playlist.
 * send delivers an intent with a rising start id and drains the main looper, so each check sees
 * the state after the action and its broadcasts; extras reads one extra from every recorded
 * broadcast of an action in order.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.mivorio.dev413647.app1067694";
    /**
     * None starts with "http", so buildPlaylist marks all three LOCAL_FILE.
     */
    private static final String[] FILES = { "/sdcard/Podcasts/one.mp3", "/sdcard/Podcasts/two.mp3", "/sdcard/Podcasts/three.mp3" };
    /**
     * Duration in milliseconds given to every registered source; the MediaInfo's second argument
     * is a preparation delay of 0.
     */
    private static final int LENGTH = 60000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;
    /**
     * Incremented before each send, so the first command gets start id 1.
     */
    private int startId;

    @Before
    public void setUp() {
        for (String file : FILES) {
            // Only sources registered here have a known length for the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        playlist = buildPlaylist("Podcast39813/podcast_playlist_0", FILES);

        ScreenHarness.record(broadcasts, PKG + ".broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR");

        // The cache service the player binds
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind to the cache component yields this instance's binder, so the player and the tests
        // share the same cache.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));

        // Bound as the screens bind it, then handed the playlist
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(PKG + ".audio.action.START", null, context, AudioService.class);
        // onBind returns a ServiceBinder whose reference holds the service, unwrapped here without
        // a service connection.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).reference.get();
        service.setPlaylist(playlist);
        // Player type 2 matches the PLAYER_TYPE extra play sends and the one checked on the last
        // broadcast.
        service.playerType = 2;
        service.setControlsEnabled(true);
        // Drains work posted while binding and setting the playlist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist buildPlaylist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Episode " + (i + 1);
            types[i] = files[i].startsWith("http") ? "REMOTE" : "LOCAL_FILE";
        }
        return new Playlist.PlaylistBuilder(id, "Morning Notes").addTracks(files, titles, titles, types).build();
    }

    private void send(Intent intent) {
        // withIntent sets the intent that startCommand then hands to onStartCommand with flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void play(int track) {
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(PKG + ".extra.TRACK_INDEX", track);
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 2);
        send(intent);
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((PKG + ".broadcast." + action).equals(intent.getAction())) {
                // String.valueOf makes ints and strings compare as text, and a missing extra shows
                // as "null".
                values.add(String.valueOf(intent.getExtras().get(PKG + ".extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsPausesSkipsAndStopsWithStateBroadcasts() {
        play(0);
        assertTrue(service.isPlaying());
        assertEquals("Episode 1", service.getNowPlayingTitle());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getNextAction());
        assertEquals(1, service.trackIndex);
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getStopAction());

        // Play gives Preparing and Playing, pause Paused, next and prev each Preparing and
        // Playing, stop Stopped: eight states, while track changes run 0, 1, 0.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("0", "1", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(2, last.getIntExtra(PKG + ".extra.PLAYER_TYPE", 0));
        // isSameAs is used because the parcelled item is a different object from the playlist's.
        assertTrue(playlist.getItem(0).isSameAs((AudioItem) last.getParcelableExtra(PKG + ".extra.CURRENT_ITEM")));
        // The final state is also kept on the playlist.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        play(1);
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("30000"), extras("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(Arrays.asList(FILES[1]), extras("POSITION_CHANGED", "FILE"));
        assertTrue(service.getCurrentPosition() >= 30000);
        // The seek position is stored against the file path in the cache.
        assertEquals(30000, cache.indexOf(FILES[1]));
    }

    @Test
    public void downloadStartedToPlayPlaysFromTheCacheAtTheSavedPosition() throws IOException {
        String[] urls = { "http://podcasts.test/one.mp3", "http://podcasts.test/two.mp3" };
        // The local path the cache would use for the second URL; it is registered too so the
        // player can open it.
        String path = cache.getFilePath(urls[1]);
        for (String source : new String[] { urls[0], urls[1], path }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        service.setPlaylist(buildPlaylist("Podcast39813/podcast_playlist_0", urls));
        play(0);
        // Track 0 is REMOTE, so it plays as a stream.
        assertTrue(service.isStreaming());

        // As the episode screen does in download mode: arm the player, keep the position, download
        service.setActive(true);
        // The saved position the player must resume from once the file arrives.
        cache.setProgress(urls[1], 20000);
        new File(path).getParentFile().mkdirs();
        // An empty file is enough for the file to exist at the cached path.
        new File(path).createNewFile();
        cache.setEntryFlag(urls[1], true);
        cache.broadcastDownloaded(urls[1], path);
        shadowOf(Looper.getMainLooper()).idle();

        // On the DOWNLOADED broadcast the player moves to the downloaded track, plays the local
        // file and seeks to at least 20000 ms.
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlayingLocal());
        assertTrue(service.getCurrentPosition() >= 20000);
    }

    @Test
    public void trackEndAppliesTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Idling for LENGTH + 1000 = 61000 ms runs past the end of the 60000 ms track, so
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1000));
        // With ALL_TRACKS the end of track 2 wraps to track 0, so TRACK_CHANGED reads 2 then 0.
        assertEquals(Arrays.asList("2", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());

        // Without repeat, the end of the last track stops the player
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1000));
        assertTrue(service.isStopped());
        // Without repeat the index stays on the last track.
        assertEquals(2, service.trackIndex);
    }

    @Test
    public void unplayableItemsBroadcastAnError() {
        // One file cannot be opened, the other fails while it plays
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("unreadable"));
        // The error fires 1000 ms into playback, inside the 2000 ms idle below.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FILES[1])).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        play(0);
        assertTrue(service.isStopped());
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.isStopped());

        // Each failure reports "Unable to play " followed by the episode's title.
        assertEquals(Arrays.asList("Unable to play Episode 1", "Unable to play Episode 2"), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playRequestForAnotherPlaylistReloadsItThenPlays() {
        // The load intent names another podcast's playlist manager by class name.
        Intent load = new Intent(PKG + ".Podcast39814.PlaylistManager.action.LOAD").setClassName(context, PKG + ".Podcast39814_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(PKG + ".extra.TRACK_INDEX", 1);
        intent.putExtra(PKG + ".extra.PLAYLIST_ID", "Podcast39814/podcast_playlist_0");
        // Wrapped in an immutable PendingIntent so the service can send it.
        intent.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(intent);

        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last started service is this load intent's component, and the player stays stopped
        // while the playlist loads.
        assertEquals(load.getComponent(), started.get(started.size() - 1).getComponent());
        assertTrue(service.isStopped());

        Playlist loaded = buildPlaylist("Podcast39814/podcast_playlist_0", FILES);
        // Handing in the loaded playlist lets the service take it as current, set index 1 from the
        // pending request and start playing.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
