package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records a download finished for a cache file other than the current one: it
 * marks KEY downloaded in the map of AUDIO_CACHE_FILENAME (registered, or loaded from its file)
 * and saves that file. It broadcasts SAVED with all the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), or ERROR with KEY. It is started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        if (!"com.mivorio.dev413647.app1067694.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.KEY");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        try {
            final File file = this.getFileStreamPath(name);
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(name, cache);
            }
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.save(file);
            result.setAction("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
