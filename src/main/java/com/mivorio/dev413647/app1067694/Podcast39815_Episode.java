/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves the cache, unbinds and unregisters, so the service
 * fields are only usable between those calls. showTrack fills the views for currentTrackIndex and
 * pulls in the saved position and cache status. Buttons and menus become service calls or start
 * intents, and the receivers feed state, position, download progress and cache changes back into
 * the seek bar, status text, play/pause buttons and menu items.
 */
package com.mivorio.dev413647.app1067694;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev413647.app1067694.CacheItem.CacheItemStatus;

import java.util.Date;

public class Podcast39815_Episode extends MivorioActivity {
    /**
     * One checker shared by all instances of this screen; only isParentReachable consults it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Non-null only after the matching connection callback has run, and until onStop or a
     * disconnect clears it. Code that reaches the player or the cache tests these first, then
     * either falls back to a start intent or skips the step.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    // Set once bound to AudioService
    private boolean audioBound;
    // Set while a bind to AudioService is pending
    private boolean audioBinding;
    // Set once bound to AudioCacheService
    private boolean cacheBound;
    // Set while a bind to AudioCacheService is pending
    private boolean cacheBinding;
    /**
     * Episodes being shown. The list is loaded from Podcast39815_PlaylistManager, but when
     * isSamePlaylist matches it is swapped for the AudioService's own instance, so screen and
     * service read one current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode, -1 while none is shown. Only showTrack sets it, and only for an
     * index the playlist resolves to an item. It is saved under the key Track and read back in
     * onCreate.
     */
    private int currentTrackIndex = -1;
    /**
     * Mode used by the play button and context entry 15. onStart reloads it from
     * PodcastPreferences, and playEpisode uses it to choose between streaming and download-first
     * for remote episodes that are not cached.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareOption = true;
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the header texts. It keeps this starting value until
     * applyToolbarColor resolves one from the theme or receives one through onToolbarSwatchReady.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int swatchColor;
    private boolean blinkVisible;
    /**
     * Each tick flips the elapsed-time view. With blinkVisible false, a tick hides the view and
     * sets the flag; the next tick shows it and clears the flag, so the time flashes. startBlink
     * runs this for the playing, preparing and stopped states, and stopBlink halts it with the
     * view left visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Whether the download menu items may be shown
    private static boolean downloadOptionsEnabled = false;
    /**
     * Stays -1 until onCreate looks up the index ActivityLookup gives the Podcast39815 activity;
     * showTrack passes it to getActivityTitle.
     */
    int categoryId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes entirely from the shared checker, given this activity and a fixed key
        // string.
        return parentChecker.isReachable(this,
                "\u006D\u0061\u0074\u0065\u0072\u0069\u0061\u006C");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39815_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39815_activity_title);
        // The controls come from a ViewStub that is swapped for episode_controls; if inflation
        // returns nothing, the stub is hidden.
        ViewStub music = findViewById(R.id.music_controls);
        if (music != null) {
            music.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id the inflated root already has in episode_controls instead of
            // assigning a new one.
            music.setInflatedId(View.NO_ID);
            View v = music.inflate();
            if (v == null) music.setVisibility(View.GONE);
        }
        // Both buttons and the surrounding buttons view open the context menu on long press.
        // onCreateContextMenu builds that menu for the shown track.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (categoryId == -1) categoryId =
                ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39815");
        // A recreated activity gets its shown index back even when showTrack cannot run yet.
        // onStart shows that index once a playlist has been loaded.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        // With no restored track, the launching intent's TRACK_INDEX extra picks the episode, and
        // the playlist is read again from the manager.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra(
                        "TRACK_INDEX", -1);
                playlist = Podcast39815_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Resolves the tint and applies it to the control icons and header texts. -1 means: take the
     * toolbar_theme attribute's text color and pass it through applyTextAlpha. If that attribute
     * resolves to 0, the previous tint stays. Opaque white is also -1 as an int, so passing it
     * takes the theme path too. SRC_IN keeps only each icon's shape and fills it with the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, themeRes));
            }
        } else {
            toolbarColor = color;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(toolbarColor);
        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) statusView.setTextColor(toolbarColor);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(toolbarColor);
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(toolbarColor);
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(toolbarColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int original) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout header =
                    findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(original);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Plays the shown episode in the mode read from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; pausePlayback makes that check.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Held as fields so setPlayPauseVisible can swap these same two instances on the buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in reference. If get yields null, audioBound stays
            // false and nothing else runs.
            audioService = (AudioService)
                    ((ServiceBinder) service).reference.get();
            if (audioService == null) return;
            audioBound = true;
            refreshPlaybackUi();
            // Reconciles the two playlists. A service with an empty list gets this one. A matching
            // list replaces ours, so both sides share one instance. A different list is replaced
            // only when it is not preparing, playing or paused, so an episode list already in use
            // keeps its playback.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Same value as the PLAYER_TYPE sent in this file's intents; the STATE_CHANGED
                    // receiver and the branch below test for it.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current item depends on the service, so the menu is rebuilt now that
                // the service is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the elapsed time stops flashing.
                if (audioService != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // A screen without a playlist adopts the service's list and shows its current
                // track. This happens only when the list is non-empty, the player type is 2, and
                // the owner matches this class by full name or by containing ownerName.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    int playerType = audioService.playerType;
                    if (playerType == 2) {
                        // Adopt the service's playlist only if it belongs to this podcast
                        String className = Podcast39815_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.ownerClassName) ||
                                className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so later code treats the service as gone; the next onStart binds again.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the cache as bound even when get yields null. With a service, it loads the
            // cache data, then paints the shown track's cache status, saved progress and download
            // menu items.
            audioCacheService = (AudioCacheService)
                    ((ServiceBinder) service).reference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's own file into it.
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39815_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean isSamePlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist =
                                    audioService.getPlaylist();
                            isSamePlaylist =
                                    playlist.isSamePlaylist(servicePlaylist) &&
                                            audioService.trackIndex == currentTrackIndex;
                        }
                        if (!isSamePlaylist) {
                            // Only refresh the progress if there isn't an
                            // audio service, or the audio service isn't
                            // on this track.
                            refreshProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Fills the playlist from the manager only when none is held, so a list adopted from the
        // service survives a stop and restart. A kept index takes precedence over the intent's
        // TRACK_INDEX.
        if (playlist == null) playlist = Podcast39815_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on every start, so a change made on the preferences screen applies when the user
        // comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // audioBinding prevents a second bind while the first is still pending; onStop unbinds in
        // either state.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev413647.app1067694.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev413647.app1067694.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to rank it as important as this client.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39815_cache.dat");
        }
        // Each receiver field is null after onStop, so every start registers fresh receivers with
        // the in-process LocalBroadcastManager. Each filter names exactly the actions its
        // onReceive handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Before the audio connection arrives, audioService is null, so this only picks up the
        // seek bar. The connection callback calls it again once bound.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast39815_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int trackIndex = intent.getIntExtra(
                    "TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves cache state first, even when audioCacheService is null. It then unbinds both
        // pending and completed bindings, so no connection callback arrives after the stop.
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these makes the next use look the views up again. A null seekBar also ends the
        // positionUpdater loop.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Halts the blink timer with the elapsed time left visible before the activity is torn
        // down.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem =
                menu.findItem(R.id.goto_current_track);
        downloadItem =
                menu.findItem(R.id.download);
        cancelDownloadItem =
                menu.findItem(R.id.cancel_download);
        deleteItem =
                menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current shows only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown one. With the service on index 4
        // and this screen on 2 it shows; on 4 it hides.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();
                boolean enableGoToCurrent = isSamePlaylist &&
                        currentPlaylistIndex != -1 &&
                        currentPlaylistIndex != currentTrackIndex;
                goToCurrentItem.setVisible(enableGoToCurrent);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        // Download needs a remote, uncached episode whose state allows a start. Cancel needs the
        // same episode in a queued or downloading state. Delete needs a cached remote episode. All
        // three stay hidden without downloadOptionsEnabled, the cache service or a playlist.
        if (downloadOptionsEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean enableDownloadOptions = item != null && item.isRemote()
                    && !audioCacheService.hasEntry(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(enableDownloadOptions &&
                        canStartDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enableDownloadOptions &&
                        canCancelDownload(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasEntry(fileName));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Jumps to the playlist's current index. Once the playlist has been adopted from the
            // service, that index follows the service.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            // Acts only when the service holds this playlist. The cache position of the playlist's
            // current item goes back to 0. The seek bar and time text reset only when the service
            // is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The share text is the episode title, then in brackets whichever of artist, album and
            // formatted date are present, comma separated, then a space and the uri. An episode
            // titled Ep 5 with artist Host and no album or parsable date gives "Ep 5 (Host) "
            // followed by the uri. Without an item the activity title is used. Either result is
            // wrapped in the listening_to string.
            case R.id.share:
                String text = "";
                String audioTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String composer = audioItem.artist;
                        String album = audioItem.album;
                        String copyright = audioItem.date;
                        boolean hasComposer = composer != null && composer.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasCopyright = copyright != null && copyright.length() > 0;
                        if (hasComposer || hasAlbum || hasCopyright) {
                            title += " (";
                            if (hasComposer) {
                                title += composer;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasCopyright) {
                                    Date d = DateParser.parse(copyright);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasCopyright) {
                                    Date d = DateParser.parse(copyright);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasCopyright) {
                                Date d = DateParser.parse(copyright);
                                if (d != null)
                                    title += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title += " ";
                        text = title + audioItem.uri;
                        audioTitle = text;
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(
                        R.string.listening_to, audioTitle));
                startActivity(intent);
                return true;
            // Stop goes through a STOP intent to AudioService, and only when the service holds
            // this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Cancelling needs the bound cache service; without it the tap does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            // Without a bound cache service, the request goes out as a DOWNLOAD start intent
            // carrying the uri, with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFileName(), false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            // Without a bound cache service, deletion goes out as a DELETE start intent carrying
            // the uri.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences:
                Intent settingsActivity = new Intent(this,
                        PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Skips ids already in the menu, so repeated calls never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, stringId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() &&
                    !audioCacheService.hasEntry(getCurrentFileName())) {
                if (downloadOptionsEnabled && canStartDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (canCancelDownload(getCurrentFileName())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache state is none of streaming, downloading,
                // downloaded, playing or paused.
                String file = getCurrentFileName();
                CacheItemStatus state = audioCacheService != null ? audioCacheService.getItem(file) : CacheItemStatus.NONE;
                boolean hasProgress =
                        state == CacheItemStatus.STREAMING ||
                                state == CacheItemStatus.DOWNLOADING ||
                                state == CacheItemStatus.DOWNLOADED ||
                                state == CacheItemStatus.PLAYING ||
                                state == CacheItemStatus.PAUSED;
                if (!hasProgress)
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasEntry(getCurrentFileName())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        String file;
        switch (item.getItemId()) {
            case 15:
                playEpisode(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 14:
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // After the download, playback runs through a PendingIntent from
            // Podcast39815.createPlayPendingIntent. A fresh request code from RequestCodes.next
            // keeps it apart from earlier ones, because PendingIntents that differ only in extras
            // would otherwise match and be reused.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int next = RequestCodes.next();
                        PendingIntent callback = Podcast39815.createPlayPendingIntent(
                                this, playlist, currentTrackIndex, audioItem.title, next);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileName(), false,
                                    true, callback);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", callback);
                            startService(startIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFileName(), false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            case 19:
                file = getCurrentFileName();
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(file);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", file);
                    startService(startIntent);
                }
                return true;
            // Cancelling needs the bound cache service; no start intent is sent in its place.
            case 13:
                file = getCurrentFileName();
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(file);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Looks the seek bar up once and keeps it; onStop clears the kept reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's current index with the shown one, without any check on the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Adds to isPlaylistActive that the service's track index is the shown one. It does not check
     * that audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Any state except queued, downloading, downloaded or playing allows a start, NONE included.
     * Without a cache service the answer is false.
     */
    private boolean canStartDownload(String file) {
        if (audioCacheService == null) return false;
        CacheItemStatus state = audioCacheService.getItem(file);
        boolean canStart = state != CacheItemStatus.QUEUED &&
                state != CacheItemStatus.DOWNLOADING &&
                state != CacheItemStatus.DOWNLOADED &&
                state != CacheItemStatus.PLAYING;
        return canStart;
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItemStatus state = audioCacheService.getItem(file);
        boolean isDownloading = state == CacheItemStatus.DOWNLOADING;
        return isDownloading;
    }

    /**
     * Queued and downloading are the only states that count as cancellable.
     */
    private boolean canCancelDownload(String file) {
        if (audioCacheService == null) return false;
        CacheItemStatus state = audioCacheService.getItem(file);
        boolean canCancel = state == CacheItemStatus.QUEUED ||
                state == CacheItemStatus.DOWNLOADING;
        return canCancel;
    }

    /**
     * Acts only when the service holds this playlist on the shown track. The cache entry is marked
     * PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            int currentIndex = audioService.trackIndex;
            boolean isThisPlaylist = playlist.isSamePlaylist(servicePlaylist) &&
                    currentIndex == currentTrackIndex;
            if (isThisPlaylist) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileName(), CacheItemStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when there is no bar. playEpisode sends it as
     * SEEK_TO.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) seekPos = seekBar.getProgress();
        return seekPos;
    }

    /**
     * Chooses how to play the shown episode. Local files and resources play at once. Live streams
     * and other non-remote items do nothing. Remote ones need the cache service, otherwise a toast
     * appears. A cached copy plays. Otherwise STREAM mode plays from the network, and the other
     * mode requests a download flagged true after saving the seek position. Every play path sends
     * TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO, and stores that position in the cache.
     */
    private void playEpisode(PlaybackMode playbackMode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }
        // The service gets this playlist first, so the TRACK_INDEX in the intent indexes the same
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) return;
        Intent startIntent;
        if (item.isLocalFile() || item.isResource()) {
            startIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", position);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, position);
            showCacheStatus(CacheItemStatus.PLAYING);
            startAndBind(startIntent);
            return;
        }
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }
        if (audioCacheService != null) {
            boolean inCache = audioCacheService.hasEntry(item.uri);
            if (inCache) {
                startIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", position);
                audioCacheService.setProgress(item.uri, position);
                // The status reads STREAMING if the service is already streaming this same uri,
                // otherwise PLAYING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming()) {
                    showCacheStatus(CacheItemStatus.STREAMING);
                } else {
                    showCacheStatus(CacheItemStatus.PLAYING);
                }
                startAndBind(startIntent);
                return;
            }
            if (playbackMode == PlaybackMode.STREAM) {
                startIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", position);
                audioCacheService.setProgress(item.uri, position);
                // The reverse of the cached case: PLAYING if the service already plays this uri
                // from local storage, otherwise STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingLocal()) {
                    showCacheStatus(CacheItemStatus.PLAYING);
                } else {
                    showCacheStatus(CacheItemStatus.STREAMING);
                }
                startAndBind(startIntent);
            } else {
                // Download-first runs only when canStartDownload allows it, the uri is non-empty
                // and external storage is available. A false result from requestDownload shows a
                // toast.
                boolean canStart = canStartDownload(item.uri);
                if (canStart) {
                    String downloadFrom = item.uri;
                    if (downloadFrom != null && downloadFrom.length() > 0) {
                        if (CachePrefs.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.requestDownload(downloadFrom, true)) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this,
                    R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uri of the shown episode, used as the cache key throughout this screen. It is empty when
     * there is no playlist or no item at the index.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) fileName = item.uri;
        }
        return fileName;
    }

    /**
     * An empty or null name never matches, so broadcasts without a file are ignored even while no
     * episode is shown.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFileName());
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display string.
     */
    private void showCacheStatus(CacheItemStatus state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheItemStatus.STOPPED ||
                    state == CacheItemStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.toDisplayString(this));
            }
        }
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheItemStatus getCacheState(String uri) {
        CacheItemStatus state = CacheItemStatus.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getItem(uri);
        }
        return state;
    }

    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusMessage);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the screen to trackIndex; an index with no item returns before anything changes. It
     * fills title, track count, date and description, then cache status, duration, saved progress
     * and menu items, and finally the service's play state.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        currentTrackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parsable date shows as a span relative to now, at minute resolution. An unparsable one
        // is shown as written. No date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) titleView.setText(title);
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // Shown 1-based: index 0 of a 12-item playlist reads as 1 of 12 through the x_of_y
            // string.
            String trackText = getString(R.string.x_of_y, currentTrackIndex + 1,
                    playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
        TextView descView = (TextView) findViewById(R.id.description_text);
        if (descView != null) {
            // A null description shows the no_description string instead.
            if (description != null) {
                descView.setText(description);
            } else {
                descView.setText(getString(R.string.no_description));
            }
        }
        TextView artistNameView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistNameView != null) artistNameView.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistNameView != null) artistNameView.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
        }
        refreshCacheStatus(item.uri);
        CacheItemStatus state = getCacheState(item.uri);
        // The download bar stays only while this episode is downloading.
        if (state != CacheItemStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // duration is in seconds but the seek bar works in milliseconds, so 1800 s gives a max of
        // 1,800,000. A duration of 0 leaves the previous max and total time in place.
        if (item.duration > 0) {
            String durationString = TimeFormatter.formatDuration(
                    item.duration);
            setTotalTime(durationString);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the max is set, so refreshProgress only has to widen the max when the saved
        // position lies beyond it.
        refreshProgress(item.uri);
        updateGotoMenuItem();
        updateDownloadMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(
                ActivityLookup.getActivityTitle(this, categoryId)).append(")");
    }

    /**
     * Visible when the service holds this playlist and its current index differs from the shown
     * track. The menu is invalidated only on a change, so repeated calls stay cheap.
     */
    private void updateGotoMenuItem() {
        if (goToCurrentItem != null) {
            boolean wasVisible = goToCurrentItem.isVisible();
            boolean visible = audioService != null && currentTrackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != visible) {
                goToCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, and invalidates only if any of them
     * changed. The invalidation runs onPrepareOptionsMenu again, and its rules,
     * downloadOptionsEnabled included, set the final state.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFileName();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isRemote() &&
                    !audioCacheService.hasEntry(file);
            if (downloadItem != null) {
                boolean wasDownloadItemVisible = downloadItem.isVisible();
                boolean downloadVisible = isDownloadable && canStartDownload(file);
                if (wasDownloadItemVisible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasCancelItemVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadVisible = isDownloadable && isDownloading(file);
                if (wasCancelItemVisible != cancelDownloadVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasDeleteItemVisible = deleteItem.isVisible();
                boolean deleteVisible = item != null && item.isRemote() && audioCacheService.hasEntry(file);
                if (wasDeleteItemVisible != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    invalidate = true;
                }
            }
        } else {
            // No cache service or playlist: hide the download menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache's state wins unless it is NONE. During playback, a downloaded episode shows
     * DOWNLOADED, while one unknown to the cache shows the fallback PLAYING.
     */
    private CacheItemStatus getEffectiveState(String filename, CacheItemStatus currentState) {
        CacheItemStatus effectiveState =
                audioCacheService != null ?
                        audioCacheService.getItem(filename) : CacheItemStatus.NONE;
        if (effectiveState == CacheItemStatus.NONE) effectiveState = currentState;
        return effectiveState;
    }

    /**
     * Mirrors the STATE_CHANGED handling of AudioServiceReceiver for when showTrack runs without a
     * broadcast. Playing refreshes the bar and blinks. Paused stops blinking. Stopped resets the
     * bar. Preparing shows buffering for remote episodes that are not cached.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                startBlink();
                showCacheStatus(getEffectiveState(
                        getCurrentFileName(), CacheItemStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                showCacheStatus(CacheItemStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                showCacheStatus(getEffectiveState(
                        getCurrentFileName(), CacheItemStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote() &&
                            (audioCacheService == null ||
                                    !audioCacheService.hasEntry(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a bound cache service, so the old status text stays.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItemStatus state = audioCacheService.getItem(uri);
            showCacheStatus(state);
        }
    }

    /**
     * Applies the position saved in the cache; a value of 0 or less resets the seek bar.
     */
    private void refreshProgress(String uri) {
        // Example: with a max of 60000 and a saved 90000 ms, the max grows to 90000 before the
        // progress is set, so the bar does not clamp it.
        if (audioCacheService != null) {
            int position = audioCacheService.indexOf(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                String positionText = TimeFormatter.formatDurationMillis(position);
                setCurrentTime(positionText);
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Looks the bar up directly, and resets the time text to 0:00 even when no bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, and needs the service to do anything more. If the
     * service is prepared on the shown track, the bar takes the service's duration and position,
     * and a one-second updater starts while playing. Otherwise the saved cache position is shown.
     * The listener is attached again on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist != null &&
                    playlist.isSamePlaylist(servicePlaylist);
            boolean isCurrentFile = isSamePlaylist &&
                    audioService.trackIndex == currentTrackIndex;
            if (audioService.isPrepared() && isCurrentFile) {
                // The service reports duration and position in milliseconds, the same unit as the
                // bar's max set in showTrack.
                int trackDuration = audioService.getDuration();
                seekBar.setMax(trackDuration);
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.formatDurationMillis(seekPosition);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                    String time = "0:00";
                    setCurrentTime(time);
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    String time = TimeFormatter.formatDurationMillis(duration);
                    setTotalTime(time);
                } else {
                    String time = "0:00";
                    setTotalTime(time);
                }
                if (audioService.isPlaying()) {
                    // positionUpdater reschedules itself only while the service keeps playing.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.indexOf(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatDurationMillis(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags count. The service seeks only when it is on the shown track, but
                // the time text and the cache's saved position update in every case, so a drag on
                // a stopped episode sets where the next play starts.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist != null &&
                                playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentFile = isSamePlaylist &&
                                audioService.trackIndex == currentTrackIndex;
                        if (isCurrentFile) audioService.seekTo(progress);
                        String time = TimeFormatter.formatDurationMillis(progress);
                        setCurrentTime(time);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }
            });
            // Pause shows only when the service is playing the shown track.
            setPlayPauseVisible(audioService.isPlaying() &&
                    isSamePlaylist && isCurrentFile);
        }
    }

    /**
     * Polls the service every second to move the bar. The loop ends when the seek bar or service
     * is gone, when the service is neither playing nor paused, or after one tick while paused,
     * because rescheduling needs isPlaying.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // && binds tighter than ||, so this stops when either reference is null or the service
            // is neither playing nor paused.
            if (seekBar == null || audioService == null ||
                    !audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist != null &&
                        playlist.isSamePlaylist(servicePlaylist);
                boolean isCurrentFile = isSamePlaylist &&
                        audioService.trackIndex == currentTrackIndex;
                if (isCurrentFile) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatDurationMillis(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * true shows pause and makes a tap on the buttons view pause; false shows play and makes the
     * tap play.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Starts the service with the play intent, then binds with the same intent unless already
     * bound. When already bound the UI refreshes at once; otherwise the connection callback does
     * it.
     */
    private void startAndBind(Intent startIntent) {
        startService(startIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Handles AudioService broadcasts. STATE_CHANGED updates the controls only when the player
     * type is 2 and the reported item is the playlist's current item at the shown index; any other
     * state change resets the bar and shows play. POSITION_CHANGED moves the bar and saves the
     * position for the shown uri. TRACK_CHANGED follows the service to another track of this
     * playlist. ERROR shows the error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE",
                        0);
                AudioItem currentItem = intent.getParcelableExtra(
                        "com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws for a missing or unknown name, so STATE must carry the name
                    // of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlink();
                        showCacheStatus(getEffectiveState(getCurrentFileName(), CacheItemStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItemStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        showCacheStatus(getEffectiveState(getCurrentFileName(), CacheItemStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null ||
                                            !audioCacheService.hasEntry(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only the playing state refreshes the go-to-current item.
                    if (AudioService.PlaybackState.valueOf(stateName) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatDurationMillis(position);
                        setCurrentTime(time);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this action
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra(
                        "com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItemStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download progress for the shown track only, matched by its uri. The byte counts are longs,
     * but ProgressBar takes ints, so both go through toIntExact, which throws for a count past the
     * int range. The bar hides once progress reaches the total.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra(
                            "com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the bytes so far are shown
                    // and the bar is left alone.
                    if (total > 0) {
                        String progressText = TimeFormatter.formatByteProgress(context,
                                progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        int progressKilos = TimeFormatter.toIntExact(progress);
                        int totalKilos = TimeFormatter.toIntExact(total);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKilos);
                            downloadProgress.setProgress(progressKilos);
                            downloadProgress.setVisibility(
                                    progressKilos < totalKilos ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatByteSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    showCacheStatus(CacheItemStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItemStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. All actions are filtered to the shown uri except LOADED, which
     * reacts to either of the two cache files opened in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast39815_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    // DOWNLOADED and ALREADY_IN_CACHE both end the download display. The bar
                    // hides, the menu updates and the status reads downloaded before the cache
                    // record is written.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItemStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for "no live position for this track". In that case only the
                        // status is recorded, and no position is saved.
                        int position = isCurrentTrackPlaying() && audioService.isPrepared() ?
                                audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItemStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    // The deleted message stays for 4.5 s. After that the status goes back to
                    // playing, paused or the cache's state for the uri, and the menu items are
                    // recomputed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                boolean isPlaying =
                                        audioService.isPlaying();
                                boolean isPaused = audioService.isPaused();
                                if (isPlaying) showCacheStatus(CacheItemStatus.PLAYING);
                                else if (isPaused)
                                    showCacheStatus(CacheItemStatus.PAUSED);
                                else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getItem(getCurrentFileName()));
                            } else if (audioCacheService != null) {
                                showCacheStatus(audioCacheService.getItem(getCurrentFileName()));
                            }
                            updateDownloadMenuItems();
                        }
                    }, 4500);
                    Toast.makeText(Podcast39815_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    showCacheStatus(CacheItemStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItemStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFileName())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
                    if (statusName != null) {
                        // STATUS must name a CacheItemStatus constant; valueOf throws on anything else.
                        CacheItemStatus state = CacheItemStatus.valueOf(statusName);
                        showCacheStatus(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Leaves the time visible, so a pause never freezes it in the hidden phase.
     */
    private void stopBlink() {
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the time view already found through setCurrentTime; before that, the call does
     * nothing.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
