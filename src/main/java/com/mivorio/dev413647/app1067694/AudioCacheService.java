/*
 * Keeps the in-memory audio cache map for the current cache file and drives separate services that
 * load, save and update cache files and download audio, reacting to their local broadcasts. A
 * download goes through startDownload, which marks the entry QUEUED, enters the foreground and
 * starts FileDownloader. FileDownloaderReceiver then moves the entry to DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR and calls finishDownload, which saves pending changes and leaves the
 * foreground after the last download. Saves and loads are deduplicated through pendingSaveName and
 * pendingLoadName, and the saver's result starts any queued load. Maps are shared by file name
 * through the static sCacheMaps, because the started services only receive the name in their
 * intents. onCreate must run before status changes can be broadcast, since it assigns
 * broadcastManager and attaches the status listener.
 */
package com.mivorio.dev413647.app1067694;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the CacheStore for bound clients; most public accessors delegate to currentCache, which
 * onDestroy sets to null, so each of them has a fallback result for that case.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Receivers for loader, saver, downloader and updater broadcasts; onCreate registers each one
     * while it is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns a map's delete result into a DELETED or an ERROR broadcast; switchCache and mergeCache
     * attach it to every map they make current.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback;
    /**
     * Map for currentFileName; switchCache and mergeCache replace it, and onDestroy sets it to
     * null, after which delegating accessors return their fallbacks.
     */
    private AudioCacheMap currentCache;
    private Listener statusListener;
    /**
     * Attached as listener to the current map; it records the change time that hasUnsavedChanges
     * compares and broadcasts STATUS_CHANGE for every item status change.
     */
    private CacheStore.Listener statusCallback;
    /**
     * Name of the save in flight, or empty when none; startSaver refuses another save of the same
     * name until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or empty; loadCache refuses a repeat of it, and the loader
     * receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String pendingLoadName;
    private String currentFileName;
    /**
     * Load waiting for the running save; each saver outcome for the pending name loads it and
     * clears it, so that a load never runs against a file being written.
     */
    private String queuedFileName;
    /**
     * lastSaveTime takes pendingSaveTime, the time the save was started, rather than the time
     * SAVED arrives. Example: a save starts at 1000, a status changes at 1500 and SAVED arrives at
     * 2000; lastSaveTime becomes 1000, which is less than lastChangeTime 1500, so the change still
     * counts as unsaved.
     */
    private long lastSaveTime;
    private long pendingSaveTime;
    private long lastChangeTime;
    /**
     * Static, so maps outlive a service instance; created lazily by registerCache as a
     * ConcurrentHashMap, which refuses null keys and values, hence the null checks around it.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * URLs with a download in progress; removePendingDownload drops the set when it becomes empty,
     * so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startDownloadForeground and lowered by finishDownload; the foreground
     * notification is removed only when it reaches zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast of this class, including those from statusCallback,
     * goes through it and stays within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Builds both callbacks and a first map of the default size before onCreate; the map gets its
     * listener only in onCreate, once broadcastManager exists.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.queuedFileName = "";
        this.deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
            @Override
            public final void onDelete(String key, String path, boolean result) {
                // A true result broadcasts DELETED with the key and path; false broadcasts ERROR
                // carrying a localized message formatted with the path.
                if (result) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
                }
            }
        };
        this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
        this.statusCallback = new CacheStore.Listener() {
            @Override
            public final void onItemLoaded(String filePath, CacheItem.CacheItemStatus status) {
                // Bumping lastChangeTime here is what makes saveIfChanged and the ONLY_IF_CHANGED
                // save request write the cache after any item status change.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as the enum constant's name string, so receivers compare
                // against CacheItem.CacheItemStatus names.
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILE", filePath);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onItemLoaded(filePath, status);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance, giving clients direct access to the
        // public methods below.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id "audio_cache" must match
        // the one getNotificationBuilder uses, and the low importance with lights, vibration,
        // badge and lock screen turned off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map so that later calls always work on a map
        // of this service.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
        }
        // The listener is attached only here because statusCallback sends through
        // broadcastManager, which was assigned just above.
        this.currentCache.listener = this.statusCallback;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting the pending save name on registration means no save counts as in
                // flight for this instance yet.
                this.pendingSaveName = "";
            }
        }
        if (this.loaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.pendingLoadName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM below take no further action; they only make sure the service is
        // created and running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // startSaver ignores the request.
            if ((name == null || name.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                name = this.currentFileName;
            }
            // requestSaveCache sets ONLY_IF_CHANGED; without it the extra defaults to false and
            // the cache is saved unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(name);
            }
        } else if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
            if ((name == null || name.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                name = this.currentFileName;
            }
            // loadCache ignores an empty name and a name equal to the load already in flight.
            this.loadCache(name);
        } else if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
            // The optional pending intent is forwarded to the downloader and fired when the
            // download completes with AUTOPLAY set.
            final PendingIntent onPlayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT");
            this.startDownload(url, overwrite, autoPlay, onPlayIntent);
        } else if (action.equals("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
            // FROM_URI is used here as the cache key of the entry whose file is deleted.
            this.deleteCachedFile(url);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }
    
    /**
     * All downloads share one notification id, so the foreground notification is the same one that
     * the PROGRESS handler later updates.
     */
    private void startDownloadForeground(final Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFileName only when a status changed after the last completed save; an empty
     * currentFileName makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            final long timestamp = System.currentTimeMillis();
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Saves unconditionally; used for explicit SAVE_CACHE requests and when setCurrentFile leaves
     * a file.
     */
    private void saveCache(final String fileName) {
        this.startSaver(fileName, this.currentCache);
    }

    /**
     * Ignores an empty name, a null map and a name already being saved. The map is registered
     * under the name before the saver starts because the intent carries only the name.
     * pendingSaveTime becomes lastSaveTime when SAVED arrives. Starting it as a foreground service
     * means that, on API 26 and later, the saver must call startForeground promptly.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
            !fileName.equals(this.pendingSaveName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", fileName);
            this.pendingSaveName = fileName;
            this.pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The result comes back to AudioCacheLoaderReceiver; clearing queuedFileName when it names
     * this file keeps the saver receiver from loading the same file again.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.pendingLoadName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", fileName);
            this.pendingLoadName = fileName;
            this.startService(intent);
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty name is ignored, so callers can drop
     * a registration by passing null.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.sCacheMaps == null) {
                AudioCacheService.sCacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.sCacheMaps != null) {
                if (cache != null) {
                    AudioCacheService.sCacheMaps.put(fileName, cache);
                } else {
                    AudioCacheService.sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, nothing was ever registered, or no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.sCacheMaps != null) {
            return AudioCacheService.sCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Skips files already marked not found in preferences and the current file itself. The loader
     * runs with MERGE_AND_DELETE, so a LOADED result goes to mergeCache instead of switching
     * files. pendingLoadName is not set here, so these requests are not deduplicated against
     * loadCache.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * When no map is registered under the name, a fresh map is registered and made current at once
     * and a load is requested. The LOADED broadcast later calls this method again with
     * fallbackLoad true. If a different map is registered under the name by then, the current
     * map's entries are merged into it; if it is still the same map, the merge is skipped.
     */
    private void switchCache(final String fileName, final boolean fallbackLoad) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
            this.currentCache.listener = this.statusCallback;
            AudioCacheService.registerCache(fileName, this.currentCache);
            this.loadCache(fileName);
        }
        else {
            // Reattaching both callbacks makes status and delete events of the found map reach
            // this instance, even if an earlier instance set them.
            cache.deleteCallback = this.deleteCallback;
            cache.listener = this.statusCallback;
            // With fallbackLoad, entries of the outgoing map are merged into the incoming one
            // instead of being dropped with it.
            if (fallbackLoad && this.currentCache != null && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // Assigned after the map is chosen; the loader receiver acts on LOADED only for the name
        // stored here, so a load for a file left meanwhile is ignored.
        this.currentFileName = fileName;
    }

    /**
     * Cases: the same name returns at once. With a previous name, the old map is registered and
     * saved under that name, then the new file is switched to without merging. With no previous
     * name, the entries gathered so far are merged into the new file's map. A null map switches
     * without merging.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    AudioCacheService.registerCache(this.currentFileName, this.currentCache);
                    this.saveCache(this.currentFileName);
                }
                else {
                    this.switchCache(fileName, true);
                    return;
                }
            }
            this.switchCache(fileName, false);
        }
    }

    /**
     * Both times start at zero, so this stays false until statusCallback records a change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so adding in startDownload and again on DOWNLOADING keeps one
     * entry per URL.
     */
    private void addPendingDownload(final String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    final boolean isPendingDownload(final String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * Never overwrites and has no play intent; the return value has the meaning documented at
     * startDownload.
     */
    public final boolean requestDownload(final String url, final boolean autoPlay) {
        return this.startDownload(url, false, autoPlay, null);
    }

    /**
     * Built once and reused; content text and progress persist between builds, which is why
     * startDownload resets the text to an empty string before each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URL is already downloading, its file is already present, or a download
     * was started; false when there is no map, the URL is empty, or external storage is
     * unavailable. Example: an entry exists but its file is gone and overwrite is false; the check
     * below falls through and the file is downloaded again.
     */
    public final boolean startDownload(final String url, final boolean overwrite, final boolean autoPlay, final PendingIntent onPlayIntent) {
        if (this.isPendingDownload(url)) {
            return true;
        }
        if (this.currentCache == null || url == null || url.length() <= 0) {
            return false;
        }
        // With a cached file on disk, the entry is set to READY and ALREADY_IN_CACHE is broadcast
        // instead of downloading; overwrite skips this check.
        if (!overwrite && this.currentCache.hasEntry(url)) {
            String cachedPath = this.currentCache.getFilePath(url);
            final boolean exists = new File(cachedPath).exists();
            if (exists) {
                this.currentCache.setStatus(url, CacheItem.CacheItemStatus.READY);
                this.broadcastAlreadyInCache(url, cachedPath);
                return true;
            }
        }
        if (!CachePrefs.isExternalStorageAvailable()) {
            return false;
        }
        final NotificationCompat.Builder builder = this.getNotificationBuilder();
        builder.setContentText("");
        // Foreground is entered only after the checks above, so that every raise of
        // activeDownloads is lowered again by the download's result.
        this.startDownloadForeground(builder.build());
        // Marking the entry QUEUED first means cancelDownload already accepts it before the
        // downloader reports DOWNLOADING.
        this.currentCache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
        // The cache directory may not exist yet; mkdirs creates any missing parents and does
        // nothing when it already exists.
        new File(this.currentCache.getDirectory()).mkdirs();
        // A temp path is created and stored on the entry, while the downloader receives the
        // entry's final file path as TO_PATH.
        String tempPath = this.currentCache.createTempPath(url);
        this.currentCache.setTempPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH", this.currentCache.getFilePath(url));
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", autoPlay);
        // The cache file name travels with the download so that FileDownloaderReceiver can tell a
        // result for the current file from one for a file switched away from meanwhile.
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TIMESTAMP", System.currentTimeMillis());
        if (onPlayIntent != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", onPlayIntent);
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev413647.app1067694.extra.UNACCEPTABLE_MIME_TYPES", list);
        this.startService(intent);
        // Added only after the downloader is started, so a URL refused by the checks above is
        // never marked pending.
        this.addPendingDownload(url);
        return true;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries and does not change their status; the
     * downloader's CANCELLED broadcast later sets the status, removes the pending URL and lowers
     * the download count.
     */
    public final void cancelDownload(final String url) {
        if (this.currentCache == null) {
            return;
        }
        if (url == null || url.length() <= 0) {
            return;
        }
        final CacheItem.CacheItemStatus item = this.currentCache.getStatus(url);
        if (item != CacheItem.CacheItemStatus.QUEUED && item != CacheItem.CacheItemStatus.DOWNLOADING) {
            return;
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app1067694.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        this.startService(intent);
    }

    /**
     * Returns true once storage is available and the entry exists, before any asynchronous delete
     * finishes; the outcome arrives as a DELETED or ERROR broadcast. A file that is already
     * missing only resets the entry, without a broadcast, and an empty file path leaves the entry
     * unchanged.
     */
    public final boolean deleteCachedFile(final String path) {
        if (this.currentCache == null || path == null) {
            return false;
        }
        if (path.length() <= 0) {
            return false;
        }
        if (!CachePrefs.isExternalStorageAvailable()) {
            return false;
        }
        if (!this.currentCache.hasEntry(path)) {
            return false;
        }
        final String file = this.currentCache.getFilePath(path);
        if (file != null && file.length() > 0) {
            if (new File(file).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(final boolean result) {
                        if (result) {
                            // On success, the flag that the DOWNLOADED handler sets is cleared and
                            // the entry returns to READY, so later requests download the file
                            // again.
                            AudioCacheService.this.currentCache.setFlag(path, false);
                            AudioCacheService.this.currentCache.setStatus(path, CacheItem.CacheItemStatus.READY);
                            AudioCacheService.this.broadcastDeleted(path, file);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { file }));
                        }
                    }
                }).execute(file);
            }
            else {
                this.currentCache.setFlag(path, false);
                this.currentCache.setStatus(path, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Each accessor from here to getTempPath delegates to currentCache and, when it is null,
     * returns an empty string, CacheItem.empty(), false, -1 or NONE, or does nothing.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String url) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(final String url) {
        return this.currentCache != null && this.currentCache.isCached(url);
    }

    public final boolean hasEntry(final String url) {
        return this.currentCache != null && this.currentCache.hasEntry(url);
    }

    public final void setEntryFlag(final String url, final boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setFlag(url, flag);
        }
    }

    @Override
    public final int indexOf(final String url) {
        if (this.currentCache != null) {
            return this.currentCache.indexOf(url);
        }
        return -1;
    }

    public final void setProgress(final String url, final int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(url, progress);
        }
    }

    /**
     * Despite its name, returns the status of the URL's entry, not the entry itself.
     */
    @Override
    public final CacheItem.CacheItemStatus getItem(final String url) {
        if (this.currentCache != null) {
            return ((AudioCacheMap)this.currentCache).getStatus(url);
        }
        return CacheItem.CacheItemStatus.NONE;
    }

    public final void setStatus(final String url, final CacheItem.CacheItemStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(url, status);
        }
    }

    public final void setProgressAndStatus(final String url, final int progress, final CacheItem.CacheItemStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(url, progress, status);
        }
    }

    public final String getFilePath(final String url) {
        if (this.currentCache != null) {
            return ((AudioCacheMap)this.currentCache).getFilePath(url);
        }
        return "";
    }

    public final String getTempPath(final String url) {
        if (this.currentCache != null) {
            return this.currentCache.getTempPath(url);
        }
        return "";
    }

    /**
     * Every map created by this class gets this value as its first constructor argument.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Receivers are unregistered first, so no broadcast arriving during teardown touches the map
     * being released.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the pending save name before saveIfChanged lets the final save start even
            // while an earlier save of the same file is still in flight.
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs while currentCache is still set, because startSaver needs the map and registers it
        // in sCacheMaps, where the saver can still reach it after currentCache becomes null.
        this.saveIfChanged();
        if (this.currentCache != null) {
            // Detaching both callbacks keeps a map that stays registered in sCacheMaps from
            // calling back into this destroyed instance.
            this.currentCache.listener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A downloader broadcast concerns this service when its cache file name equals currentFileName
     * or when the URL is cached in the current map; other broadcasts are ignored, except
     * DOWNLOADED, which may be handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.AUDIO_CACHE_FILENAME");
            final boolean currentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                // Re-adding the URL as pending covers downloads this instance did not start, so
                // their later result still lowers the download count through finishDownload.
                if (url != null && url.length() > 0 && (currentFile || AudioCacheService.this.currentCache.isCached(url))) {
                    final String localPath = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(url);
                    AudioCacheService.this.broadcastDownloading(url, localPath);
                }
            }
            if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFile || AudioCacheService.this.currentCache.isCached(url)) {
                        final String localPath = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH");
                        // The flag set here is the one that deleteCachedFile clears again.
                        AudioCacheService.this.currentCache.setFlag(url, true);
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A pending intent cancelled by its creator throws here; the
                                    // exception is ignored, so the download still completes
                                    // normally.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload false and skip finishDownload.
                        final boolean pending = currentFile || AudioCacheService.this.isPendingDownload(url);
                        AudioCacheService.this.removePendingDownload(url);
                        AudioCacheService.this.broadcastDownloaded(url, localPath);
                        if (pending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // When the cache file differs but the URL is also cached in the current map,
                    // both branches run. The current map is updated, and finishDownload may run;
                    // the updater's later SAVED then finds the URL no longer pending and only
                    // broadcasts DOWNLOADED.
                    if (!currentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String localPath = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH");
                        AudioCacheService.requestSetDownloaded(AudioCacheService.this, cacheFileName, url, localPath, intent);
                        return;
                    }
                }
            }
            else {
                if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (currentFile || AudioCacheService.this.currentCache.isCached(url))) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0L);
                        final String localPath = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH");
                        String localFileName = "";
                        if (localPath != null) {
                            localFileName = fileNameOf(localPath);
                        }
                        // Example: 5,000,000 of 20,000,000 bytes shows a quarter-full determinate
                        // bar, captioned with the local file name after its last separator.
                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(localFileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                        return;
                    }
                    return;
                }
                // A cancellation sets CANCELLED, and only a result for the current file or a
                // pending URL lowers the download count, so the count and the pending set stay in
                // step.
                if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (currentFile || AudioCacheService.this.currentCache.isCached(url))) {
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        if (currentFile || AudioCacheService.this.isPendingDownload(url)) {
                            AudioCacheService.this.removePendingDownload(url);
                            AudioCacheService.this.finishDownload();
                        }
                        return;
                    }
                }
                else {
                    if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
                        final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                        if (url != null && url.length() > 0 && (currentFile || AudioCacheService.this.currentCache.isCached(url))) {
                            AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                            final String msg = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                            // A message from the downloader travels with the URL; without one, a
                            // generic ERROR with an empty FILE extra is sent.
                            if (msg != null && msg.length() > 0) {
                                AudioCacheService.this.broadcastErrorMessage(url, msg);
                            }
                            else {
                                AudioCacheService.this.broadcastError();
                            }
                            if (currentFile || AudioCacheService.this.isPendingDownload(url)) {
                                AudioCacheService.this.removePendingDownload(url);
                                AudioCacheService.this.finishDownload();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merge-only loads go to mergeCache; a normal load is applied only while its name is still the
     * current file. CANCELLED, FILE_NOT_FOUND and ERROR are reported only for the name of the load
     * in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    final boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", false);
                    if (mergeOnly) {
                        if (AudioCacheService.mergeCache(AudioCacheService.this, name)) {
                            // Bumping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes the merged entries.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(name);
                        }
                        return;
                    }
                    if (name.equals(AudioCacheService.this.currentFileName)) {
                        // switchCache with fallbackLoad picks up the map registered under the name
                        // and merges in entries added while the load was running.
                        AudioCacheService.this.switchCache(name, true);
                        if (name.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(name);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked not found, so loadAndMerge never
                // asks for it again.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, name);
                    return;
                }
                if (name != null && name.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                final boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.MERGE_AND_DELETE", false);
                // Failures of merge-only loads are dropped without a broadcast, and
                // pendingLoadName is kept, because those loads never set it.
                if (mergeOnly) {
                    return;
                }
                if (name != null && name.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }
    
    /**
     * Every outcome for the pending save name clears it and then starts the queued load; only
     * SAVED advances lastSaveTime. Outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    // pendingSaveTime, not the arrival time, so changes made while this save ran
                    // stay unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
                    AudioCacheService.this.broadcastSaved(name);
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        // Cleared even when loadCache refused the name because the same load was
                        // already in flight.
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads handed off by requestSetDownloaded; the play
     * intent fires here only if the updater's broadcast carries AUTOPLAY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending URL lowers the download count; otherwise DOWNLOADED is still
                    // rebroadcast so listeners learn the file exists.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.KEY");
                // Cancelled and failed updates send no broadcast; they only release a pending
                // download so the foreground state can end.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }
    
    /**
     * With a live instance it saves directly. Otherwise it sends SAVE_CACHE with ONLY_IF_CHANGED;
     * a freshly created instance has an empty currentFileName and no recorded change, so such a
     * request saves nothing.
     */
    static void requestSaveCache(final Context context, final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            final Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Each broadcast helper below sends an intent with CATEGORY_DEFAULT through
     * LocalBroadcastManager, so only receivers in this process with a matching filter get it.
     */
    final void broadcastDownloaded(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastDownloading(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastAlreadyInCache(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastSaved(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The FILE extra is always an empty string, so listeners cannot tell which file failed from
     * this broadcast.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(final String url, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", url);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores notfound_ plus the name as true in the private "AudioCacheService" preferences; apply
     * writes asynchronously, and loadAndMerge reads the flag. This class only ever sets it.
     */
    private static void markNotFound(final Context ctx, final String name) {
        if (name != null && name.length() > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }
    
    // Merges the current cache into the loaded one, makes it current and deletes the loaded file.
    private static boolean mergeCache(final AudioCacheService service, final String fileName) {
        // Returns false for an empty name, the current file, or a name with no registered map;
        // true after the merge.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(service.currentFileName)) {
            return false;
        }
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            return false;
        }
        if (cache != null) {
            cache.deleteCallback = service.deleteCallback;
            cache.listener = service.statusCallback;
            if (cache != service.currentCache && service.currentCache != null) {
                // Entries of the current map are merged into the loaded one, which then replaces
                // it as currentCache.
                cache.mergeFrom(service.currentCache);
            }
            service.currentCache = cache;
            // The merged map is registered under the current name while currentFileName stays
            // unchanged, so the next save writes it to the current file.
            AudioCacheService.registerCache(service.currentFileName, service.currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs asynchronously and its result is ignored.
        final File outFile = service.getFileStreamPath(fileName);
        final String path = outFile.getAbsolutePath();
        if (outFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onResult(final boolean result) {
                }
            }).execute(new String[] { path });
        }
        // Marking the merged file not found and removing its registration keeps loadAndMerge from
        // merging it again and frees the map from the old name.
        AudioCacheService.markNotFound(service, fileName);
        if (fileName != null && fileName.length() > 0 && AudioCacheService.sCacheMaps != null) {
            AudioCacheService.sCacheMaps.remove(fileName);
        }
        return true;
    }
    
    /**
     * Returns the text after the last separator, looking for the second separator character only
     * when the first is absent; a path with neither is returned whole, and null gives an empty
     * string.
     */
    private static String fileNameOf(final String path) {
        if (path == null) {
            return "";
        }
        int inx = -1;
        inx = path.lastIndexOf(47);
        if (inx < 0) {
            inx = path.lastIndexOf(92);
        }
        if (inx >= 0) {
            return path.substring(inx + 1);
        }
        return path;
    }
    
    /**
     * Setting the set to null when it empties keeps null as the only representation of no pending
     * downloads.
     */
    private void removePendingDownload(final String url) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(url);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }
    
    /**
     * Clamping at zero keeps extra calls from driving the count negative. Example: two downloads
     * raise the count to 2; the first result lowers it to 1 and the service stays in the
     * foreground; the second lowers it to 0, saves changes and removes the notification.
     */
    private void finishDownload() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }
    
    /**
     * Does nothing unless the cache file name, key and path are all non-empty. All of the
     * downloader's extras are copied, such as AUTOPLAY and its intent, and then the name, key and
     * path are set on top. The updater runs as a foreground service, and its outcome returns to
     * AudioCacheUpdaterReceiver.
     */
    private static void requestSetDownloaded(final AudioCacheService service, final String cacheFileName, final String key, final String path, final Intent downloadIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.KEY", key);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PATH", path);
        ContextCompat.startForegroundService(service, intent);
    }
}
