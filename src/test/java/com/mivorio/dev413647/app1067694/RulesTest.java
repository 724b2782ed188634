/*
 * Checks the helpers the screens rely on without opening any screen: duration and byte formatting,
 * int narrowing, RSS feed parsing with its duration and date handling, and eviction in the audio
 * cache map.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules the jobs rest on: time and byte formatting, feed parsing and its dates, and the cache
 * map's capacity.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timesAndByteSizesAreFormatted() {
        // 3725 s is 1 h, 2 min and 5 s, giving "1:02:05"; 125 s has no hour part, giving "2:05";
        // negative input clamps to "0:00".
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725));
        assertEquals("2:05", TimeFormatter.formatDuration(125));
        assertEquals("0:00", TimeFormatter.formatDuration(-5));
        // Milliseconds are truncated to whole seconds, so 1999 ms shows as one second.
        assertEquals("0:01", TimeFormatter.formatDurationMillis(1999));

        // 1536 bytes divided by 1024 gives 1.5 KB, and a size of zero falls back to the unknown
        // text.
        assertEquals("1.5 KB", TimeFormatter.formatByteSize(context, 1536, "%.1f %s"));
        assertEquals("<unknown> bytes", TimeFormatter.formatByteSize(context, 0, "%.1f %s"));
        // 524288 / 1048576 = 0.5 and 2831155 / 1048576 ≈ 2.7 MB; with a total of zero the progress
        // shows as 0 against the unknown size.
        assertEquals("0.5 of 2.7MB", TimeFormatter.formatByteProgress(context, 524288, 2831155, "%.1f of %.1f%s"));
        assertEquals("0 of <unknown> bytes", TimeFormatter.formatByteProgress(context, 10, 0, "%.1f of %.1f%s"));
        assertEquals(Integer.MAX_VALUE, TimeFormatter.toIntExact(Integer.MAX_VALUE));
        try {
            // One past Integer.MAX_VALUE must throw IllegalArgumentException, not wrap around.
            TimeFormatter.toIntExact(Integer.MAX_VALUE + 1L);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aFeedGivesOneEpisodePerItemWithAnEnclosure() throws Exception {
        final String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title> One </title><description>First</description><pubDate>Tue, 02 Jan 2024 08:00:00 +0000</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><itunes:duration>125</itunes:duration><enclosure url=\"http://localhost/2.mp3\"/></item>"
                + "<item><title>Three</title><itunes:duration>soon</itunes:duration><enclosure url=\"http://localhost/3.mp3\"/></item>"
                + "</channel></rss>";
        final List<AudioItem> episodes = Playlist.FeedParser.parse(feed.getBytes(StandardCharsets.UTF_8));

        // Of four items, the one with no enclosure is dropped, leaving three episodes.
        assertEquals(3, episodes.size());
        // The title " One " is trimmed.
        assertEquals("One", episodes.get(0).title);
        assertEquals("First", episodes.get(0).description);
        assertEquals("http://localhost/1.mp3", episodes.get(0).uri);
        // "1:02:03" is 3600 + 120 + 3 = 3723 s, a bare "125" is read as seconds, and the
        // unreadable "soon" gives 0.
        assertEquals(3723, episodes.get(0).duration);
        assertTrue(episodes.get(0).isRemote());
        assertEquals(125, episodes.get(1).duration);
        assertEquals(0, episodes.get(2).duration);

        // A UTC calendar keeps the hour check from depending on the machine's time zone, since the
        // pubDate is given at 08:00 +0000.
        final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(DateParser.parse(episodes.get(0).date));
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(8, date.get(Calendar.HOUR_OF_DAY));
        // An unreadable date or null gives null rather than throwing.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void theCacheMapDropsItsOldestEntryAboveCapacityAndDeletesThatDownload() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With capacity 2, the listener records each evicted key and its delete result.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        final File first = new File(map.getFilePath("http://localhost/a.mp3"));
        first.getParentFile().mkdirs();
        // The file is made at the map's own path for the first key, so the test can see that
        // eviction deletes it.
        assertTrue(first.createNewFile());
        map.setFlag("http://localhost/a.mp3", true);
        map.setStatus("http://localhost/b.mp3", CacheItem.CacheItemStatus.QUEUED);
        // The third key pushes the map over capacity, so the first-inserted entry is dropped, its
        // file deleted, and the listener called once with true.
        map.setStatus("http://localhost/c.mp3", CacheItem.CacheItemStatus.QUEUED);

        assertFalse(map.isCached("http://localhost/a.mp3"));
        assertFalse(first.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://localhost/a.mp3 true", deleted.get(0));
        assertTrue(map.isCached("http://localhost/b.mp3"));
    }
}
