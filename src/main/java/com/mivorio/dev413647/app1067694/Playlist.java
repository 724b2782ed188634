package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index. A PlaylistBuilder makes one from a
 * podcast's track arrays, expanding its feeds into episodes; a PlaylistLoader saves one to and
 * loads one from a JSON file in the app's files folder.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum PlaylistTrigger {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceTrigger {
        MANUAL
    }

    // The builder's path, e.g. "Podcast39813/podcast_playlist_0"
    public final String id;
    public final String title;
    // The directory part of the id: the playlist's folder under assets
    public final String folder;
    // The detail activity that shows this playlist's tracks, when known
    public final String ownerClassName;
    // The name the owner's class names contain: the folder, e.g. "Podcast39813"
    public final String ownerName;
    public String defaultArtist;
    public String defaultImage;
    public String defaultAlbum;
    public String defaultDescription;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // The player's state while AudioService holds this playlist
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private static final EqualsPredicate EQUALS_PREDICATE = new EqualsPredicate();

    private Playlist(String id, String title, String ownerClassName, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.ownerClassName = ownerClassName;
        this.items = items;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? id : id.substring(0, slash);
        ownerName = folder;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the previous track; from the first one only when repeating all tracks. Returns
     * whether the current index changed.
     */
    public boolean previous() {
        int index = currentIndex - 1;
        if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            index = items.size() - 1;
        }
        return moveTo(index);
    }

    /**
     * Moves to the next track; past the last one only when repeating all tracks. Returns whether
     * the current index changed.
     */
    public boolean next(AdvanceTrigger trigger) {
        int index = currentIndex + 1;
        if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        return moveTo(index);
    }

    private boolean moveTo(int index) {
        if (isValidIndex(index) && index != currentIndex) {
            currentIndex = index;
            return true;
        }
        return false;
    }

    /**
     * The index of the first track that is the same entry as the item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other playlist is this one or another instance of it (same id).
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * True when the other object is this very playlist, by the equals predicate.
     */
    public boolean matches(Object other) {
        return EQUALS_PREDICATE.test(this, other);
    }

    public static EqualsPredicate getEqualsPredicate() {
        return EQUALS_PREDICATE;
    }

    public static class EqualsPredicate {
        public boolean test(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    /**
     * True when the track arrays hold a feed, which must be expanded off the main thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    ////--------------------------------------------------------------------------------------
    //// PlaylistBuilder

    /**
     * Builds a playlist from track arrays. A FEED entry is fetched and parsed into its episodes,
     * so adding tracks may take long: it can be cancelled from another thread, and build() gives
     * null when a feed failed or the build was cancelled.
     */
    public static class PlaylistBuilder {

        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public String path;
        public PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String defaultArtist;
        public String defaultImage;
        public String defaultAlbum;
        public String defaultDescription;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /**
         * The playlist's id is the path set before build(); its title is the activity's.
         */
        public PlaylistBuilder(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Entry i of each array describes one track; a FEED entry adds the feed's episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        items.addAll(FeedParser.parse(fetch(files[i])));
                    }
                    catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "Feed " + files[i] + ": " + e);
                        failed();
                    }
                }
                else {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        private synchronized void failed() {
            if (state == State.RUNNING) {
                state = State.FAILED;
            }
        }

        /**
         * Null when a feed failed or the build was cancelled.
         */
        public Playlist build() {
            synchronized (this) {
                if (state == State.FAILED || state == State.CANCELLED) {
                    return null;
                }
                state = State.FINISHED;
            }
            Playlist playlist = new Playlist(id != null ? id : path, title, detailActivityClassName, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultImage = defaultImage;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultDescription = defaultDescription;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static byte[] fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                return readAll(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
        }
    }

    ////--------------------------------------------------------------------------------------
    //// Feed

    /**
     * Reads the items of an RSS 2.0 feed: title, description, enclosure url, pubDate and
     * itunes:duration ([[h:]m:]s). Items without an enclosure are left out.
     */
    static class FeedParser {

        static List<AudioItem> parse(byte[] feed) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(feed), null);
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
                    }
                    else if (item != null) {
                        if ("enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("title".equals(name)) {
                            item.title = parser.nextText().trim();
                        }
                        else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        }
                        else if ("pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        }
                        else if ("duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item.uri != null && item.uri.length() > 0) {
                        episodes.add(item);
                    }
                    item = null;
                }
            }
            return episodes;
        }

        // "1:02:03", "2:03" or "123" as seconds; 0 when not a number
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            }
            catch (NumberFormatException e) {
                seconds = 0;
            }
            return seconds;
        }
    }

    ////--------------------------------------------------------------------------------------
    //// PlaylistLoader

    /**
     * Saves a playlist as JSON to a file in the app's files folder and loads it back. The
     * timestamp is the file's last-modified time. Loading can be cancelled from another thread by
     * setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        // To save this playlist
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            try {
                InputStream in = context.openFileInput(filename);
                timestamp = file.lastModified();
                json = new JSONObject(new String(readAll(in), "UTF-8"));
                finish();
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                finish();
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * The playlist read by load(), or null when nothing was loaded.
         */
        public Playlist buildPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.optString("type")),
                        optString(o, "uri"), optString(o, "title"), optString(o, "description"));
                item.album = optString(o, "album");
                item.artist = optString(o, "artist");
                item.date = optString(o, "date");
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist loaded = new Playlist(optString(json, "id"), optString(json, "title"),
                    optString(json, "ownerClassName"), items);
            loaded.defaultArtist = optString(json, "defaultArtist");
            loaded.defaultImage = optString(json, "defaultImage");
            loaded.defaultAlbum = optString(json, "defaultAlbum");
            loaded.defaultDescription = optString(json, "defaultDescription");
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("defaultArtist", playlist.defaultArtist);
            json.put("defaultImage", playlist.defaultImage);
            json.put("defaultAlbum", playlist.defaultAlbum);
            json.put("defaultDescription", playlist.defaultDescription);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("type", item.trackType.name());
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("date", item.date);
                o.put("duration", item.duration);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        // A missing key gives null (JSONObject drops keys put with a null value)
        private static String optString(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }
}
