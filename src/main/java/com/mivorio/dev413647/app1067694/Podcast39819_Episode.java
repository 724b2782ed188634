/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download or delete it. The activity shares four pieces of state with the two services it binds:
 * the playlist, the shown trackIndex, the audio service and the cache service. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * Between those calls, the service connection callbacks and the receivers update the play/pause
 * buttons, seek bar, status text and menu items through showTrack, updateSeekBar, syncWithService
 * and updateCacheMenuItems. Each cache lookup is keyed by the shown item's uri, taken from
 * getCurrentFileName.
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
 * Detail screen for a single podcast episode, with playback and download controls.
 */
public class Podcast39819_Episode extends MivorioActivity {
    /**
     * Holds -1 until onCreate resolves it, so the lookup runs once per instance. showTrack later
     * passes it to ActivityLookup.getActivityTitle.
     */
    int appLabelIndex = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
     * changes it, and only after getItem returned an item for the new index. onSaveInstanceState
     * stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Gates the Download, Cancel download and Delete options items and the two download context
     * entries. While it is false they stay hidden.
     */
    private static boolean downloadEnabled;
    /**
     * When true, the share item is pinned to the toolbar with its own icon. Otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShare = true;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart. The play button
     * and the Play context entry pass it to playTrack. STREAM plays an uncached remote episode at
     * once, and any other mode requests a download instead.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Views looked up lazily on first use. statusText and seekBar are nulled in onStop, so they
     * are found again after a restart.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Used only to put back the normal status text 4500 ms after a Deleted broadcast.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them for null first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * audioService comes from the binder in audioConnection. audioBound turns true once it
     * connects. audioBindPending is true from bindService until the connection, so onStart does
     * not bind twice. onStop clears all three.
     */
    private AudioService audioService;
    private Playlist playlist;
    private boolean audioBound;
    private boolean audioBindPending;

    /**
     * Colour used for the control icons and texts until applyTint works out one from the theme or
     * the swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers it, and
     * onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * One listener instance each, shared by the play button, the pause button and buttonsView.
     * setPlayPauseVisible swaps which one buttonsView uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about reachability, using "material" as the key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout. audio_episode_main must hold the
        // music_controls stub and every id looked up below.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39819_activity_title);

        // Replaces the music_controls stub with the episode_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps whatever id its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are registered for context menus, so a long press opens the play/download
        // menu that onCreateContextMenu builds.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }

        // -1 means not yet resolved. A value already set is kept.
        if (this.appLabelIndex == -1) {
            // Resolve the label id for this podcast.
            this.appLabelIndex = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39819");
        }

        // onSaveInstanceState always writes "Track", so a -1 saved when no episode was shown comes
        // back as -1 and the intent is consulted in onStart.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }
        if ((playlist != null) && (trackIndex == -1)) {
            // Pick up track index from the intent.
            Intent intent = getIntent();
            if (intent != null) {
                // The TRACK_INDEX extra defaults to -1 when the intent lacks it.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39819_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // The same banner load runs again from onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // make volume key control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyTint to take the colour from the toolbar theme. onToolbarSwatchReady
        // applies the real tint later.
        applyTint(-1);
    }

    /**
     * Sets tintColor, either from the argument or, for -1, from the toolbar theme's text colour
     * with text alpha applied. It then paints the play and pause icons and five text views with
     * it. If the theme attribute resolves to 0, tintColor keeps its earlier value.
     */
    private void applyTint(int tint) {
        // -1 means: take the tint from the toolbar theme.
        if (tint == -1) {
            int theme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, theme));
            }
        } else {
            tintColor = tint;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with tintColor.
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // A swatch of -1 means no colour was extracted, so both backgrounds keep their current
        // colour and only the tint is reapplied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A tint of -1 falls back to the theme colour inside applyTint.
        applyTint(tint);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This local shadows the field and only carries the intent's index.
        int trackIndex = -1;
        // The playlist comes from Podcast39819_PlaylistManager the first time. Later starts keep
        // the instance, which audioConnection may have swapped for the service's own copy.
        if (playlist == null) {
            playlist = Podcast39819_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // An index already shown, or restored from the bundle, wins over the intent. Returning
            // to the screen therefore keeps the same episode.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                // Pick up track index from the intent.
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read again on every start, so a mode changed on the preferences screen applies as soon
        // as the user comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindPending stops a second bind between bindService and onServiceConnected. onStop
        // clears it.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            // The bind intent carries player type 2. playTrack and audioConnection write the same
            // value, and AudioServiceReceiver ignores state changes whose player type differs.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheStarted guards the start-and-bind pair the way audioBindPending guards the audio
        // bind. When already bound, only the cache data is reloaded: audio_cache.dat is made the
        // current file and Podcast39819_cache.dat is merged into it, the same two steps
        // cacheConnection runs on connect.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The service is started as well as bound, so unbindService in onStop does not by
            // itself end it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39819_cache.dat");
        }

        // Register for broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this only looks up the seek bar. The
        // full update comes from audioConnection once the service connects.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Update the activity's intent. Any following getIntent() calls
        // will return this intent.
        if (intent != null) {
            setIntent(intent);

            // A null playlist from the manager keeps the one already held.
            Playlist playlist = Podcast39819_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the episode on screen unchanged.
            if (index != -1) {
                showTrack(index);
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

        // Unbind and deregister.
        AudioCacheService.requestSaveCache(this, cacheService);
        // The pending flag is included because bindService has already registered audioConnection
        // even if onServiceConnected has not run yet.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater chain, which reposts itself only while
        // seekBar is non-null. Both views are found again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink toggling before the activity is torn down.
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

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Read back as "Track" in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps the items so updateGotoItem and updateCacheMenuItems can change their visibility
        // without waiting for onPrepareOptionsMenu.
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            // Go to current track shows only when the service holds this playlist, the playlist
            // has a current index, and that index differs from the shown one. For example, with
            // track 3 shown and current index 5 it is visible, and tapping it shows track 5.
            if ((playlist == null) || (audioService == null)) {
                // Enable only if there's a current track.
                gotoItem.setVisible(false);
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible((samePlaylist && (index != -1) && (index != trackIndex)));
            }
        }
        // An item is downloadable when it is remote and has no cache entry. Download then also
        // needs a status that allows starting, Cancel needs QUEUED or DOWNLOADING, and Delete
        // needs a remote item that is cached. updateCacheMenuItems applies the same rules, except
        // that its Cancel check looks for DOWNLOADING only.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = ((item != null) && (item.isRemote()) && (!cacheService.hasEntry(fileName)));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canStartDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(((item != null) && (item.isRemote()) && (cacheService.hasEntry(getCurrentFileName()))));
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
        boolean handled;
        switch (item.getItemId()) {
            // Without a bound cache service this does nothing, yet the item still counts as
            // handled.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                handled = true;
                break;
            case R.id.delete:
                // When the cache service is not bound, the same request goes to it as a DELETE
                // action carrying the episode uri as FROM_URI.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.download:
                if (cacheService != null) {
                    // false here matches the AUTOPLAY false sent on the unbound path, so the
                    // episode is only downloaded and not played.
                    cacheService.requestDownload(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's own current index decides the target. -1 means nothing is
                    // current, and a toast says so.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.rewind:
                // Acts only when the service holds this playlist. It rewinds the service and
                // clears the saved position of the playlist's current item. The seek bar is reset
                // only when the service is on the episode shown here.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServicePlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                handled = true;
                break;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out empty parts and any date
                // DateParser cannot read. For example, with title T, artist A, no album and a
                // parsable date D, the text is "T (A, D) uri". Without a playlist the activity
                // title is shared instead. Either way the text is wrapped with
                // R.string.listening_to.
                String shareText = "";
                String appName = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        shareText = title + audioItem.uri;
                    }
                    appName = shareText;
                }
                Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
                startActivity(myIntent);
            }
            handled = true;
            break;
            case R.id.stop:
                // STOP goes to the service as an action intent, and only when the service holds
                // this playlist.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Adds an entry only when its id is not in the menu yet. The overlapping branches of
     * onCreateContextMenu, and entries with the same id from super, therefore never produce
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when both the cache service and the playlist exist. Otherwise the
        // menu holds just the header and what super added.
        if ((cacheService != null) && (playlist != null)) {
            // Downloadable files that aren't cached yet
            AudioItem audioItem = playlist.getItem(trackIndex);
            // First branch: a remote episode with no cache entry yet, which can be downloaded,
            // streamed or controlled while it plays.
            if ((audioItem != null) && audioItem.isRemote() && (!cacheService.hasEntry(getCurrentFileName()))) {
                if ((downloadEnabled) && (this.canStartDownload(getCurrentFileName()))) {
                    addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheItemStatus status = getCacheStatus(this.getCurrentFileName());
                // Stream is offered unless the cache already shows the file as streaming,
                // downloading, downloaded, playing or paused.
                boolean canStream = ((cacheService != null) && (status != CacheItem.CacheItemStatus.STREAMING) && (status != CacheItem.CacheItemStatus.DOWNLOADING) && (status != CacheItem.CacheItemStatus.DOWNLOADED) && (status != CacheItem.CacheItemStatus.PLAYING) && (status != CacheItem.CacheItemStatus.PAUSED));
                if (canStream) {
                    addMenuItem(menu, MENU_ID_STREAM_TRACK, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this very track and playing. Stop also accepts
                // a paused player.
                if (isServicePlayingThisTrack() && (audioService.isPlaying())) {
                    addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Cached or non-downloadable files
                if (audioService != null) {
                    if (!(isServicePlayingThisTrack() && (audioService.isPlaying()))) {
                        addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isServicePlayingThisTrack() && (audioService.isPlaying())) {
                        addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!(isServicePlayingThisTrack() && (audioService.isPlaying()))) {
                        addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            // seekBar can be null between onStop and the next lookup, and then Rewind is not
            // offered.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete depends only on a cache entry existing for the uri, whichever branch ran
            // above.
            if (cacheService.hasEntry(getCurrentFileName())) {
                addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        // A fresh request code from RequestCodes keeps this PendingIntent from
                        // being matched with another PendingIntent built from an equal Intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast39819.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
                        if (cacheService != null) {
                            // The bound path asks the service directly, with autoplay on and the
                            // play intent attached. The unbound path sends a DOWNLOAD action
                            // carrying the same three values as extras.
                            cacheService.startDownload(getCurrentFileName(), false, true, playIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                            serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case MENU_ID_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case MENU_ID_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                handled = true;
                break;
            case MENU_ID_STREAM_TRACK:
                // Streams even when the preferred mode is not STREAM. The Play entry below uses
                // the preference.
                this.playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENU_ID_PLAY:
                this.playTrack(playbackMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case MENU_ID_PAUSE:
                // Pauses only when the service is on this track, which pausePlayback checks again
                // itself.
                if (isServicePlayingThisTrack()) {
                    pausePlayback();
                }
                handled = true;
                break;
            case MENU_ID_STOP:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                handled = true;
                break;
            case MENU_ID_REWIND:
                // Same steps as the Rewind options item.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServicePlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                handled = true;
                break;
            case MENU_ID_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Looks the bar up lazily. updateSeekBar and resetProgress also assign the field, and callers
     * use the field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds a playlist equal to this one by isSamePlaylist, whichever
        // track it is on.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index, not the service's track index.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isServicePlayingThisTrack() {
        // Narrower than isServicePlayingPlaylist: the service's trackIndex must also equal the
        // shown index. This says nothing about whether audio is actually running.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    /**
     * False without a cache service. Otherwise a download may start unless the file is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so STREAMING, PAUSED, CANCELLED or ERROR allow one.
     */
    private boolean canStartDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = cacheService.getItem(fileName);
        return ((status != CacheItem.CacheItemStatus.QUEUED)
                && (status != CacheItem.CacheItemStatus.DOWNLOADING)
                && (status != CacheItem.CacheItemStatus.DOWNLOADED)
                && (status != CacheItem.CacheItemStatus.PLAYING));
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getItem(fileName) == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = cacheService.getItem(fileName);
        // Covers both the queued and the active phase, so Cancel stays offered before the transfer
        // begins.
        return ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING));
    }

    private void pausePlayback() {
        // Same test as isServicePlayingThisTrack. When it passes, the cache entry is marked PAUSED
        // before the PAUSE action is sent to the service.
        boolean pausePlaying = ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.trackIndex == trackIndex));
        if (pausePlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileName(), CacheItem.CacheItemStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }
    /**
     * Reads the bar position in milliseconds, since showTrack and updateSeekBar set its max in
     * milliseconds. Returns 0 when no bar is found.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }
    private void playTrack(PlaybackMode playbackMode) {
        // Nothing happens unless the playlist holds an item at trackIndex.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // Hands this playlist to the service first, so the TRACK_INDEX sent in the PLAY action
            // points into it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled resources play at once, starting from the bar's current
                // position. That position is also stored as the file's progress, so
                // refreshProgress can restore it later.
                if (item.isLocalFile() || item.isResource()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, progress);
                    }
                    setCacheStatusText(CacheItem.CacheItemStatus.PLAYING);
                    startPlayback(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        // A remote episode with a cache entry plays through the service.
                        if (cacheService.hasEntry(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            // The status reads STREAMING when the service is already streaming
                            // this same file, and PLAYING otherwise.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                                setCacheStatusText(CacheItem.CacheItemStatus.STREAMING);
                            } else {
                                setCacheStatusText(CacheItem.CacheItemStatus.PLAYING);
                            }
                            startPlayback(intent);
                        } else {
                            // Uncached and in STREAM mode: the service plays straight from the
                            // remote uri.
                            if (playbackMode == PlaybackMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", progress);
                                cacheService.setProgress(item.uri, progress);
                                // Here the status reads PLAYING only when the service is already
                                // playing a local copy of this file, and STREAMING otherwise.
                                if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocal())) {
                                    setCacheStatusText(CacheItem.CacheItemStatus.PLAYING);
                                } else {
                                    setCacheStatusText(CacheItem.CacheItemStatus.STREAMING);
                                }
                                startPlayback(intent);
                            } else {
                                // Any other mode downloads first. The position is stored
                                // beforehand, and requestDownload gets true here, whereas the
                                // plain Download items pass false.
                                if (canStartDownload(item.uri)) {
                                    String fileName = item.uri;
                                    if ((fileName != null) && (fileName.length() > 0)) {
                                        if (CachePrefs.isExternalStorageAvailable()) {
                                            int progress = getSeekProgress();
                                            cacheService.setProgress(item.uri, progress);
                                            if (!cacheService.requestDownload(fileName, true)) {
                                                // Could not start download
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
                        // A remote episode cannot be played or downloaded without the bound cache
                        // service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the shown item's uri, which is the key used for every cache lookup in this activity.
     * Without a playlist or an item it returns the empty initial value.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    private boolean isCurrentFile(String fileName) {
        // Null or empty names never match, so a broadcast without a file name is ignored.
        return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()));
    }

    private void setCacheStatusText(CacheItem.CacheItemStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other status shows its display string.
            if ((status == CacheItem.CacheItemStatus.STOPPED) || (status == CacheItem.CacheItemStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.toDisplayString(this));
            }
        }
    }

    /**
     * NONE stands for "no cache service", as well as for whatever the service reports.
     */
    private CacheItem.CacheItemStatus getCacheStatus(String fileName) {
        if (cacheService != null) {
            return cacheService.getItem(fileName);
        } else {
            return CacheItem.CacheItemStatus.NONE;
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the playlist has an item at index. trackIndex changes only after that
     * check, so a bad index leaves the previous episode on screen.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units. An unparsable one is shown as stored. No date hides the date line.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // Shown 1-based: trackIndex 0 in a playlist of 12 gives the arguments 1 and
                    // 12.
                    String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (text != null) {
                        text.setText(dateString);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    if (description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                text = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The cache status is shown first. syncWithService at the end overwrites it with
                // the live player state when the service is bound.
                refreshStatus(item.uri);

                CacheItem.CacheItemStatus status = getCacheStatus(item.uri);
                // The download progress bar stays only while this episode is downloading.
                if (status != CacheItem.CacheItemStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is in seconds. The bar works in milliseconds, so 90 seconds gives
                // a max of 90000 while the total time shows formatDuration of 90.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restores the saved position, or resets the bar when there is none.
                refreshProgress(item.uri);

                // Menu visibility is brought up to date for the new episode before the player
                // state is applied.
                updateGotoItem();
                updateCacheMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                // Screen name for analytics; built but not used.
                new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, this.appLabelIndex)).append(")");
            }
        }
    }

    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean isVisible = gotoItem.isVisible();
            // Visible only while the service holds this playlist and the playlist's current index
            // is not the shown track.
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isServicePlayingPlaylist() && !isCurrentTrack();
            // The menu is invalidated only on an actual change, which avoids rebuilding it on
            // every call.
            if (isVisible != shouldBeVisible) {
                gotoItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete visibility rules of onPrepareOptionsMenu to the
     * captured items. It invalidates the menu at most once per call, and only when an item
     * actually changed.
     */
    private void updateCacheMenuItems() {
        boolean needsInvalidate = false;
        if ((cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = ((item != null) && (item.isRemote()) && (!cacheService.hasEntry(fileName)));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canStartDownload(fileName);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // The check is for DOWNLOADING only, so a QUEUED file does not make Cancel visible
                // from here.
                boolean shouldBeVisible = downloadable && isDownloading(fileName);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && (item.isRemote()) && (cacheService.hasEntry(getCurrentFileName()));
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache's status wins unless it is NONE, and NONE is also the result when the service is
     * not bound. For example, a cached file shows DOWNLOADED while it plays, and a file without an
     * entry falls back to the given default, such as PLAYING.
     */
    private CacheItem.CacheItemStatus statusOrDefault(String fileName, CacheItem.CacheItemStatus status) {
        CacheItem.CacheItemStatus currentStatus = CacheItem.CacheItemStatus.NONE;
        if (cacheService != null) {
            currentStatus = cacheService.getItem(fileName);
        }
        return (currentStatus != CacheItem.CacheItemStatus.NONE) ? currentStatus : status;
    }

    /**
     * Copies the bound service's state onto the screen. It uses the same mapping
     * AudioServiceReceiver applies to STATE_CHANGED: Playing updates the bar, Paused blinks the
     * time, Stopped resets the bar, and Preparing shows buffering for a remote file not yet
     * cached.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Reflect the current state of the audio player.
            this.setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopBlink();
                setCacheStatusText(statusOrDefault(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startBlink();
                setCacheStatusText(CacheItem.CacheItemStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.stopBlink();
                setCacheStatusText(statusOrDefault(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && (item.isRemote()) && ((cacheService == null) || (!cacheService.hasEntry(item.uri)))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void refreshStatus(String fileName) {
        if (cacheService != null) {
            // No change to the text when the cache service is not bound.
            CacheItem.CacheItemStatus status = cacheService.getItem(fileName);
            setCacheStatusText(status);
        }
    }

    /**
     * Does nothing without the cache service; without a saved position the bar is reset.
     */
    private void refreshProgress(String fileName) {
        if (cacheService != null) {
            // indexOf returns the stored position for the file in the bar's milliseconds. A value
            // of 0 or below counts as none.
            int progress = cacheService.indexOf(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    // Raises the max so the saved position is not clamped. For example, with the
                    // default max of 100 and a saved position of 125000, the max becomes 125000.
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatDurationMillis(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Unlike getSeekBar, the field is reassigned only when it is null. The time text is reset even
     * when no bar is found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Always looks the bar up again, which replaces a stale reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int position = 0;
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = ((this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean isCurrentTrack = (samePlaylist && (audioService.trackIndex == trackIndex));
            // Live values are used only when the service has prepared this same track. Otherwise
            // the position comes from the cache entry.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Once the service has prepared this track, its own duration replaces the max
                // taken from item.duration in showTrack.
                seekBar.setMax(audioService.getDuration());
                position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatDurationMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progressUpdater only while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a cache entry position, or without the cache service, the bar goes back
                // to 0.
                AudioItem item = (this.playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((cacheService != null) && (item != null)) {
                    position = cacheService.indexOf(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed again on every call, replacing any earlier one on the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled. The service seeks only when it is on this
                    // track, but the time text and the stored progress always follow the drag. A
                    // later playTrack therefore starts from the dragged position.
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                        boolean isCurrentTrack = (samePlaylist && (audioService.trackIndex == trackIndex));
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatDurationMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }
            });

            // The pause button shows only while the service plays this exact track.
            boolean playing = ((audioService.isPlaying()) && (isCurrentTrack));
            this.setPlayPauseVisible(playing);
        }
    }

    /**
     * showPause true shows the pause button, hides the play button, and makes a tap on buttonsView
     * pause. false does the opposite.
     */
    private void setPlayPauseVisible(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Refreshes the bar and the time every 1000 ms from the service position while this track is
     * the service's. It reposts itself only while playing, so a pause updates the bar once and
     * then stops. A null seekBar or a missing service also ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = (
                        ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                        && (audioService.trackIndex == trackIndex));
                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startPlayback(Intent intent) {
        // The service is started first, so it keeps running after an unbind.
        startService(intent);
        // When not yet bound, a bind is requested and audioConnection refreshes the bar on
        // connect. When already bound, the bar is refreshed now.
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private boolean cacheBound;
    private boolean cacheStarted; // Set once the cache service has been started and a bind requested
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Gets the service from the binder's reference and loads the two cache files. It then
        // refreshes the shown episode's status and menu items. The saved position is restored only
        // when the audio service is not on this track, since updateSeekBar shows the live position
        // in that case.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39819_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean currentFile = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
                        if (!currentFile) {
                            refreshProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // onStop resets cacheStarted, so it is left unchanged here.
            cacheBound = false;
            cacheService = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            // Returns before marking the service bound. audioBindPending stays set until onStop
            // clears it.
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            if (playlist != null) {
                // Activity has a playlist, so make sure the service uses the same one.
                Playlist audioPlaylist = audioService.getPlaylist();
                // The service adopts this playlist when it has none or an empty one. When the
                // playlists are equal, the activity takes the service's instance so both share one
                // current index and state.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Same playlist, already opened. Use the service's instance.
                        playlist = audioPlaylist;
                    } else {
                        // Playlist open in the service isn't the playlist from the
                        // activity. Replace it only if the service isn't busy with it.
                        AudioService.PlaybackState state = audioPlaylist.playbackState;
                        // A different playlist in the service is replaced only when it is not
                        // preparing, playing or paused.
                        if ((state == AudioService.PlaybackState.Preparing)
                                || (state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Paused)) {
                            // Keep current playlist
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The menu is rebuilt so Go to current track reflects the connected service.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Returning to a paused episode restarts the blinking time, but only when the
                    // paused item is the shown one.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Activity didn't get a playlist, try to pick up the service's playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // Without its own playlist, the activity takes the service's non-empty one. That
                // requires player type 2 and an ownerClassName equal to this class name, or an
                // ownerName contained in it. It then shows that playlist's current track.
                if ((audioPlaylist != null) && (audioPlaylist.size() > 0)) {
                    int playerType = audioService.playerType;
                    if (playerType == 2) {
                        String className1 = getClass().getName();
                        if ((className1.equals(audioPlaylist.ownerClassName))
                                || (className1.contains(audioPlaylist.ownerName))) {
                            playlist = audioPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio service interaction
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from the audio service. Only state, position, track and
         * error changes act, and only for the shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
                // Acts only for player type 2 with a current item. The shown track must be the
                // playlist's current index and must match the broadcast item. Any other state
                // change resets the bar, shows play and stops the blink, for example when another
                // episode starts.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (currentItem.isSameAs(playlist.getCurrentItem()))
                ){
                    // STATE must be the name of a PlaybackState constant. Enum.valueOf throws for
                    // a missing or unknown name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        setCacheStatusText(statusOrDefault(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setCacheStatusText(CacheItem.CacheItemStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setCacheStatusText(statusOrDefault(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isRemote()) && ((cacheService == null) || (!cacheService.hasEntry(item.uri)))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go to current track is re-evaluated only when playback has started.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                // Only positions for the shown uri move the bar. Each one is also stored as the
                // file's progress.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatDurationMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex1 = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it holds this playlist and the
                // index actually changed.
                if (trackIndex1 != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(trackIndex1);
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheItemStatus.ERROR);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Cache service interaction
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39819_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setCacheStatusText(CacheItem.CacheItemStatus.DOWNLOADED);
                    if ((cacheService != null) && (playlist != null)) {
                        int position = -1;
                        // When the service is on this track, its live position is stored together
                        // with the DOWNLOADED status.
                        if (isServicePlayingThisTrack()) {
                            position = audioService.getCurrentPosition();
                        }
                        // -1 stands for "service not on this episode". In that case only the status is stored
                        // and any saved position is left as it is.
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fileName, position, CacheItem.CacheItemStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileName, CacheItem.CacheItemStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    // A deleted notice replaces the status for 4500 ms. Then the runnable shows
                    // PLAYING or PAUSED from the player, or else the cache's status, and refreshes
                    // the menu items.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatusText(CacheItem.CacheItemStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatusText(CacheItem.CacheItemStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setCacheStatusText(cacheService.getItem(getCurrentFileName()));
                                    }
                                } else if (cacheService != null) {
                                    setCacheStatusText(cacheService.getItem(getCurrentFileName()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast39819_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    setCacheStatusText(CacheItem.CacheItemStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheItemStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    String status = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
                    if (status != null) {
                        // STATUS must be the name of a CacheItemStatus constant, for the same
                        // Enum.valueOf reason as STATE_CHANGED.
                        CacheItem.CacheItemStatus theStatus = CacheItem.CacheItemStatus.valueOf(status);
                        setCacheStatusText(theStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    long bytesLoaded = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows loaded of total and the bar stays visible
                    // until loaded reaches total. For example, 2000000 of 5000000 bytes shows the
                    // bar at 2000000 of 5000000, while 5000000 of 5000000 hides it. A total of 0
                    // or less shows only the loaded size.
                    if (bytesTotal > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, bytesLoaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toIntExact(bytesLoaded);
                        int maxValue = TimeFormatter.toIntExact(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteSize(context, bytesLoaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    setCacheStatusText(CacheItem.CacheItemStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // A non-empty service message is shown through R.string.error_message.
                        // Otherwise the generic ERROR status text is shown.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheItemStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Context Menu item IDs
    ///////////////////////////////////////////////////////////////////////////////////////////////

    final static int MENU_ID_PLAY = 15;
    /**
     * The context menu ids 11 to 19 are all distinct, because onContextItemSelected switches on
     * them and addMenuItem skips an id already present.
     */
    final static int MENU_ID_PAUSE = 16;
    final static int MENU_ID_STOP = 17;
    final static int MENU_ID_REWIND = 18;
    final static int MENU_ID_DOWNLOAD = 12;
    final static int MENU_ID_CANCEL_DOWNLOAD = 13;
    final static int MENU_ID_STREAM_TRACK = 14;
    final static int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    final static int MENU_ID_DELETE = 19;

    /**
     * Each tick shows or hides the current time and flips blinkOn, which makes the time flash
     * while paused. It does nothing until timeCurrent has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn;

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The blink is left running when timeCurrent is still null. Once stopped, the time is
        // forced visible, so it never stays hidden after a blink ends mid-cycle.
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the preferred mode, as the Play context entry does.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself checks that the service is on this track.
            pausePlayback();
        }
    }
}
