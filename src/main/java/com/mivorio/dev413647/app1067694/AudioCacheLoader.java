/*
 * Each request runs on the IntentService worker thread and ends in one local broadcast: the action
 * names the outcome, and the request's file name and merge flag are copied into the reply so a
 * receiver can tell which request it answers.
 */
package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", name);
        // MERGE_AND_DELETE defaults to false when the request lacks it; this service only passes
        // it back and never acts on it.
        result.putExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", false));
        final File file = this.getFileStreamPath(name);
        // A missing file gives FILE_NOT_FOUND rather than ERROR, and nothing is registered.
        if (!file.exists()) {
            result.setAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerCache(name, AudioCacheMap.load(file));
                result.setAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.LOADED");
            } catch (Exception e) {
                e.printStackTrace();
                result.setAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
