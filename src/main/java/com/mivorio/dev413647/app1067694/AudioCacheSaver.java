package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(this.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", name);
        final AudioCacheMap cache = AudioCacheService.getCache(name);
        if (cache == null) {
            result.setAction("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                cache.save(this.getFileStreamPath(name));
                result.setAction("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
