/*
 * Tests the tasks that produce a track's DownloadResult: MetadataFetchTask for a live stream's
 * status line, AssetLoadTask for an asset's tags and RemoteInfoTask for a remote file's tags. Each
 * task reports through the shared callback, which stores into result, and awaitResult polls the
 * main looper until it is set. Tests that need HTTP start PodcastHost at its configured address
 * and stop it in finally. Failures come back as the single DownloadResult.empty() instance, so
 * assertSame is used.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Null until the callback fires; it must be reset before reusing it for a second task.
     */
    private DownloadResult result;

    private final DownloadCallback callback = new DownloadCallback() {
        @Override
        public void downloaded(DownloadResult downloaded) {
            result = downloaded;
        }
    };

    /**
     * The tasks work on a background thread and answer on the main looper.
     */
    private DownloadResult awaitResult() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; on timeout it returns null, and the
        // caller's assertions then fail.
        for (int i = 0; i < 1000 && result == null; i++) {
            // Idling runs the answer the task posted to the main looper, which calls downloaded.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void aLiveStreamsStatusIsReadFromThe7HtmlOfItsHost() throws Exception {
        // Binds the podcast_host address; the finally block frees the port for later tests.
        final PodcastHost host = PodcastHost.start();
        try {
            new MetadataFetchTask(callback).execute(PodcastHost.address() + "/live.wav");
            final DownloadResult status = awaitResult();
            assertEquals(3, status.currentListeners);
            assertEquals(1, status.streamStatus);
            assertEquals(12, status.peakListeners);
            assertEquals(100, status.maxListeners);
            assertEquals(9, status.uniqueListeners);
            assertEquals(128, status.bitrate);
            assertEquals("Music Live - Evening Session", status.getSongTitle());
        }
        finally {
            host.stop();
        }
    }

    @Test
    public void aHostThatDoesNotAnswerGivesTheEmptyResult() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connection is refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        new MetadataFetchTask(callback).execute("http://localhost:" + closed.getLocalPort() + "/live.wav");
        assertSame(DownloadResult.empty(), awaitResult());
    }

    @Test
    public void theStatusLineNeedsSixNumbersAndMayLackTheSongTitle() {
        // Traced: 12, 0, 40, 100, 30 and 64 give currentListeners 12, streamStatus 0 and bitrate
        // 64; &amp; becomes & and the comma inside "Cecilia, live" stays, so the title is
        // everything after the sixth number.
        final DownloadResult status = MetadataFetchTask.parse("<html><body>12,0,40,100,30,64,Simon &amp; Garfunkel - Cecilia, live</body></html>");
        assertEquals(12, status.currentListeners);
        assertEquals(0, status.streamStatus);
        assertEquals(64, status.bitrate);
        assertEquals("Simon & Garfunkel - Cecilia, live", status.getSongTitle());
        // Six numbers with nothing after them still parse, with an empty title.
        assertEquals("", MetadataFetchTask.parse("<html><body>3,1,5,10,2,128</body></html>").getSongTitle());
        // Five numbers, a non-numeric field or no numbers at all each give the empty result.
        assertSame(DownloadResult.empty(), MetadataFetchTask.parse("<html><body>3,1,5,10,2</body></html>"));
        assertSame(DownloadResult.empty(), MetadataFetchTask.parse("<html><body>3,up,5,10,2,128,Song</body></html>"));
        assertSame(DownloadResult.empty(), MetadataFetchTask.parse("<html><body>Server is offline</body></html>"));
    }

    @Test
    public void anAssetsTagsComeBackAsArtistAndTitle() throws Exception {
        // The media host's part: the tags its retriever would read from the asset
        final AssetFileDescriptor file = context.getAssets().openFd("Podcast39813/welcome.wav");
        // The shadow retriever finds metadata by data source, so the key is built from the asset's
        // descriptor, start offset and length.
        final DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Morning Notes");
        new AssetLoadTask(callback).execute(file);
        // Artist and title are joined as "artist - title".
        assertEquals("Morning Notes - Welcome", awaitResult().getSongTitle());

        // A file without tags gives the empty result
        result = null;
        // No metadata is registered for this asset, so the task finds no tags.
        new AssetLoadTask(callback).execute(context.getAssets().openFd("Podcast39817/chapter_1.wav"));
        assertSame(DownloadResult.empty(), awaitResult());
    }

    @Test
    public void aRemoteFilesTagsAreReadThroughMetadataLoadTask() throws Exception {
        final String uri = PodcastHost.address() + "/audio/tech_weekly_1.wav";
        // Keyed by the URI with an empty header map; only a title is registered, and the result is
        // the title alone, with no " - " joiner.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Batteries");
        new RemoteInfoTask(callback).execute(uri);
        assertEquals("Batteries", awaitResult().getSongTitle());
    }
}
