package com.mivorio.dev413647.app1067694;

/**
 * Read access to the audio cache for the lists: the saved position and the status of a url.
 */
public interface CacheStore {
    /**
     * The saved playback position of the url in milliseconds; negative when none is saved.
     */
    int indexOf(String url);

    CacheItem.CacheItemStatus getItem(String url);

    interface Listener {
        void onItemLoaded(String filePath, CacheItem.CacheItemStatus status);
    }
}
