/*
 * Shows one episode from a shared podcast playlist and drives its playback and offline caching.
 * onStart binds an audio playback service and an audio cache service and registers three local
 * broadcast receivers; onStop releases all of them, so most methods must cope with either service
 * reference being null. The displayed item is tracked by trackIndex within the playlist taken from
 * Podcast39814_PlaylistManager or adopted from the audio service, and showTrack fills the header,
 * status, seek bar and menus for it. Play, pause, options-menu and context-menu actions call the
 * bound services directly, or send start-service intents carrying the same request when the cache
 * service is unbound. Broadcasts from the audio service, the file downloader and the cache service
 * update the status text, seek bar, progress bar and menu visibility, mostly only when they name
 * the displayed file or track.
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

import java.util.Date;

/**
 * Extends MivorioActivity by filling its hooks (analytics names, layout, toolbar and detail flags,
 * parent lookup) and managing its own services, views and receivers.
 */
public class Podcast39814_Episode extends MivorioActivity {
    /**
     * -1 means the index has not been looked up yet. onCreate fills it once from ActivityLookup,
     * and showTrack passes it to ActivityLookup.getActivityTitle.
     */
    int pageId = -1;
    /**
     * Index of the displayed item in playlist, or -1 when none is shown. Only showTrack assigns
     * it, and only after playlist.getItem returned an item for that index. It is saved as "Track"
     * and compared with audioService.trackIndex and playlist.getCurrentIndex to decide whether the
     * screen shows the track the service is on.
     */
    private int trackIndex = -1;
    /**
     * Starts true and is read only in onCreateOptionsMenu: true pins the share item to the toolbar
     * with an icon, false removes it from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Set from the binder in audioServiceConnection and cleared on disconnect or in onStop. Every
     * use checks it for null because it stays absent until the asynchronous bind completes.
     */
    private AudioService audioService;
    /**
     * True once a bind has been requested, even before the connection arrives, so a second onStart
     * does not bind again while the first bind is pending; onStop clears it together with
     * audioServiceBound.
     */
    private boolean audioServiceStarted;
    /**
     * True only after onServiceConnected obtained a live service reference from the binder.
     */
    private boolean audioServiceBound;

    /**
     * Same lifecycle as audioService: set by cacheServiceConnection, cleared on disconnect or in
     * onStop, and null-checked before use because menu, play and receiver code can run before the
     * bind completes.
     */
    private AudioCacheService audioCacheService;
    /**
     * Marks that onStart started and bound the cache service, so a repeat onStart skips that until
     * onStop resets it.
     */
    private boolean cacheServiceStarted;
    /**
     * Set by onServiceConnected even when the binder's reference yields null, so it records the
     * connection, not a usable service.
     */
    private boolean cacheServiceBound;

    /**
     * Playlist the displayed track belongs to. It comes from Podcast39814_PlaylistManager or is
     * adopted from the audio service, and isSamePlaylist against the service's playlist decides
     * whether this screen controls current playback.
     */
    private Playlist playlist;

    /**
     * Menu items cached by onCreateOptionsMenu. They stay null until the menu exists, so the
     * update methods check each one before changing its visibility.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Main-thread handler used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Views are found lazily on first use and cached. onStop sets statusText and seekBar back to
     * null, so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Background taken from the toolbar swatch, stored only when the swatch reports a colour other
     * than -1.
     */
    private int toolbarColor;
    /**
     * Colour applied to the control icons and texts; applyTextColor replaces this default with the
     * theme or swatch colour.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Download progress bar, looked up on first use by the downloader receiver or
     * hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Phase of the blink: the timer shows the current-time text when this is true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkActive;
    /**
     * Static, so one value is shared by all instances. It is read as a gate for the Download
     * options items and the two download entries of the context menu.
     */
    private static boolean blinkVisible;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receivers are registered with the local broadcast manager, so only broadcasts sent inside
     * this app through the same manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Single listener instances, so updatePlayPauseButtons can switch the buttons container
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39814_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates audio_episode_main; onCreate then inflates the music_controls stub inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    public Podcast39814_Episode() {
    }

    /**
     * Static checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and reads which track to show. The playlist, services and receivers are
     * set up later in onStart, so any step here that needs the playlist only runs when it is
     * already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39814_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
        // with its own id, and the stub is hidden if inflation yields no view.
        ViewStub mediaController = (ViewStub)findViewById(R.id.music_controls);
        if (mediaController != null) {
            mediaController.setLayoutResource(R.layout.episode_controls);
            mediaController.setInflatedId(View.NO_ID);
            View v = mediaController.inflate();
            if (v == null) {
                mediaController.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners and are registered for the context menu, so a long
        // press opens onCreateContextMenu with the playback and download entries.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The container only gets context-menu registration here; updatePlayPauseButtons later
        // sets its click listener to play or pause depending on state.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (pageId == -1) {
            pageId = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39814");
        }

        // Restores the index saved under "Track" by onSaveInstanceState. showTrack runs here only
        // if playlist is already set; otherwise onStart shows the restored index after fetching
        // the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                int currentIndex = trackIndex;
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                }
            }
        }

        // Falls back to the TRACK_INDEX extra when nothing was restored. This path also needs an
        // existing playlist, so for a fresh instance the extra is handled in onStart.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast39814_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTextColor to take the colour from the toolbar theme.
        applyTextColor(-1);
    }

    /**
     * With -1 it resolves the toolbar_theme attribute and, when that gives a resource, derives the
     * colour through ThemeUtils; if the attribute resolves to 0, the previous toolbarTextColor is
     * kept. Any other value is used as given. The result then tints the play and pause icons and
     * colours five text views.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, resId));
            }
        } else {
            toolbarTextColor = color;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon's shape in the colour while keeping its transparent areas.
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Receives the swatch colours. A background of -1 leaves the control and header backgrounds
     * unchanged, and a textColor of -1 makes applyTextColor fall back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(textColor);
    }

    /**
     * Fetches the playlist, shows a track, binds both services and registers the three receivers.
     * onStop undoes each of these steps, so any addition here needs its counterpart there.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched only when none is held, so one adopted from the audio service or
        // set by onNewIntent survives a stop and restart.
        if (playlist == null) {
            playlist = Podcast39814_PlaylistManager.getCurrentPlaylist();
        }
        // A track index kept from before, or restored from saved state, wins over the intent's
        // TRACK_INDEX extra.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a change made in PodcastPreferences applies to the play button
        // and to the Play context entry.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE and PLAYER_TYPE 2; it is
        // started only when the user plays, through startAudioService. The flag is set before
        // bindService so a repeat onStart does not bind twice while the connection is pending.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When still bound, the two cache files are reloaded directly, the same calls
            // onServiceConnected makes after a fresh bind.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39814_cache.dat");
        }

        // Each filter also carries CATEGORY_DEFAULT. The null check keeps a receiver from being
        // registered a second time.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // While audioService is still null this only caches the seek bar view; onServiceConnected
        // calls it again once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles a relaunch into this instance. setIntent makes later getIntent calls return the new
     * intent; the playlist is replaced only if the manager has one, and the displayed track
     * changes only for a TRACK_INDEX other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast39814_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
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
        super.onStop();

        // Saves the cache through requestSaveCache before audioCacheService is cleared below,
        // since the call receives that reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds when bound or when a bind is still pending, then clears both flags and the
        // reference so the next onStart binds again.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Broadcasts are not received while stopped; after a restart, onStart and the service
        // connections refresh the screen instead.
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

        // Clearing seekBar also ends the progressUpdater loop, which checks seekBar before
        // updating or reposting.
        statusText = null;
        seekBar = null;
    }

    /**
     * The blink timer is stopped first so no further tick changes the current-time text of a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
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

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stored under "Track" and read back in onCreate when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the episode menu and keeps the four items the update methods toggle later. With
     * showShareItem true the share item is always shown on the toolbar with the share icon;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to-current-track shows when the
     * service plays this playlist and its current index is set and differs from the displayed one:
     * current index 3 with trackIndex 1 shows it, with trackIndex 3 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            boolean isCorrectPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            goToCurrentTrackItem.setVisible(isCorrectPlaylist && currentIndex != -1 && currentIndex != trackIndex);
        }
        
        // Download items need blinkVisible, the cache service and a playlist. A remote item
        // without a cache entry shows Download when a download can start and Cancel while queued
        // or downloading; Delete shows for a remote item that has an entry. Without these
        // preconditions all three are hidden.
        if (blinkVisible && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasEntry(filename));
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Cancel needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            // Without a bound cache service the request goes as a DELETE start-service intent
            // carrying the URI in FROM_URI.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            // Downloads without autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Jumps to the playlist's current index; a toast reports when the playlist has no
            // current track or when there is no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            // Acts only when the service plays this playlist. It seeks the player to 0 and zeroes
            // the stored progress of the playlist's current item, which may differ from the
            // displayed track; the bar and time text reset only when the displayed track is the
            // active one.
            case R.id.rewind: {
                if (isCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Builds "title (artist, album, date) uri" from the parts present. Examples: artist A
            // only gives "T (A) uri"; album B and a date give "T (B, date) uri"; only a date gives
            // "T (date) uri". A date that DateParser cannot parse is left out but the parentheses
            // stay, so a lone unparseable date gives "T () uri".
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    // With a playlist, the share text replaces the activity title even when no
                    // item exists at trackIndex, which leaves it empty; only without a playlist is
                    // the activity title shared.
                    title = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is the listening_to string formatted with the chosen title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);

                return true;
            }

            // Stop is sent only when the service plays this playlist, so playback started for
            // another playlist is not stopped from here.
            case R.id.stop: {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Adds an item only when its id is absent, so entries already in the menu are not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleResId);
        }
    }

    /**
     * Entries depend on cache and playback state and appear only when both the cache service and a
     * playlist exist; otherwise only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(getCurrentFileUri());
            // Local or already cached tracks: Play unless this track is playing, Pause while it
            // plays, and Stop while it plays or is paused.
            if (!isDownloadable) {
                if (audioService != null) {
                    if (!isActiveTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PLAY_ITEM_ID, R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PAUSE_ITEM_ID, R.string.audio_context_menu_pause);
                    }
                    if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, STOP_ITEM_ID, R.string.audio_context_menu_stop);
                    }
                } else {
                    // isActiveTrack is false when audioService is null, so the short-circuit adds
                    // Play without ever calling audioService.
                    if (!isActiveTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PLAY_ITEM_ID, R.string.audio_context_menu_play);
                    }
                }

                // Rewind appears once the bar is past 0, whether that position came from playback
                // or from saved progress.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, REWIND_ITEM_ID, R.string.audio_context_menu_rewind);
                }

                if (audioCacheService.hasEntry(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, DELETE_ITEM_ID, R.string.audio_context_menu_delete);
                }
            } else {
                // Remote tracks not yet cached: the two download entries need blinkVisible and a
                // status that allows starting; Cancel appears while queued or downloading.
                if (blinkVisible && canStartDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY_ITEM_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, DOWNLOAD_ITEM_ID, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CANCEL_DOWNLOAD_ITEM_ID, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused.
                boolean canStream;
                String filename = getCurrentFileUri();
                if (audioCacheService != null) {
                    CacheItem.CacheItemStatus status = audioCacheService.getItem(filename);
                    canStream = status != CacheItem.CacheItemStatus.STREAMING && status != CacheItem.CacheItemStatus.DOWNLOADING && status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING && status != CacheItem.CacheItemStatus.PAUSED;
                } else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, STREAM_ITEM_ID, R.string.audio_context_menu_stream);
                }
                // isActiveTrack checks audioService first, so isPlaying and isPaused are only
                // reached when the service is bound.
                if (isActiveTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, PAUSE_ITEM_ID, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, STOP_ITEM_ID, R.string.audio_context_menu_stop);
                }

                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, REWIND_ITEM_ID, R.string.audio_context_menu_rewind);
                }

                if (audioCacheService.hasEntry(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, DELETE_ITEM_ID, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Ids of the entries added in onCreateContextMenu; onContextItemSelected dispatches on them
     * and passes any other id to super.
     */
    private static final int PLAY_ITEM_ID = 15;
    private static final int STREAM_ITEM_ID = 14;
    private static final int DOWNLOAD_AND_PLAY_ITEM_ID = 11;
    private static final int DOWNLOAD_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_ID = 13;
    private static final int PAUSE_ITEM_ID = 16;
    private static final int STOP_ITEM_ID = 17;
    private static final int REWIND_ITEM_ID = 18;
    private static final int DELETE_ITEM_ID = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Plays with the preferred mode read from PodcastPreferences in onStart.
            case PLAY_ITEM_ID: {
                play(playMode);
                getActivityTitleForAnalytics();
                return true;
            }

            // Forces streaming regardless of the preference.
            case STREAM_ITEM_ID: {
                play(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            // Starts a download that should play on completion. The PendingIntent gets a fresh
            // request code from RequestCodes.next, because PendingIntents that differ only in
            // extras would otherwise match and replace one another. Without a bound service the
            // same request goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent in
            // AUTOPLAY_INTENT.
            case DOWNLOAD_AND_PLAY_ITEM_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast39814.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            case DOWNLOAD_ITEM_ID: {
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case CANCEL_DOWNLOAD_ITEM_ID: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            // Pauses only when the service is on the displayed track.
            case PAUSE_ITEM_ID: {
                if (isActiveTrack()) {
                    pause();
                }
                return true;
            }

            // Same guard and intent as the options-menu Stop.
            case STOP_ITEM_ID: {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Same steps as the options-menu rewind, including zeroing the playlist's current item
            // rather than the displayed one.
            case REWIND_ITEM_ID: {
                if (isCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Same direct-or-intent delete as the options menu.
            case DELETE_ITEM_ID: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Ties the bound audio service to this screen's playlist and displayed state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; if it yields null, the connection is
            // ignored and audioServiceBound stays false.
            audioService = (AudioService)(((ServiceBinder) service).reference.get());
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Now that the service exists, the seek bar can take position and duration from it.
            setupSeekBar();

            // An empty service gets this playlist with player type 2. A different playlist
            // replaces the service's one only when that one is not Preparing, Playing or Paused,
            // so other playback keeps going. For the same playlist the screen adopts the service's
            // instance so both share one current index and playback state.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (!playlist.isSamePlaylist(currentPlaylist)) {
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = currentPlaylist;
                    }
                }
                // Recomputes the options menu now that go-to-current-track and the download items
                // can be evaluated against the service.
                supportInvalidateOptionsMenu();

                // If the displayed track is the playlist's current one and the service is paused
                // on that same item, the current time starts blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist yet, the service's one is adopted when it is non-empty,
                // belongs to player type 2 and its owner matches this class: the full class name
                // equals ownerClassName or contains ownerName. The service's current track is then
                // shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.playerType == 2) {
                    String className1 = Podcast39814_Episode.this.getClass().getName();
                    if (className1.equals(currentPlaylist.ownerClassName) || className1.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // audioServiceStarted stays true here, so onStart does not rebind until onStop has cleared
        // it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache state and applies it to the displayed track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)(((ServiceBinder) service).reference.get());
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects audio_cache.dat as the current cache file and merges
                // Podcast39814_cache.dat into it; AudioCacheServiceReceiver refreshes the menus
                // when either reports LOADED.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39814_cache.dat");

                AudioItem currentItem;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusForFile(currentItem.uri);
                        // Saved progress is restored only when the service is not already on this
                        // track; otherwise setupSeekBar takes the live position from the player.
                        boolean isCurrentTrackAlreadyPlaying;
                        if (audioService != null) {
                            isCurrentTrackAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        } else {
                            isCurrentTrackAlreadyPlaying = false;
                        }
                        if (!isCurrentTrackAlreadyPlaying) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Finds the bar once and caches it; returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and holds the same playlist, whichever track it is on.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's current index with the displayed one; the service is not
     * consulted.
     */
    private boolean isShowingCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Strictest match: service bound, same playlist, and the service's track index equal to the
     * displayed one.
     */
    private boolean isActiveTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * False without the cache service; otherwise true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so for example NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
        return status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING && status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item does not count as downloading here.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
        return status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
        return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Pauses only when the service is on the displayed track; the cache entry is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pause() {
        boolean isCurrentTrackAlreadyPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (isCurrentTrackAlreadyPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheItemStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Position in milliseconds from the bar, or 0 without one; play passes it as SEEK_TO and
     * stores it as the file's progress.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing for a missing playlist or an invalid index. The playlist goes to the service as
     * player type 2 before the item is chosen, so the PLAY intent's TRACK_INDEX refers to this
     * playlist.
     */
    private void play(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and resources play at once from the seek bar position, and that
                // position is stored as the file's progress.
                if (item.isLocalFile() || item.isResource()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showStatus(CacheItem.CacheItemStatus.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream()) {
                    // Live streams skip this branch and nothing happens; only remote, non-live
                    // items continue.
                    if (item.isRemote()) {
                        // Remote items need the cache service; a toast reports when it is not
                        // bound.
                        if (audioCacheService != null) {
                            // A cached item plays from the bar position; the status reads
                            // STREAMING if the service is already streaming this file, else
                            // PLAYING.
                            if (audioCacheService.hasEntry(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    showStatus(CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    showStatus(CacheItem.CacheItemStatus.PLAYING);
                                }
                                startAudioService(intent);
                            } else {
                                // Not cached and in stream mode: plays over the network; the
                                // status reads PLAYING only if the service already plays this file
                                // locally.
                                if (playbackMode == PlaybackMode.STREAM) {
                                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(item.uri, seekTo);
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
                                        showStatus(CacheItem.CacheItemStatus.PLAYING);
                                    } else {
                                        showStatus(CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    startAudioService(intent);
                                } else {
                                    // Otherwise the item is downloaded with autoplay, provided its
                                    // status allows a start, the URI is non-empty and external
                                    // storage is available; the bar position is stored first.
                                    // Example: status NONE sends the request, status DOWNLOADING
                                    // does nothing. A refused request shows a toast.
                                    if (canStartDownload(item.uri)) {
                                        String url = item.uri;
                                        if (url != null && url.length() > 0) {
                                            if (CachePrefs.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                                boolean started = audioCacheService.requestDownload(url, true);
                                                if (!started) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults to STREAM until onStart reads the preference.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Handles clicks on the play button, and on the container while not playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pause();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers and
     * isCurrentFile reject empty URIs, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        return "";
    }

    /**
     * Null or empty URIs never count as the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * STOPPED and READY clear the text; every other status shows its display string. The status
     * view is cached on first lookup.
     */
    private void showStatus(CacheItem.CacheItemStatus status) {
        TextView textView = statusText != null ? statusText : (statusText = (TextView)findViewById(R.id.status_text));
        if (textView != null) {
            if (status != CacheItem.CacheItemStatus.STOPPED && status != CacheItem.CacheItemStatus.READY) {
                textView.setText(status.toDisplayString(this));
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheItemStatus getCacheStatus(String filename) {
        return audioCacheService != null ? audioCacheService.getItem(filename) : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Writes free text such as byte progress, errors or buffering into the same view showStatus
     * uses.
     */
    private void showStatusText(String text) {
        TextView textView = statusText != null ? statusText : (statusText = (TextView)findViewById(R.id.status_text));
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at index and makes it the displayed track; an index without an item leaves
     * trackIndex and the screen unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String artist = "";
                String date = item.date;
                // A parseable date becomes a relative span at minute resolution with abbreviated
                // units and month; an unparseable one is shown raw, and an empty or missing one
                // hides the date view.
                if (date != null && date.length() > 0) {
                    Date releaseDate = DateParser.parse(date);
                    Date now = new Date();
                    if (releaseDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                } else {
                    date = "";
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // Shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to x_of_y.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // artist is set to "" above, so the artist heading, line and text end up hidden.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The progress bar stays only while the cache reports DOWNLOADING, so switching
                // tracks hides another file's progress.
                updateStatusForFile(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheItemStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds and the bar in milliseconds: 125 gives a total text from
                // formatDuration(125) and a bar max of 125000. A duration of 0 or less leaves the
                // previous total and max in place.
                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatDuration(item.duration);
                    setTotalTimeText(totalTime);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved progress, the menus and the play, pause and status from the service are
                // then refreshed for the new track.
                restoreProgress(item.uri);

                updateGoToCurrentTrackItem();
                updateDownloadMenuItems();
                updatePlaybackState();

                getActivityTitleForAnalytics();
                StringBuilder viewName = new StringBuilder();
                viewName.append("Podcast").append(" (").append(ActivityLookup.getActivityTitle(this, pageId)).append(")");
            }
        }
    }

    /**
     * Visible when the service plays this playlist and the displayed track is not its current one;
     * the menu is invalidated only when the visibility actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentState = goToCurrentTrackItem.isVisible();
            boolean newState = audioService != null && trackIndex != -1 && isCurrentPlaylist() && !isShowingCurrentTrack();
            if (currentState != newState) {
                goToCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu without the blinkVisible gate, and Cancel follows
     * DOWNLOADING only. The menu is invalidated only on a change, which matters because every
     * download progress broadcast calls this; the invalidation runs onPrepareOptionsMenu, which
     * then reapplies its own rules.
     */
    private void updateDownloadMenuItems() {
        boolean isInvalidationRequired = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(filename);
            if (downloadItem != null) {
                boolean currentState = downloadItem.isVisible();
                boolean newState = isDownloadable && canStartDownload(filename);
                if (currentState != newState) {
                    downloadItem.setVisible(newState);
                    isInvalidationRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentState = cancelDownloadItem.isVisible();
                boolean newState = isDownloadable && isDownloading(filename);
                if (currentState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    isInvalidationRequired = true;
                }
            }
            if (deleteItem != null) {
                boolean currentState = deleteItem.isVisible();
                boolean newState = item != null && item.isRemote() && audioCacheService.hasEntry(filename);
                if (currentState != newState) {
                    deleteItem.setVisible(newState);
                    isInvalidationRequired = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isInvalidationRequired = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isInvalidationRequired = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isInvalidationRequired = true;
            }
        }

        if (isInvalidationRequired) {
            supportInvalidateOptionsMenu();
        }
    }

  /**
   * Prefers the cache's status and uses alternative only for NONE or an unbound service: a
   * downloaded file that is playing shows DOWNLOADED, an uncached one shows PLAYING.
   */
  private CacheItem.CacheItemStatus resolveCacheStatus(String uri, CacheItem.CacheItemStatus alternative) {
      CacheItem.CacheItemStatus status = audioCacheService != null ? audioCacheService.getItem(uri) : CacheItem.CacheItemStatus.NONE;
      if (status == CacheItem.CacheItemStatus.NONE) status = alternative;
      return status;
    }

  /**
   * Applies the service's overall playback state to the buttons, seek bar, blinking and status,
   * with the same mapping AudioServiceReceiver uses for STATE_CHANGED. Preparing shows buffering
   * only for a remote item with no cache entry.
   */
  private void updatePlaybackState() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        stopBlinking();
        showStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheItemStatus.PLAYING));
      } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
        showStatus(CacheItem.CacheItemStatus.PAUSED);
      } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlinking();
        showStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheItemStatus.STOPPED));
      } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing) {
        stopBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote()) {
            boolean isAlreadyInCache = audioCacheService != null && audioCacheService.hasEntry(item.uri);
            if (!isAlreadyInCache) {
              showStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

    /**
     * Without the cache service the status text is left as it is.
     */
    private void updateStatusForFile(String uri) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getItem(uri));
        }
    }

    private void restoreProgress(String filename) {
        // indexOf gives the saved position for the file. Values above 0 move the bar; 0 or -1
        // reset it to the start.
        int progress = audioCacheService != null ? audioCacheService.indexOf(filename) : -1;
        if (progress > 0) {
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                // The max is raised to at least the position so setProgress is not clamped when no
                // duration has set it: with SeekBar's default max of 100, a saved 42000 ms raises
                // it to 42000.
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatDurationMillis(progress));
            }
        } else {
            resetProgress();
        }
    }

    /**
     * Moves the bar and time text to the start; the stored progress is not touched.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the cached bar and rebinds it to the service. With the service prepared on the
     * displayed track, max, position and total come from the player and progressUpdater is
     * scheduled while it plays; otherwise the position comes from the saved progress.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackAlreadyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrackAlreadyPlaying) {
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDurationMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.indexOf(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // A user drag seeks the player only when it is on this track, but always updates
                // the time text and stored progress, so a position chosen while idle becomes the
                // SEEK_TO of the next play.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (isActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatDurationMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            };

            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            boolean isPlaying = audioService.isPlaying();
            // Pause is shown only while the service plays this exact track.
            updatePlayPauseButtons(isPlaying && isCurrentTrackAlreadyPlaying);
        }
    }

    /**
     * Runs on the seek bar's queue once a second while the service plays, moving the bar only when
     * the service is on the displayed track. It stops rescheduling once playback is paused or
     * stopped, the service is gone, or onStop cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackAlreadyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (isCurrentTrackAlreadyPlaying) {
                    final int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Playing hides play, shows pause and makes a container click pause; not playing does the
     * reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        View view = buttonsView;
        if (view != null) {
            view.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both time setters look their view up once and do nothing when the layout lacks it.
     */
    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * Starts the service so it keeps running on its own, then binds if needed, setting
     * audioServiceStarted so onStart does not bind again. When already bound, onServiceConnected
     * will not fire again, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing, and the phase only flips
            // once it exists.
            if (timeCurrentText != null) {
                if (blinkActive) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkActive = !blinkActive;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts once the time view exists, and forces it visible so blinking never ends on the
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
                // State changes apply only for player type 2 when the displayed track is the
                // playlist's current one and the broadcast's item is that same item; any other
                // state change resets the bar, shows Play and stops blinking.
                boolean isCurrentTrackAlreadyPlaying = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrackAlreadyPlaying) {
                    // The STATE extra must hold a PlaybackState constant name, since valueOf
                    // throws on anything else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        showStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheItemStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showStatus(CacheItem.CacheItemStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheItemStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean isAlreadyInCache = audioCacheService != null && audioCacheService.hasEntry(item.uri);
                                if (!isAlreadyInCache) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // After a switch to Playing the go-to-current-track item is rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else {
                // Position updates for the displayed file move the bar and are stored as that
                // file's progress.
                if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                    if (isCurrentFile(filename)) {
                        final int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);

                        SeekBar seekBar = getSeekBar();
                        if (seekBar != null) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(filename, position);
                        }
                    }
                } else {
                    // Now-playing text changes are received but need no update on this screen.
                    if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    } else {
                        // A changed index is followed only when the service plays this playlist.
                        if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                            final int newIndex = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
                            if (newIndex != trackIndex && isCurrentPlaylist()) {
                                showTrack(newIndex);
                            }
                        } else {
                            // Playback errors show ERROR whenever the service is bound, without a
                            // track check.
                            if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                                if (audioService != null) {
                                    showStatus(CacheItem.CacheItemStatus.ERROR);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to file-download broadcasts whose FROM_URI names the displayed file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows bytes of total and the bar uses the byte
                    // counts: 512 of 2048 sets max 2048 and progress 512 and stays visible; at
                    // 2048 of 2048 it is hidden. A total of 0 shows only the byte count.
                    if (total > 0) {
                        showStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int downloaded = TimeFormatter.toIntExact(progress);
                        final int total2 = TimeFormatter.toIntExact(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total2);
                            downloadProgress.setProgress(downloaded);
                            downloadProgress.setVisibility(downloaded < total2 ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusText(TimeFormatter.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else {
                // Cancel and error both hide the progress bar; an error shows its message when one
                // came, else the generic ERROR status.
                if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                        showStatus(CacheItem.CacheItemStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheItem.CacheItemStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts, matching on the displayed file for every action except
     * LOADED.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED for either file loaded in onServiceConnected refreshes the download items.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast39814_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-in-cache are treated alike: bar hidden, menus and status
                // refreshed, and the entry marked DOWNLOADED.
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    showStatus(CacheItem.CacheItemStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "service not on this track". In that case only the status is
                        // written and the stored progress is left as it was.
                        int seekProgress = isActiveTrack() ? audioService.getCurrentPosition() : -1;
                        if (seekProgress != -1) {
                            audioCacheService.setProgressAndStatus(uri, seekProgress, CacheItem.CacheItemStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // Shows the deleted text and a toast, then after 4500 ms replaces the text
                    // with the playback or cache status and refreshes the menus.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Playback state wins over cache status while the service
                                        // plays or is paused.
                                        showStatus(CacheItem.CacheItemStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheItemStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheItemStatus status = audioCacheService.getItem(getCurrentFileUri());
                                            showStatus(status);
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheItemStatus status = audioCacheService.getItem(getCurrentFileUri());
                                        showStatus(status);
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast39814_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED; unlike the downloader's cancel, the
                // progress bar is left as it is.
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    showStatus(CacheItem.CacheItemStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheItem.CacheItemStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in FILE rather than FROM_URI, and STATUS must hold
                // a CacheItemStatus constant name for valueOf.
                String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusString);
                        showStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

}
