package com.mivorio.dev413647.app1067694;

import android.os.Environment;

/**
 * Conditions for the audio cache, which lives on external storage.
 */
public final class CachePrefs {
    /**
     * True when external storage is mounted for writing, so files can be downloaded or deleted.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when cached files can at least be read, so their presence can be checked.
     */
    public static boolean isStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads left from an earlier run are requested again.
     */
    public static boolean shouldResumeDownloads() {
        return true;
    }
}
