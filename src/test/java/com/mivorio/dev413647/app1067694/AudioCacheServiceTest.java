/*
 * Exercises the audio cache service end to end: a local HTTP host serves episode files, intents
 * start downloads, deletes, saves and loads, and the test waits on the service's broadcasts. The
 * test plays the system's part in starting services: deliverStartedServices creates each service
 * on its first intent, calls onStartCommand with rising start ids, and destroys it once it has
 * stopped itself for the latest id. waitFor alternates that delivery with draining the main looper
 * until a condition holds or ten seconds pass, and await then takes broadcasts off the front of
 * the recorded list up to the one asked for.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action and extra name the service uses; it ends with a dot, so names read
     * as PKG plus a suffix.
     */
    private static final String PKG = "com.mivorio.dev413647.app1067694.";

    private Application app;
    private PodcastHost podcastHost;
    private String host;
    private HttpServer slowServer;
    /**
     * Filled in arrival order by ScreenHarness.record; await removes from the front, received only
     * reads.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Service class name to its controller; an entry is removed when its service is destroyed, so
     * a later intent for that class builds a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Last start id given to each service instance, reset to 0 when the instance is created, so
     * its first intent gets 1.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        podcastHost = PodcastHost.start();
        host = PodcastHost.address();

        // Only these eight suffixes under the AudioCache.broadcast. prefix are recorded; any other
        // broadcast never reaches the list.
        ScreenHarness.record(broadcasts, PKG + "AudioCache.broadcast.", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR");
        cache = startCacheService();
        // The first run has no audio_cache.dat yet: its load ends in ERROR.
        await("ERROR");
    }

    @After
    public void tearDown() {
        podcastHost.stop();
        if (slowServer != null) {
            slowServer.stop(0);
        }
        // Any service still running is destroyed here so the next test's setUp starts a new one.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Clearing what is registered under each cache file name keeps a map held in memory from
        // carrying into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast39813_cache.dat", null);
    }

    @Test
    public void downloadGivesDownloadedAndTheFile() throws Exception {
        String path = download(host + "/audio/morning_notes_1.mp3");

        // The cached file must have the same length as the file the host serves from its stubs
        // folder.
        assertEquals(new File("stubs/host/files/audio/morning_notes_1.mp3").length(), new File(path).length());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(host + "/audio/morning_notes_1.mp3"));
        assertTrue(cache.hasEntry(host + "/audio/morning_notes_1.mp3"));
        // After the download ends the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void repeatedDownloadIsAlreadyInCache() throws Exception {
        String path = download(host + "/audio/morning_notes_1.mp3");
        app.startService(downloadIntent(host + "/audio/morning_notes_1.mp3"));

        Intent result = await("ALREADY_IN_CACHE");
        // The repeat request answers with the same path the first download reported.
        assertEquals(path, result.getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download(host + "/audio/morning_notes_1.mp3");
        app.startService(new Intent(PKG + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra(PKG + "extra.FROM_URI", host + "/audio/morning_notes_1.mp3"));

        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.hasEntry(host + "/audio/morning_notes_1.mp3"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // The host's files come at once, so this transfer is held open by a server of its own:
        // half its bytes, then the rest once the test releases it.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 6 << 20 = 6,291,456 bytes, but only 3 << 20 = 3,145,728 go
            // out before the handler waits, so the client holds a transfer that cannot yet
            // complete.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // Counted down only after the first half is flushed, so the test knows bytes are
                // on the wire.
                requested.countDown();
                // The wait is capped at 10 seconds so the server thread ends even if the test
                // never releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // the client has gone
            }
        });
        slowServer.start();
        String url = "http://localhost:" + slowServer.getAddress().getPort() + "/slow.mp3";
        app.startService(downloadIntent(url));
        // The target path is known before any byte arrives, so the test can watch the file appear
        // and then vanish.
        File file = new File(cache.getFilePath(url));
        // The download is mid-transfer only once the server has sent half, the file exists and the
        // status reads DOWNLOADING.
        waitFor(() -> requested.getCount() == 0 && file.exists() && cache.getItem(url) == CacheItem.CacheItemStatus.DOWNLOADING);

        // Cancelling while the server is blocked; the release comes only after CANCELLED is seen,
        // so the cancel cannot race a completed transfer.
        cache.cancelDownload(url);
        waitFor(() -> cache.getItem(url) == CacheItem.CacheItemStatus.CANCELLED);
        release.countDown();

        // The partial file is removed after the cancel, and no DOWNLOADED broadcast was ever
        // recorded.
        waitFor(() -> !file.exists());
        assertFalse(received("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerGivesError() throws Exception {
        // The host answers this URL with an HTML page, which must end in ERROR with no file left
        // at the cache path.
        String url = host + "/7.html";
        app.startService(downloadIntent(url));

        await("ERROR");
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void savedCacheLoadsAgainWithItsEntries() throws Exception {
        // one.mp3 gets the entry flag, progress 1234 and DOWNLOADED; two.mp3 is only QUEUED, so
        // both a full and a bare entry go through the save.
        cache.setEntryFlag("http://a/one.mp3", true);
        cache.setProgressAndStatus("http://a/one.mp3", 1234, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setStatus("http://a/two.mp3", CacheItem.CacheItemStatus.QUEUED);
        app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await("SAVED");

        // A new run: nothing in memory, so the service loads the file.
        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = startCacheService();
        await("LOADED");

        CacheItem one = cache.getCacheItem("http://a/one.mp3");
        assertTrue(one.entryFlag);
        assertEquals("one.mp3", one.fileName);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, one.status);
        // indexOf gives back the 1234 stored with setProgressAndStatus, so progress survives a
        // save and a load.
        assertEquals(1234, cache.indexOf("http://a/one.mp3"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem("http://a/two.mp3"));
    }

    @Test
    public void loadAndMergeMergesThePodcastFileIntoAudioCache() throws Exception {
        // A second map, saved under the per-podcast file name, holds an entry the running cache
        // does not have.
        AudioCacheMap podcast = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        podcast.setStatus("http://a/old.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        File podcastFile = app.getFileStreamPath("Podcast39813_cache.dat");
        podcast.save(podcastFile);
        cache.setStatus("http://a/new.mp3", CacheItem.CacheItemStatus.QUEUED);

        // The merge reads the podcast file into the running cache, which already holds new.mp3 in
        // memory.
        cache.loadAndMerge("Podcast39813_cache.dat");
        await("LOADED");
        app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await("SAVED");

        // Reading the saved file directly shows that both the merged entry and the in-memory entry
        // were written out.
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus("http://a/old.mp3"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, saved.getStatus("http://a/new.mp3"));
        // The podcast file is deleted after the merge, off the test thread, so the test waits for
        // it.
        waitFor(() -> !podcastFile.exists());
        // A true flag for the merged file name is kept under the notfound_ key in the service's
        // own preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast39813_cache.dat", false));
    }

    /** Starts and connects the cache service as a screen does. */
    private AudioCacheService startCacheService() throws Exception {
        // The START intent only queues; deliverStartedServices then creates the service and hands
        // it the intent.
        app.startService(new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class));
        deliverStartedServices();
        AudioCacheService service = (AudioCacheService)running.get(AudioCacheService.class.getName()).get();
        // Saves and later loads in these tests go to audio_cache.dat, the file named here.
        service.setCurrentFile("audio_cache.dat");
        return service;
    }

    private Intent downloadIntent(String url) {
        return new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(PKG + "extra.FROM_URI", url);
    }

    /** Downloads url and returns the cached file's path. */
    private String download(String url) throws Exception {
        app.startService(downloadIntent(url));
        // TO_PATH on the DOWNLOADED broadcast is where the cached file was written.
        return await("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for an AudioCache broadcast and takes it and those before it off the list. */
    private Intent await(String action) throws Exception {
        // waitFor returns only once a match is on the list, so the loop below always finds one;
        // everything before it is discarded. With DOWNLOADING then DOWNLOADED recorded,
        // await("DOWNLOADED") removes both and returns the second.
        waitFor(() -> received(action));
        while (true) {
            Intent intent = broadcasts.remove(0);
            if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
    }

    /** Plays the system's part until the condition holds: runs the main looper and the started services. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // A 10000 ms deadline; the assertion below fails the test once it passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services are delivered before the looper drains, and any intent started by looper
            // work is delivered on the next pass.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives download threads time to move before the next check.
            Thread.sleep(5);
        }
    }

    /** Hands each started intent to its service, created on first use and destroyed once it stops itself. */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each intent off Robolectric's queue, so each is delivered
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service that stopped itself earlier is destroyed first, so this intent goes to a
            // new instance.
            destroyIfStopped(name);
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create());
                startIds.put(name, 0);
            }
            // Start ids rise per instance: the first intent gets 1, the second 2.
            startIds.put(name, startIds.get(name) + 1);
            running.get(name).get().onStartCommand(intent, 0, startIds.get(name));
            destroyIfStopped(name);
        }
        // A copy of the keys is needed because destroyIfStopped removes entries from the map.
        for (String name : new ArrayList<>(running.keySet())) {
            destroyIfStopped(name);
        }
    }

    private void destroyIfStopped(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            // A stop counts only with a stop id of 0 or the latest start id given; after a second
            // start with id 2, a stop with id 1 leaves the service running.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(name))) {
                running.remove(name).destroy();
            }
        }
    }
}
