package com.mivorio.dev413647.app1067694;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by url, in least recently used order. When the map
 * grows past its capacity, the eldest entry is dropped and its file deleted. The methods are
 * synchronized because the saver and updater services read and write maps on their own threads.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStore.Listener listener;
    CacheDeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().entryFlag) {
                    final String path = AudioCacheMap.this.getDirectory() + "/" + eldest.getValue().fileName;
                    final boolean result = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * True when the url's file has been downloaded.
     */
    public synchronized boolean hasEntry(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null && item.entryFlag;
    }

    /**
     * True when the map holds the url at all.
     */
    public synchronized boolean isCached(final String url) {
        return this.items.containsKey(url);
    }

    /**
     * The saved playback position of the url; -1 when there is none.
     */
    public synchronized int indexOf(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem getItem(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * The cached file's path. A key that is not in the map, such as an item's fileName, gives the
     * path its last segment would have in the cache directory.
     */
    public synchronized String getFilePath(final String url) {
        final CacheItem item = this.items.get(url);
        return this.getDirectory() + "/" + (item != null ? item.fileName : AudioCacheMap.fileNameOf(url));
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    public synchronized String createTempPath(final String url) {
        return this.getFilePath(url) + ".part";
    }

    public synchronized void setTempPath(final String url, final String tempPath) {
        this.obtain(url).tempPath = tempPath;
    }

    public synchronized String getTempPath(final String url) {
        return this.getItem(url).tempPath;
    }

    public synchronized void setStatus(final String url, final CacheItem.CacheItemStatus status) {
        this.obtain(url).status = status;
        if (this.listener != null) {
            this.listener.onItemLoaded(url, status);
        }
    }

    public synchronized void setFlag(final String url, final boolean flag) {
        this.obtain(url).entryFlag = flag;
    }

    public synchronized void setProgress(final String url, final int progress) {
        this.obtain(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(final String url, final int progress, final CacheItem.CacheItemStatus status) {
        this.obtain(url).progress = progress;
        this.setStatus(url, status);
    }

    /**
     * Copies every entry of other into this map; other's entries win.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    /**
     * Writes the entries as a Parcel, laid out by ParcelableMapUtils.
     */
    synchronized void save(final File file) throws IOException {
        final Parcel parcel = Parcel.obtain();
        try {
            ParcelableMapUtils.writeParcelableMap(this.items, parcel);
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } finally {
            parcel.recycle();
        }
    }

    static AudioCacheMap load(final File file) throws IOException {
        final byte[] data = new byte[(int)file.length()];
        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            ParcelableMapUtils.readParcelableMapInto(cache.items, parcel, CacheItem.class);
            return cache;
        } finally {
            parcel.recycle();
        }
    }

    private CacheItem obtain(final String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem(AudioCacheMap.fileNameOf(url));
            this.items.put(url, item);
        }
        return item;
    }

    private static String fileNameOf(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : Integer.toHexString(url.hashCode());
    }
}
