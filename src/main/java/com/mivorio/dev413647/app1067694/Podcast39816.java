/*
 * Shows one podcast's episode list and lets the user play, download, share and inspect each
 * episode. The list lives in the playlist field. It either comes from resource arrays or is loaded
 * and expanded by Podcast39816_PlaylistManager, and it is shared with the bound AudioService when
 * that service plays the same list. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers; onStop unbinds both services and unregisters the receivers.
 * After each connect or cache load, a CacheStatusTask brings every episode's cache status in line
 * with the files on disk and the player's state. Context-menu actions are routed by group id, with
 * the list position carried as the menu item id.
 */
package com.mivorio.dev413647.app1067694;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own listener for the transport buttons through onClick, and for PodcastListAdapter
 * row clicks and row context menus through onItemClick and onCreateItemMenu.
 */
public class Podcast39816
        extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Request code given to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches on it to resume a pending ringtone action.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * When false, onCreateItemMenu leaves out the "download and play" and "download" entries even
     * for network tracks that are not cached.
     */
    private static boolean downloadFeatureEnabled;

    /**
     * Shared by every instance; isParentReachable asks it, passing this activity and the literal
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHook = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHook.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the list can change without
        // touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast39816_activity_title); }

    /**
     * Evaluates to "podcast_event": "Podcast" lower-cased, plus the "_event" suffix.
     */
    private static String analyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int iconColor, int headerColor) {
        // A value of -1 means no icon colour was found, so the previous toolbarSwatch is kept.
        if (iconColor != -1) {
            toolbarSwatch = iconColor;
        }
    }

    /**
     * The screen's current list. It can be swapped for the service's own instance on connect, or
     * for the manager's list when a LOADED or EXPANDED broadcast arrives, so don't cache
     * references to it.
     */
    private Playlist playlist;
    private CacheStore currentCache;
    /**
     * -1 means not yet looked up; onCreate fills it once through ActivityLookup. The share
     * fallbacks use it to get the activity title.
     */
    int stationId = -1;
    /** The request corresponding to the action that is awaiting permission to write settings */
    private int pendingPermissionRequest = -1;

    /** the action awaiting permission */
    private int pendingPermissionAction = -1;

    /**
     * Starts as STREAM; onStart overwrites it from PodcastPreferences every time the screen
     * becomes visible.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * A single Toast is reused so repeated repeat-mode taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int lastWindowColor = 0xDFFFFFFF;
    private int defaultWindowColor = 0xDFFFFFFF;

    /**
     * audioServiceBinding is set before bindService and stays true after the connection comes up;
     * only onStop clears it. Testing both flags stops onStart from binding twice and lets onStop
     * unbind even if the connection never completed.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    /**
     * Connects the screen to the player. If the service already plays a list that isSamePlaylist calls
     * ours, the screen adopts the service's instance. If the service has no list, it is given
     * ours. If it plays another list, both lists stay as they are.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken out of the ServiceBinder's reference; the null check
            // below covers an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service list of size 0 counts as no list, so the else branch hands ours over
                // in that case too.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // the service already plays our list, so adopt its copy
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);

                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // the service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                }

                // Statuses such as PLAYING and STREAMING depend on the service, so a fresh scan
                // runs once it is known.
                startCacheStatusTask();

                // An explicit AutoPlayTrack from the launch intent wins over needsAutoStart. Both
                // are cleared, so a later reconnect does not restart playback; for example
                // AutoPlayTrack 3 plays index 3, then the field drops back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                }
                else if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate goto_current_track now
            // that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    /**
     * audioCacheStarted is set before startService and bindService, much like audioServiceBinding,
     * so onStart does not start and bind the cache twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            audioCacheService = service;
            audioCacheBound = true;
            // The working file is set before the per-screen file is merged in. The LOADED branch
            // of AudioCacheServiceReceiver accepts exactly these two names.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39816_cache.dat");

            // Controls are re-enabled only when the service already plays this screen's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setControlsEnabled(true);
            }

            // The adapter needs the cache store to draw each row's download and progress state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;

            // Clears every link to the lost cache so rows stop reading from it.
            currentCache = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Holds the latest scan so onStop can cancel it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Runs off the UI thread and returns a Boolean saying whether any status was changed. It
     * checks cached files against the disk and updates PLAYING, STREAMING, PAUSED and STOPPED from
     * the player. onPostExecute then redraws the list only when something changed and the task was
     * not cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // A local copy is taken because onStop and onServiceDisconnected can null the field on
            // the main thread while this loop runs.
            AudioCacheService audioCacheService = Podcast39816.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Both preferences are read once per scan. When storage is not readable, every
                // "exists" test below comes out false, so entry flags are cleared and DOWNLOADED
                // items fall back to NONE.
                boolean autoSaveEnabled = CachePrefs.isStorageReadable();
                boolean updateEnabled = CachePrefs.shouldResumeDownloads();

                if (audioService != null) {
                    // Set downloaded, playing, and streaming items to the correct status
                    boolean isPlaying      = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop also checks isCancelled so onStop's cancel(true) ends the scan
                    // early.
                    for (int i = 0; i < count  && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String uri   = item.uri;
                        boolean playing = item.isSameAs(currentItem);

                        // Downloaded items
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // entryFlag marks a file recorded as present. If the file is gone, or
                            // storage can't be read, the flag is dropped and the row must be
                            // redrawn.
                            if (cacheItem.entryFlag) {
                                // mark as removed if it doesn't exist on the device
                                boolean exists = autoSaveEnabled && isFileCached(audioCacheService, cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean exists = autoSaveEnabled && isFileCached(audioCacheService, cacheItem.fileName);
                                if (exists) {
                                    audioCacheService.setEntryFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }

                            // start queued downloads, stop items that are no longer playing
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            // Queued downloads are resumed only when the preference allows it, and
                            // only for network tracks that are not live streams.
                            if (updateEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isNetworkTrack() && !item.trackType.isLiveStream()) {
                                    audioCacheService.requestDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isPlaying || !playing) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark the current playlist item as playing or streaming, depending on the player
                        if (isPlaying && playing) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            }
                            else {
                                // When the player is neither playing nor paused, the row's status
                                // is left as it is and changed is not set.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // No audio service: only check the downloaded files
                    int count = playlist.size();
                    for (int i = 0; i < count  && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.entryFlag) {
                                // mark as removed if it doesn't exist on the device
                                boolean exists = autoSaveEnabled && isFileCached(audioCacheService, cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean exists = autoSaveEnabled && isFileCached(audioCacheService, cacheItem.fileName);
                                if (exists) {
                                    audioCacheService.setEntryFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // Cancelled scans and scans that changed nothing do not trigger a redraw.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Each call starts a fresh task and records it for onStop. AsyncTask.execute runs tasks one
     * after another on a single background thread on current platforms, so back-to-back calls
     * queue up instead of running in parallel.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * False for a missing service or a null or empty name, so a name of "" never reaches the disk.
     * Otherwise the service maps the name to a path and the file's existence decides.
     */
    private static boolean isFileCached(AudioCacheService audioCacheService, String cachedFilename) {
        return audioCacheService != null
            && cachedFilename != null
            && cachedFilename.length() > 0
            && new File(audioCacheService.getFilePath(cachedFilename)).exists();
    }

    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so it only
     * acts while the screen is visible.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change in the cache service only needs a redraw, because rows read their
            // status from the cache store.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int i = playlist.indexOf(fromUri);
                    if (i != -1) {
                        Toast.makeText(Podcast39816.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (filename != null
                    && (filename.equals("audio_cache.dat")
                     || filename.equals("Podcast39816_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast39816.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Each run flips the elapsed-time view between shown and hidden. blinkVisible starts false, so
     * the first run hides the view and sets the flag; the next run shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Any broadcast is ignored unless the service is playing this screen's list, so another
     * screen's playback cannot move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return; // ignore messages from the service if we're not the one playing
            }

            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

                // A player state change can change every row's play icon, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, so positions that arrive then are dropped. The
                // position, default 0, goes to the seek bar and is formatted by
                // formatDurationMillis for the time label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatDurationMillis(pos));
                }
            }
            else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error replaces the track title text; showStatusText also stores it so it
                    // survives a rotation.
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Set by onToolbarSwatchReady whenever a colour other than -1 arrives.
     */
    private int toolbarSwatch;

    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // success is not reported
            }
            else if ("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the results of load, expand and save requests sent to Podcast39816_PlaylistManager,
     * and installs the finished list as the screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list. A service with no list at all also counts as using ours.
                boolean serviceUsesOurList = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is always forced to OFF on a loaded list. currentShuffleMode is called
                // while playlist still holds the old list, so the old list's shuffle mode carries
                // over.
                Playlist.RepeatMode repeatMode    = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode  = currentShuffleMode();
                // The manager passes the finished list through its static current-playlist slot,
                // not through the intent.
                Playlist savedPlaylist   = Podcast39816_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // apply the repeat and shuffle modes to the loaded list
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: updatePlayerPlaylist maps the player's position onto the new
                    // list, refreshList rebinds the adapter, and savePlaylistState writes the list
                    // back through the manager.
                    updatePlayerPlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    if (serviceUsesOurList) {
                        // keep the service on our copy of the list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so the list is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED but skips savePlaylistState; the expand request
                // already asked the manager to save after expanding.
                boolean serviceUsesOurList = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode  = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast39816_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // apply the repeat and shuffle modes to the expanded list
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlayerPlaylist(playlist);
                    refreshList();
                    if (serviceUsesOurList) {
                        // keep the service on our copy of the list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no list came back, so the spinner never stays on after an
                // expansion.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The extra must hold the exact name of a PlaylistStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure stops the spinner; only expansion starts
                            // it.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39816_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip measuring it again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ActivityLookup.findActivityIndex(this);
        }

        // True when a track-info fetch was in progress when the state was saved; it shortens the
        // playlist's maximum age below.
        boolean gettingTrackInfo = false;
        // Keys here must match the ones written in onSaveInstanceState. A saved status text is put
        // back on screen right away.
        if (savedInstanceState != null) {
            showingTrackInfo       = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml            = savedInstanceState.getString("LastBad7Html");
            pendingItem            = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo       = pendingItem != null;
            trackInfoTitle         = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum         = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist        = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear          = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription   = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY       = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText             = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack    = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoStart = false;

        // When the manager is still loading or expanding from an earlier instance, no new request
        // is sent; the pending broadcast will deliver the list.
        boolean isAfterInterstitialResume = Podcast39816_PlaylistManager.isLoadingOrExpanding(this);
        if (!isAfterInterstitialResume) {
            // Whether the list can be expanded is decided from the track type and track file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39816_track_types, R.array.Podcast39816_track_files);

            if (playlistExpandable) {
                // Expandable playlists are loaded through the playlist manager.
                needRefreshAction = true;
                // A reopened track-info dialog gets a maximum age of 0 instead of one day
                // (86,400,000 ms); the manager decides what either age means.
                boolean resuming = showingTrackInfo || gettingTrackInfo;
                long maxAgeMillis = resuming ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that can't be expanded is built here from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast39816/podcast_playlist_3";
                // addTracks returns the builder whose fields are then set; build() produces the
                // list that refreshList binds at once.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast39816_track_files, R.array.Podcast39816_track_titles, R.array.Podcast39816_track_descriptions, R.array.Podcast39816_track_types);
                tracksBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39816_Episode";
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // With no saved state, the expandable flag is recomputed here, because the first
            // branch that sets it was skipped.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39816_track_types, R.array.Podcast39816_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown again when the restarted screen finds an expansion still
            // running.
            if (Podcast39816_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current rotation is recorded as lastRotation, which starts at -1 until a display
            // is found.
            lastRotation = display.getRotation();
        }
    }

    /**
     * The empty body overrides MivorioActivity's version of this hook.
     */
    @Override
    protected void onUserLeaveHint() {
        // NO-OP
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made on the preferences screen takes effect on
        // return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The PLAYER_TYPE extra of 2 is the same value this class writes to
            // audioService.playerType everywhere.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            // When already bound, the two cache files are loaded again so statuses changed
            // elsewhere are merged in.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39816_cache.dat");
        }

        // Each receiver is registered only if its field is null, and onStop nulls the field after
        // unregistering, so a receiver is never registered twice.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists that can be expanded go back to the manager on restart. EXPANDED triggers a
        // fresh expansion, SAVED loads the file if it is under a day old, and other states leave
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            // Now determine if we need to expand the playlist
            PlaylistStatus status = Podcast39816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so they survive the screen
        // being killed while in the background.
        saveListPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets it true; it stays true
        // only between that call and the next pause.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so a stale list does not
        // overwrite its result.
        if (playlistExpandable) {
            if (!Podcast39816_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // cancel(true) also makes the scan loop leave through its isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache store before the service is unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Asked before the reference is cleared a few lines below, since the save request uses the
        // bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these views makes the receivers and progressUpdater skip their updates.
        // showStatusText finds the title view again on its next call.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A pending metadata fetch is cancelled so its callback cannot touch this activity after
        // it is destroyed.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean retainingConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats a missing parcel as "no fetch in
        // progress".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        View view;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing and its scroll view can be
        // found; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",         playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean playlistExpandable;

    private void expandPlaylist() {
        // Tell the service to expand the playlist and save it, then send it back to us
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39816_PlaylistManager.class);

        // The list handed to the manager has path, trigger, modes and detail class but no tracks;
        // the manager fills it from the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39816/podcast_playlist_3";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39816_Episode";
        Podcast39816_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39816_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39816_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39816_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39816_track_types);
        // The same JSON file name is used by loadPlaylist, savePlaylistState and buildPlayIntent,
        // so they all read and write one saved list.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39816_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with the cache service, which may still be null; later
     * calls only swap the list, and the cache store when it is known. It then restores the scroll
     * position and applies any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39816));
        }
        else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or when
                // it is paused on another list. A player paused on this list is left paused, and a
                // playing player is never interrupted.
                boolean mustPlay = audioService.isStopped()
                                   || audioService.isPaused() && !isPlayingCurrentPlaylist;
                if (mustPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoStart = false;
            }
            else if (needsAutoStart) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped()
                                   || audioService.isPaused() && !isPlayingCurrentPlaylist;
                if (mustPlay) {
                    playTrack(0);
                }
                needsAutoStart = false;
            }
        }
    }

    /**
     * Negative indexes, such as a row with no position, are ignored. The list is handed over
     * through the manager's static slot, and the episode screen opens through
     * AdHelper.launchWithAd.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast39816_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast39816_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdHelper.launchWithAd(this, launcher);
    }

    /**
     * The index is set on this list before the service gets it, so the service starts at that
     * track. The item comes from the adapter, so nothing plays before an adapter exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setControlsEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // The cache service's indexOf result for the uri is sent as SEEK_TO only when it
                // is 0 or more.
                int seek = audioCacheService.indexOf(item.uri);
                if (seek >= 0) {
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // Cleared so showStatusText looks the title view up again after playback changes.
            trackTitleView = null;
            // When not bound yet, the same play intent is also used to bind, so the connection
            // callback can adopt the list.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The mode is applied to the player, then to the list, then written to a preferences file
     * opened by name; commit writes it synchronously. The menu handlers pass null, so they stay
     * silent, while the repeat indicator passes text to show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save it to the player's preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Falls back in order: the screen's list, then the player, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private String statusText;
    /**
     * The text is stored first, so it is saved on rotation even if the title view can't be found.
     */
    private void showStatusText(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * With nothing saved, position 0 is used, so the list opens at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row; NO_POSITION, as with an empty list, becomes 0. Playback
     * state and current track are stored alongside when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Both start true. shareEnabled gates the per-row share entry; shareMenuVisible keeps the
     * toolbar share action.
     */
    private boolean shareEnabled          = true;
    private boolean shareMenuVisible      = true;
    private boolean needRefreshAction; // something that we need Progress Indicator for

    /**
     * Set when the spinner is requested before the refresh item exists; onCreateOptionsMenu starts
     * the spinner late and clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Null until the menu is built, and whenever the refresh action is removed; the spinner
     * helpers check for it.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need a refresh action, that is, expandable
        // ones; others lose it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload gets the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int gotoCurrent = R.id.goto_current_track;
        boolean foundCurrent = false;
        MenuItem item = menu.findItem(gotoCurrent);
        if (item != null) {
            if (playlist != null && audioService != null) {
                // The item shows only when the player is on this list and the list has a current
                // index other than -1.
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                foundCurrent = isPlayingThis && currentIndex != -1;
            }
            item.setVisible(foundCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;

            case R.id.share:
                // The share text is built in order: the player's now-playing title unless it is
                // the no_track placeholder, plus the playing item's uri; failing that,
                // describeTrack of this list's current item; failing that, a generic line naming
                // this activity.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String stationName = audioService.getNowPlayingTitle();
                    if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, stationName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // For example, a title of "Ep 5" and a uri of "u" become listening_to("Ep
                        // 5") followed by " u".
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it once
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on: {
                // Shuffle choices are not handled here; handled stays false and the superclass
                // gets the item.
                Playlist.ShuffleMode algorithm = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode algorithm = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat choices need a list; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the episode screen at the playing track; otherwise the user gets the
                    // no_current_track toast.
                    if (isPlayingThis && currentIndex != -1) {
                        Intent intent2 = new Intent(this, Podcast39816_Episode.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("TRACK_INDEX", currentIndex);

                        Podcast39816_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent2);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
                break;
        }

        // Any id not handled above, or handled with false, goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the bound player is playing the same list as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gate context groups 1, 2 and 3, which onContextItemSelected maps to ringtone, notification
     * and alarm through sound types 1, 2 and 4.
     */
    private boolean allowGroup1Actions = false;
    private boolean allowGroup2Actions = false;
    private boolean allowGroup3Actions = false;

    /**
     * Every entry is added with its action as the group id and the row position as the item id;
     * onContextItemSelected reads both back, so the two methods must agree on the numbers. Entries
     * other than share need the cache service to be bound.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This branch covers network tracks that are neither local files nor cache
                // entries. Everything else, including local files and cached downloads, uses the
                // else branch.
                if (item != null && item.isNetworkTrack() && !item.isLocalFile() && !audioCacheService.hasEntry(item.uri)) {
                    if (downloadFeatureEnabled) {
                        // If this file is not already queued, downloading, downloaded or playing,
                        // offer to download it.
                        String uri = item.uri;
                        CacheItem.CacheItemStatus status;
                        boolean addDownloadContextMenu;
                        // status is assigned inside the condition, so each later comparison tests
                        // the same lookup.
                        addDownloadContextMenu = audioCacheService != null
                                && (status = audioCacheService.getItem(uri)) != CacheItem.CacheItemStatus.QUEUED
                                && status != CacheItem.CacheItemStatus.DOWNLOADING
                                && status != CacheItem.CacheItemStatus.DOWNLOADED
                                && status != CacheItem.CacheItemStatus.PLAYING;

                        if (addDownloadContextMenu) {
                            // "Download and play" is left out while the track is streaming; plain
                            // "download" is still offered.
                            if (audioCacheService.getItem(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // If this file is downloading, show the "cancel download" menu item.
                    boolean addCancelContextMenu;
                    String uri = item.uri;
                    // Cancel is offered only while a download is running.
                    addCancelContextMenu = audioCacheService != null
                                        && audioCacheService.getItem(uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if (addCancelContextMenu) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // If the item isn't cached locally add the ability to stream the item.
                    String streamUri = item.uri;
                    CacheItem.CacheItemStatus streamStatus;
                    boolean addStreamingContextMenu;
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    addStreamingContextMenu = audioCacheService != null
                            && (streamStatus = audioCacheService.getItem(streamUri)) != CacheItem.CacheItemStatus.STREAMING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheItemStatus.PLAYING;
                    if (addStreamingContextMenu) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent needs the player on this list and the row at the list's current
                    // index.
                    boolean isCurrent = audioService != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while the current row is playing or paused. Rewind is
                    // offered when the player is past position 0, or, for other rows, when the
                    // cache's indexOf for the uri is above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.indexOf(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrent = audioService != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);

                    // This branch reads the list's stored playbackState instead of asking the
                    // player.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is current and already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        // Pause is also offered while the current row is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.indexOf(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds an entry for the uri.
                    if (item != null && audioCacheService.hasEntry(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menu) {
        // The item id carries the row position; -1 means no row, and the superclass handles it.
        int position = menu.getItemId();
        if (position != -1) {
            Intent intent;
            switch (menu.getGroupId()) {
                // When the app may already write settings, only the storage permission is checked.
                // Otherwise the settings screen is requested first, and onActivityResult continues
                // with the storage step.
                case 1:
                    if (allowGroup1Actions) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, position);
                        }
                        else {
                            requestSettingsPermissionFor(1, position);
                        }
                    }
                    break;

                case 2:
                    if (allowGroup2Actions) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, position);
                        }
                        else {
                            requestSettingsPermissionFor(2, position);
                        }
                    }
                    break;

                case 3:
                    if (allowGroup3Actions) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, position);
                        }
                        else {
                            requestSettingsPermissionFor(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // intent stays null when the list or item is missing, so nothing starts
                        // and a toast explains why.
                        intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String share = describeTrack(item);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog for dialog 3 reads pendingItem to start the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isNetworkTrack() && !item.trackType.isLiveStream()) {
                            // The cache service starts playback through this pending intent once the download is done.
                            int next = RequestCodes.next();
                            PendingIntent play = Podcast39816.createPlayPendingIntent(this, playlist, position, item.title, next);
                            if (play != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // is sent as a service intent carrying the uri, an autoplay flag
                                // and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, play);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", play);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Downloads are refused for local and live-stream items, just as in group
                        // 11.
                        if (item != null && item.isNetworkTrack() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Stream and play both go through playTrack; the cache or player decides which
                // source is used.
                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the player is on this list and the row is the
                    // current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setControlsEnabled(true);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setControlsEnabled(true);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 18:
                    // For the current row the player seeks to 0 and the saved progress is reset.
                    // For any other row only the saved progress is reset. The list is redrawn only
                    // when something moved.
                    boolean movedSlider = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setControlsEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            }
                            movedSlider = true;
                        }
                        else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            movedSlider = true;
                        }
                    }
                    if (movedSlider) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the delete is sent as a DELETE
                                // service intent carrying the uri.
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menu);
            }
        }
        else {
            return super.onContextItemSelected(menu);
        }

        // Every handled group returns true, even when a disabled flag or a missing list meant
        // nothing happened.
        return true;
    }

    /**
     * Flags of 0 mean an existing pending intent with the same request code and an equal intent is
     * returned as it is; callers pass RequestCodes.next() to get a distinct one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the track index, the player type, the playlist id when there is one,
     * the manager's action prefix, an optional title, and a nested pending intent that loads the
     * saved JSON list. That lets the service rebuild the list when it no longer holds it.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX", Podcast39816_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }

        Intent loadIntent = Podcast39816_PlaylistManager.createLoadIntent(context,
                      "Podcast39816_playlist.json");

        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                context,
                                RequestCodes.next(),
                                loadIntent,
                                0));

        return intent;
    }

    /**
     * The request and action are stored first, because the rationale dialog and
     * onRequestPermissionsResult read them later. The request number (1, 2 or 3) doubles as the
     * permission request code.
     */
    private void requestStoragePermissionFor(int request, int action) {
        pendingPermissionRequest = request;
        pendingPermissionAction = action;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39816.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Podcast39816.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }

        // When permission is already granted the action runs at once. Request 3 maps to sound type
        // 4, the alarm; requests 1 and 2 keep their numbers.
        if (granted) {
            switch (request) {
                case 1:
                    setRingtoneOrAlarm(action, 1);
                    break;
                case 2:
                    setRingtoneOrAlarm(action, 2);
                    break;
                case 3:
                    setRingtoneOrAlarm(action, 4);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        // The switch request codes are the 1, 2, 3 values sent by requestStoragePermissionFor. An
        // empty grantResults array, which the platform sends when the request is interrupted,
        // counts as denied.
        switch (request) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionAction, 1);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionAction, 2);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingPermissionAction, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed on to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Stores the pending pair, then asks the user to grant write-settings access on the system
     * screen; onActivityResult picks the flow back up when that screen returns.
     */
    private void requestSettingsPermissionFor(int request, int action) {
        pendingPermissionRequest = request;
        pendingPermissionAction = action;

        // display a dialog that:
        // 1. explains why we need the permission, and
        // 2. offers a button that sends the user to the "manage write settings" screen for permission

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // generic list.
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings access only has to be granted from API 23 (M) on; older versions always
        // return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Called when a fetch finishes. The task fields are cleared at once, and the dialog work is
     * posted to the UI thread: the progress dialog is removed, the fields are filled, and the info
     * dialog opens scrolled to the top.
     */
    void loadTrackInfo(final AudioItem item, final DownloadResult result) {
        runningTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // DownloadResult.empty() is compared by identity, so only that shared instance counts as
        // "no result".
        if (result != null && result != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // For example, item title "Ep 5" and song title "Intro" give "Ep 5", two line
                // separators, then "Intro".
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any non-zero streamStatus counts as online.
            int statusId = result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;

            String statusStr = getString(statusId);
            String trackListenersStr = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String trackPeakListenersStr = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String trackMaxListenersStr = getString(R.string.metadata_max_listeners, result.maxListeners);
            String trackBitrateStr = getString(R.string.metadata_bitrate, result.bitrate);
            // The listener and bitrate block is built only for live streams; other tracks get an
            // empty string, which hides that section in the dialog.
            trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : statusStr + eol
                    + trackListenersStr + eol
                    + trackPeakListenersStr + eol
                    + trackMaxListenersStr + eol
                    + trackBitrateStr;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Blanks the track info fields, so nothing of the previous item is shown.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Compares a uri with the last one whose fetch failed. With lastBadHtml "a", "a" gives false
     * and "b" gives true; null always gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * These fields hold the info dialog's content and fetch state, and onSaveInstanceState writes
     * them out so the dialog survives a rotation.
     */
    boolean                     showingTrackInfo;
    AudioItem                   pendingItem;
    private View                trackInfoView;
    int                         trackInfoScrollY;
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String             lastBadHtml;
    BackgroundTask              runningTask;

    /**
     * Managed dialogs: id 2 is the track-info view, whose OK and cancel both clear
     * showingTrackInfo; id 3 is the indeterminate "getting track info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: { // currently playing tracks
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              showingTrackInfo = false;
                          } })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          } })
                     .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog ends the fetch and drops pendingItem, so
                        // no info dialog follows.
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog call, so each show of dialog 3 starts a new fetch
     * and each show of dialog 2 refreshes its view.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            updateTrackInfoView();
        }
        else if (dialogId == 3) {
            fetchTrackInfo();
        }
    }

    /**
     * Fills the info dialog's view from the trackInfo fields while the dialog is showing.
     */
    void updateTrackInfoView() {
            // Each section below is shown with its heading and divider only when its field is
            // non-empty, and hidden with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // An empty title is replaced by the track_has_no_title text, not hidden.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)    artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)    artistLine.setVisibility(View.GONE);
                    if (artistText != null)    artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine    = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)    albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)    albumLine.setVisibility(View.GONE);
                    if (albumText != null)    albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine    = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling earlier would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Runs when the progress dialog (3) is prepared, for pendingItem.
     */
    private void fetchTrackInfo() {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri failed last time is not fetched again; an empty result
                // is loaded instead, so the dialog shows just the item's title and description.
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        BackgroundTask.OnCompleteHandler onComplete = new BackgroundTask.OnCompleteHandler() {
                            @Override
                            public void onComplete(BackgroundTask task, DownloadResult result) {
                                loadTrackInfo(item, result);
                            }

                            @Override
                            public void onCancelled(BackgroundTask task) {
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }

                            @Override
                            public void onFailed(final BackgroundTask task, boolean isTimeout) {
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // Recording the failing uri makes the next request for it skip the
                                // network fetch.
                                lastBadHtml = item.uri;

                                final String message = isTimeout
                                        ? getString(R.string.error_timed_out)
                                        : task.getErrorMessage();

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Podcast39816.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(onComplete);
                        runningTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        loadTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    BackgroundTask.OnCompleteHandler onComplete = new BackgroundTask.OnCompleteHandler() {
                        @Override
                        public void onComplete(BackgroundTask task, DownloadResult result) {
                            loadTrackInfo(item, result);
                        }

                        @Override
                        public void onCancelled(BackgroundTask task) {
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                        @Override
                        public void onFailed(final BackgroundTask task, boolean isTimeout) {
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            final String message = isTimeout
                                    ? getString(R.string.error_timed_out)
                                    : task.getErrorMessage();

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast39816.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, under the list's folder when
                    // one is set; for example folder "pods" and uri "a.mp3" open "pods/a.mp3".
                    boolean isLocalFile = item.isAsset();
                    if (isLocalFile) {
                        AssetLoadTask task = new AssetLoadTask(onComplete);
                        runningTask = task;
                        try {
                            String filename = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            runningTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast39816.this, "File Open Exception: " + item.uri, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are fetched from their
                        // uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(onComplete);
                        runningTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so only a toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Podcast39816.this, "We didn't know what file to get track info for!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        if (request == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The pending action is resumed only if access was granted and both pending values
                // survived; otherwise the pair is cleared.
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionAction);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(request, result, intent);
    }

    /**
     * Returns true if the device has a telephone, or if there is no telephony service to ask.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telmgr == null || telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneOrAlarm(int index, int soundType) {
        // The checks run in order: external storage mounted, list present, valid index, item
        // found. Live streams are refused; ringtones (type 1) also need a device with a phone,
        // while notification and alarm sounds do not.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String soundName = describeRingtoneType(soundType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularPhone() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeStr = describeRingtoneType(soundType);
            String str = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr);
            Toast.makeText(Podcast39816.this, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a sound type into its display name; 1, 2 and 4 are the only values accepted, and any
     * other, such as 3, throws.
     */
    private String describeRingtoneType(int ringtoneType) {
        switch (ringtoneType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, the result is the title, then a bracketed list of whichever of album, artist
     * and date exist, then the uri. For example "Ep 5 (Album, Artist, <date>) u". Without a title,
     * only the uri is used. The whole text is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.date;

                // Build a subtitle from whichever of album, artist and year are present
                boolean mayHaveAlbum  = (album  != null && album .length() > 0);
                boolean mayHaveArtist = (artist != null && artist.length() > 0);
                boolean mayHaveYear   = (year   != null && year  .length() > 0);

                description = title;
                if (mayHaveAlbum || mayHaveArtist || mayHaveYear) {
                    description += " (";
                    if (mayHaveAlbum) {
                        description += album;
                        if (mayHaveArtist) {
                            description += ", " + artist;
                        }
                        if (mayHaveYear) {
                            Date date = DateParser.parse(year);
                            // The item's date text is parsed and shown as a short abbreviated
                            // date.
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (mayHaveArtist) {
                        description += artist;
                        if (mayHaveYear) {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (mayHaveYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }

                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the player and starts at its current index, or 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the player is on this list, previous and next go to the service. Otherwise
                // only the list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The mode is the opposite of the current one: SEQUENTIAL gives SHUFFLE, and
                // anything else gives SEQUENTIAL.
                Playlist.ShuffleMode wantedAlgorithm = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                              ? Playlist.ShuffleMode.SHUFFLE
                                              : Playlist.ShuffleMode.SEQUENTIAL;

                Playlist.ShuffleMode algorithm = wantedAlgorithm;
                int      textId       = algorithm == Playlist.ShuffleMode.SHUFFLE
                                        ? R.string.audio_shuffle_is_on
                                        : R.string.audio_shuffle_is_off;
                getString(textId);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step. With no list the mode counts as OFF, so the first tap sets
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the refresh item doesn't exist yet, the request is remembered and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even when there is no menu item, so a later menu build does
        // not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON list when it is no older than maxAgeMillis; the
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.action.LOAD", null, this, Podcast39816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39816_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.action.SAVE", null, this, Podcast39816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39816_playlist.json");
        // The list is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Podcast39816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private TextView          currentTimeView;
    private TextView          trackTitleView;
    private SeekBar           seekBar;
    private boolean           blinkVisible = false;
    /**
     * -1 means no auto-play request; onCreate sets it from the AutoPlayTrack extra on a fresh
     * start only.
     */
    private int               autoPlayTrack       = -1;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * While the player is playing, each run reposts itself 1000 ms later on the seek bar. A
     * position of -1 leaves the time label at "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatDurationMillis(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int               lastRotation = -1;

    private boolean           needsAutoStart;
    protected RecyclerView    recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both callers have just set playlist to newList. When the player's list differs from it but
     * is the same list, the player's position is found again in the new list. The track is looked
     * up by the player's index, then by matching item, then by uri. The player's state is copied
     * over, and the player then takes the new list.
     */
    private void updatePlayerPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.getEqualsPredicate();
                if (!playerList.matches((Object)playlist)) {
                    if (!playerList.isSamePlaylist(newList)) {
                        // A list that is not the same list is left alone, and the service keeps
                        // its own list.
                        return; // Playlists are not compatible.
                    }

                    // Find the track the player is on in the new list.
                    int playerTrack = playerList.getCurrentIndex();
                    // The player's index is trusted only when it still points at the item the
                    // player is actually on; otherwise the item is searched for in the new list.
                    if (playerTrack == -1
                            || !AudioItem.areSame(playerList.getItem(playerTrack), audioService.getCurrentItem())) {
                        AudioItem itemInService = audioService.getCurrentItem();
                        if (itemInService != null) {
                            playerTrack = newList.indexOf(itemInService);
                            if (playerTrack == -1) {
                                playerTrack = newList.indexOf(itemInService.uri);
                            }
                        }
                        else {
                            playerTrack = -1;
                        }
                    }

                    // An index not found stays -1 and fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newList.isValidIndex(playerTrack)) {
                        newList.setCurrentIndex(playerTrack);
                    }
                }

                // Carry over the player's state.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Update the audio service's copy of the list.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }
}
