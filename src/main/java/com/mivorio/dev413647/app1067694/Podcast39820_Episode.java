/*
 * Shows one episode of a playlist from Podcast39820_PlaylistManager, with play/pause buttons, a
 * seek bar, a download progress bar and menus to stream, download, delete, stop, rewind and share.
 * onStart shows the track, binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Commands reach the services through the bound references when connected, and through
 * startService intents otherwise. Service broadcasts are filtered to the shown episode's URI
 * before they update the status text, seek bar, progress bar and menus. Every handler shares
 * playlist, trackIndex, audioService and cacheService.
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

/**
 * Shows a single podcast episode with embedded media player controls.
 * <p>
 * Handles audio playback via {@link AudioService} and file caching via
 * {@link AudioCacheService}.  Provides seekbar, download management,
 * context menus for play/pause/stop/download operations, and a
 * blink animation on the current-time display.
 */
public class Podcast39820_Episode extends MivorioActivity
{
    /* ── Parent checking ──────────────────────────────────── */

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Reachability of the parent screen is delegated to the single static ParentChecker with the
     * "material" key, and the answer goes straight back to MivorioActivity.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * The candidate parent class names come from the activity_000_classes string array resource,
     * so changing the possible parents means editing that array rather than code.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * The analytics title reads the same string resource that onCreate passes to setToolbarTitle,
     * so both always show the same text.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast39820_activity_title); }

    /**
     * The views looked up later by id (play, pause, buttons, seekbar, the time texts, status_text,
     * download_progress) are expected in this layout. Every lookup is null-checked, so a view that
     * is absent only disables its own part of the screen.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    /**
     * These three flags tell MivorioActivity to treat this as a detail screen, to leave window
     * color handling alone and to show the toolbar.
     */
    @Override protected boolean isDetailActivity() { return true; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected boolean isToolbarEnabled() { return true; }

    /* ── Instance state ───────────────────────────────────── */

    /** Broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Current playlist. */
    private Playlist playlist;

    /** Background color for toolbar and controls. */
    private int toolbarColor;

    /** Tint color for the player controls and texts. */
    private int tintColor = 0xDFFFFFFF;

    /** Index of track being viewed. */
    private int trackIndex = -1;

    /** Whether to show the share button. */
    private boolean shareEnabled = true;

    /**
     * The "go to current track" option item. onPrepareOptionsMenu and updateGotoButton make it
     * visible only while the audio service holds this playlist and its current track differs from
     * the shown one.
     */
    private MenuItem gotoCurrentItem;

   /** Download menu item. */
    private MenuItem downloadItem;

    /** Cancel download menu item.  Only visible once download has started. */
    private MenuItem cancelDownloadItem;

    /** Delete file menu item. */
    private MenuItem deleteItem;

    /** Default play mode. */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /* ── Handlers & tasks ─────────────────────────────────── */

    /** Handler used to run tasks against the main UI thread. */
    private final Handler handler = new Handler();

    /* ── Findviews ────────────────────────────────────────── */

    /** Seek bar used to scrub forwards/backwards through the current track. */
    private SeekBar seekBar;

    /** Status text shown below play/pause button. */
    private TextView statusText;

    /** Parent layout for Play/Pause and current/total times. */
    private View buttonsView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Download progress bar. */
    private ProgressBar downloadProgress;

    /** Current time text in hh:mm or mm:ss format. */
    private TextView currentTimeText;

    /** Total time text in hh:mm or mm:ss format. */
    private TextView totalTimeText;

    /* ── Service state ────────────────────────────────────── */

    /** Service binding. */
    private AudioService        audioService;
    /**
     * Set true only in onServiceConnected, once a non-null service reference has been obtained,
     * and reset by onServiceDisconnected and onStop.
     */
    private boolean             audioBound;
    /**
     * Non-null exactly while registered with broadcastManager. onStart creates and registers it
     * only when null, and onStop unregisters it and nulls it, so one stop/start cycle never
     * registers it twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Becomes true as soon as a bind is requested, before the connection arrives. Together with
     * audioBound it keeps onStart and startPlayback from requesting a second bind while the first
     * is still pending.
     */
    private boolean             audioStarted;

    /** Cache service binding. */
    private AudioCacheService   cacheService;
    /**
     * True between the cache service's onServiceConnected and either onServiceDisconnected or
     * onStop. While it is true, onStart only reloads the cache files instead of binding again.
     */
    private boolean             cacheServiceBound;
    /**
     * Receiver for AudioCache broadcasts. It follows the same rule as audioReceiver: non-null only
     * while registered, created in onStart and removed in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Receiver for FileDownloader progress, cancel and error broadcasts. It uses the same
     * null-means-unregistered rule as the other two receivers.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Marks that the cache service has been started and a bind requested, so a repeated onStart
     * before the connection arrives does not start and bind it again.
     */
    private boolean             cacheServiceStarted;

    /**
     * Static, so its value is shared by every instance of this screen. It gates the download,
     * cancel and delete options menu items and the download entries of the context menu.
     */
    private static boolean downloadEnabled;

    /* ── Blink timer ──────────────────────────────────────── */

    private BlinkTimer blinkTimer;
    /**
     * The visibility the next blink tick will apply to the current-time text. It is flipped after
     * each tick, so the text alternates between visible and invisible.
     */
    private boolean    blinkVisible;
    // Initializes the blink timer with a callback that toggles the
    // current-time TextView's visibility.
    {
        // The BlinkTimer is created in an instance initializer, so it exists before onCreate runs
        // and startBlink/stopBlink can always reach it.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override public void run()
            {
                // Ticks that arrive before setCurrentTime has first looked up currentTimeText do
                // nothing and leave blinkVisible unchanged.
                if ( currentTimeText != null )
                {
                    if ( blinkVisible )
                    {
                        currentTimeText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after applying, so a timer that starts with blinkVisible false first
                    // hides the text and then shows it on the following tick.
                    blinkVisible = ! blinkVisible;
                }
            }
        });
    }

    /** Index of podcast to which this activity belongs. */
    int podcastId = -1;

    /* ══════════════════════════════════════════════════════════
       LIFECYCLE
       ══════════════════════════════════════════════════════════ */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the three receivers with it and onStop
        // unregisters them; both rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // setup toolbar and controls
        setToolbarTitle(R.string.Podcast39820_activity_title);
        // The music_controls stub is replaced by the episode_controls layout, which holds the
        // play/pause buttons, seek bar and time texts used below.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // Passing -1 (View.NO_ID) leaves the inflated root with whatever id episode_controls
            // gives it; onToolbarSwatchReady later looks that view up as music_controls.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            // If inflation yields no view, the stub is hidden so that no empty controls area is
            // shown.
            if ( controlsView == null )
                controlsStub.setVisibility(View.GONE);
        }

        // setup media controls
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( playClickListener );
            // Registering the play, pause and buttons views for context menus makes a long press
            // on any of them open onCreateContextMenu with the play/download/stop options.
            registerForContextMenu( playButton );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        if ( buttonsView == null )
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if ( buttonsView != null )
        {
            registerForContextMenu( buttonsView );
        }

        // try to retrieve podcast id
        if ( podcastId == -1 )
            podcastId = ActivityLookup.findActivityIndex(this,
                "com.mivorio.dev413647.app1067694.Podcast39820");

        // if activity was restored from a previous instance...
        if ( savedInstanceState != null )
        {
            // The restored index is kept in trackIndex so that onStart shows the same episode
            // after recreation instead of the one named by the Intent's TRACK_INDEX extra.
            trackIndex = savedInstanceState.getInt("Track");
            if ( playlist != null && trackIndex != -1 )
                showTrack( trackIndex );
        }

        if ( playlist != null && trackIndex == -1 )
        {
            Intent intent = getIntent();
            if ( intent != null )
            {
                int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                playlist = Podcast39820_PlaylistManager.getLastPlaylist();
                showTrack(trackIndex);
            }
        }

        // setup ads
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint first; onToolbarSwatchReady can tint again later with the
        // toolbar's title color.
        applyTint(-1);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        // Type label sent to analytics for every episode screen, independent of the podcast or
        // episode shown.
        return "Podcast Episode";
    }

     /**
      * Tints the play/pause icons and the five text views, skipping any view the layout lacks. A
      * color of -1 is the request to read the tint from the toolbar theme. Because opaque white is
      * also -1 as an int, passing white takes the theme path.
      */
     private void applyTint( int color )
    {
        // -1 means: take the tint from the toolbar theme
        if ( color == -1 )
        {
            int attr = ThemeUtils.resolveAttributeResource(
                this,
                R.attr.toolbar_theme
            );
            // When the toolbar_theme attribute resolves to 0, tintColor keeps its previous value,
            // which on the first call is the field's initial color.
            if ( attr != 0 )
                tintColor = ThemeUtils.applyTextAlpha(
                    ThemeUtils.getThemeTextColor(this, attr)
                );
        }
        else
        {
            tintColor = color;
        }

        // With SRC_IN the filter color replaces the icon's colors wherever the icon is drawn, so
        // only its shape remains, now in tintColor.
        ImageView v = (ImageView)findViewById(R.id.play);
        if ( v != null )
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if ( v != null )
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // The current time, status, total time, track position and date texts all take the same
        // color, keeping the controls area uniform.
        TextView tv = (TextView)findViewById(R.id.time_current);
        if ( tv != null )
            tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.status_text);
        if ( tv != null )
            tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.time_total);
        if ( tv != null )
            tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.track_text);
        if ( tv != null )
            tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.date_text);
        if ( tv != null )
            tv.setTextColor(tintColor);
    }

    /**
     * Called with colors taken from the toolbar. A navBarColor of -1 leaves the backgrounds
     * unchanged, and a titleTextColor of -1 makes applyTint fall back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady( int navBarColor, int titleTextColor )
    {
        // set background colors
        if ( navBarColor != -1 )
        {
            toolbarColor = navBarColor;

            // Both the controls row and the episode header get the toolbar color, so they read as
            // one block with the toolbar.
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if ( ll != null )
                ll.setBackgroundColor(toolbarColor);
            ll = (LinearLayout)findViewById(R.id.episode_header);
            if ( ll != null )
                ll.setBackgroundColor(toolbarColor);
        }

        applyTint( titleTextColor );
    }

    @Override
    public void onStart()
    {
        // Order matters here: the track is shown from the playlist, the play mode is read, both
        // services are bound, the receivers are registered, and refreshPlayback runs last with
        // whatever connection exists by then.
        super.onStart();

        // if playlist not already set then try to retrieve it
        if ( playlist == null )
        {
            // The playlist is taken from the manager only while none is held. That includes the
            // first start, because onCreate leaves the field unset.
            playlist = Podcast39820_PlaylistManager.getLastPlaylist();
        }

        // prefer the current track index, or if not available read it from the Intent
        if ( playlist != null )
        {
            // An index kept in trackIndex, either restored from the saved state or left from
            // before a stop, wins over the Intent. The extra's -1 default means no episode is
            // shown.
            if ( trackIndex != -1 )
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if ( intent != null )
                {
                    int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if ( trackIndex != -1 )
                        showTrack( trackIndex );
                }
            }
        }

        // get options
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // if we're not currently connected to the service then start it
        if ( ! audioBound && ! audioStarted )
        {
            // record fact client has started the service
            audioStarted = true;

            // connect to the service
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START",
                null,
                getApplicationContext(),
                AudioService.class);
            // Player type 2 must match audioService.playerType set in playEpisode and
            // onServiceConnected. It must also match the type checked in AudioServiceReceiver,
            // which ignores state broadcasts of any other type.
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2 );
            // The bind alone creates the audio service through BIND_AUTO_CREATE. Playback later
            // uses startService in startPlayback, so the service can keep playing after onStop
            // unbinds.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // if we're not currently connected to the cache service then start it
        if ( ! cacheServiceBound && ! cacheServiceStarted )
        {
            // record fact client has started the service
            cacheServiceStarted = true;

            // connect to the service
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            // Starting the cache service as well as binding keeps it alive after onStop unbinds,
            // so downloads can continue. BIND_IMPORTANT raises its priority while this screen is
            // bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ( cacheServiceBound )
        {
            if( cacheService != null )
            {
                // The same two cache calls, in the same order, as in
                // cacheConnection.onServiceConnected: set the current file first, then merge in
                // this podcast's saved cache.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge( "Podcast39820_cache.dat" );
            }
        }

        // start receiving audio broadcasts
        if ( audioReceiver == null )
        {
            // create an intent filter for registering receiver for messages from audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED" );
            // These actions are the ones AudioServiceReceiver dispatches on; an action missing
            // from this filter would never reach it.
            filter.addAction( "com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, filter );
        }

        // start receiving download progress state changes
        if ( fileDownloaderReceiver == null )
        {
            // create an intent filter for registering receiver for messages from file downloader
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED" );
            // Matches the three FileDownloader actions FileDownloaderReceiver handles. DOWNLOADED
            // is also registered here, but that receiver has no branch for it.
            filter.addAction( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null )
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter );
        }

        // start receiving cache state changes
        if ( cacheReceiver == null )
        {
            // create an intent filter for registering receiver for messages from cache service
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED" );
            // One action per branch of AudioCacheServiceReceiver, plus DOWNLOADED in the
            // constructor above.
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
                broadcastManager.registerReceiver(cacheReceiver, filter );
        }

        // Does nothing until audioService is set. On a first start it therefore has no effect, and
        // the controls are refreshed again from the audio service's onServiceConnected.
        refreshPlayback();
    }

    @Override
    public void onResume()
    {
        // No extra work on resume; all service and receiver setup happens in onStart.
        super.onResume();
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        if ( intent != null )
        {
            // Replacing the stored Intent makes later getIntent() calls, such as the one in
            // onStart, read the new TRACK_INDEX.
            setIntent( intent );

            // take the last playlist if there is one
            Playlist pl = Podcast39820_PlaylistManager.getLastPlaylist();
            // The current playlist is kept when the manager has none, so a bare Intent still
            // leaves the screen usable.
            if ( pl != null )
                playlist = pl;

            // get track index from intent
            int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
            // A missing extra leaves the shown episode as it was.
            if ( trackIndex != -1 )
                showTrack( trackIndex );
        }
    }

    @Override
    public void onPause()
    {
        // Nothing is released on pause; services stay bound until onStop.
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved first, while cacheService still holds the bound reference that is
        // cleared further down.
        AudioCacheService.requestSaveCache(this, cacheService);

        // disconnect from the service
        if ( audioBound || audioStarted )
        {
            // Unbinding and clearing both flags makes the next onStart bind afresh. The service
            // reference is dropped so nothing calls into it while the screen is stopped.
            unbindService( audioConnection );

            audioBound = false;
            audioStarted = false;
            audioService = null;
        }

        // disconnect from the cache service
        if ( cacheServiceBound || cacheServiceStarted )
        {
            unbindService( cacheConnection );

            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // stop receiving broadcasts
        if ( audioReceiver != null )
        {
            // Receivers are unregistered and nulled in pairs, keeping the rule that a non-null
            // receiver field means it is registered.
            broadcastManager.unregisterReceiver( audioReceiver);
            audioReceiver = null;
        }
        if ( fileDownloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }
        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        // Clearing these makes later lookups find the views again. A null seekBar also stops
        // progressUpdater, which checks the field on each run and then no longer reposts itself.
        statusText  = null;
        seekBar     = null;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink callback so it no longer toggles currentTimeText after the screen is
        // gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into the same contentAdLayout that onCreate already filled.
        super.onDelayedAdLoad();

        // delayed ad loading
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // save instance variables
        super.onSaveInstanceState(outState);
        // Saved under the "Track" key that onCreate reads back into trackIndex.
        outState.putInt("Track", trackIndex );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // Nothing extra to restore; onCreate already read the "Track" value.
        super.onRestoreInstanceState( savedInstanceState );
    }

       /* ══════════════════════════════════════════════════════════
       MENUS
       ══════════════════════════════════════════════════════════ */

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // create menu from layout
        MenuInflater inflater = getMenuInflater();
        // Inflates the episode options menu; the item references are taken next.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // setup local menu item references
        gotoCurrentItem = menu.findItem (R.id.goto_current_track);
        // These references are kept so that onPrepareOptionsMenu and updateMenuItems can change
        // visibility later without searching the menu again.
        downloadItem        = menu.findItem( R.id.download );
        cancelDownloadItem  = menu.findItem( R.id.cancel_download );
        deleteItem          = menu.findItem( R.id.delete );

        // show or remove the share action
        if ( shareEnabled )
        {
            // With sharing on, the share item is pinned to the action bar with the share icon;
            // otherwise it is removed from the menu.
            MenuItem menuItem = menu.findItem(R.id.share);
            if ( menuItem != null )
            {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( menuItem != null )
                {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The goto item is shown when the service holds this playlist, has a current index, and
        // that index is not the shown one. Example: trackIndex 0 and service current index 2 show
        // it; current index 0 or -1 hides it.
        if
        (
            this.gotoCurrentItem != null
        )
        {
            if
            (
                this.playlist != null
                &&
                this.audioService != null
            )
            {
                // isSamePlaylist compares against the playlist the service currently holds, so the
                // item is hidden while another playlist is loaded there.
                boolean isPlaylistOnService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();

                this.gotoCurrentItem.setVisible
                (
                    isPlaylistOnService
                    &&
                    (
                        (currentTrack != -1)
                        &&
                        (currentTrack != this.trackIndex)
                    )
                );
            }
            else
            {
                this.gotoCurrentItem.setVisible (false);
            }
        }

        // download options available?
        if
        (
            downloadEnabled
            &&
            cacheService != null
            &&
            playlist != null
        )
        {
            // Example: a remote episode that is not in the cache and has no cache status shows
            // Download, hides Cancel and hides Delete. Once the cache reports QUEUED, Download
            // hides and Cancel shows.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem( trackIndex );
            boolean mayDownload = item != null &&
                                  item.isRemote() &&
                                  ! cacheService.hasEntry( uri );

            // show download controls; hide if file has already been downloaded
            if ( downloadItem != null )
                downloadItem.setVisible( mayDownload &&
                                         canDownload( uri ) );
            if ( cancelDownloadItem != null )
            {
                // Cancel is offered while the cache reports QUEUED or DOWNLOADING, so a queued
                // download can also be cancelled from here.
                cancelDownloadItem.setVisible( mayDownload &&
                                               isQueuedOrDownloading( uri ) );
            }
            // show/hide delete option depending on whether file is in cache
            if ( deleteItem != null )
                deleteItem.setVisible( cacheService.hasEntry( getCurrentUri() ) );
        }
        else
        {
            // Without downloads enabled, a bound cache service and a playlist, all three
            // download-related items are hidden.
            if ( downloadItem != null )
                downloadItem.setVisible( false );
            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible( false );
            if ( deleteItem != null )
                deleteItem.setVisible( false );
        }

        // continue
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item )
    {
        // Each handled item returns true so it is not passed on; any other id goes to the
        // superclass.
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // make sure we have a valid playlist
                if ( playlist != null )
                {
                    // When the service has adopted this playlist object, getCurrentIndex follows
                    // the track the service is on, so this jumps to the episode being played.
                    int track = playlist.getCurrentIndex();
                    if ( track != -1 )
                    {
                        // navigate to current track on service
                        showTrack( track );
                    }
                    else
                    {
                        // The playlist has no current index, so there is nowhere to jump.
                        Toast.makeText( this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    // Without a playlist there is neither a current track nor a shown episode.
                    Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                }
                return true;
            }

            case R.id.preferences:
            {
                // start preferences activity
                Intent settingsActivity = new Intent(
                    this,
                    PodcastPreferences.class);
                // Opens the podcast preferences screen; the default play mode is re-read from it
                // in onStart.
                startActivity( settingsActivity );
                return true;
            }

            case R.id.download:
            {
                // start downloading of current track using cache service
                if ( cacheService != null )
                {
                    // When bound, the download is requested directly. The unbound path below sends
                    // the same URI with AUTOPLAY false.
                    cacheService.requestDownload( getCurrentUri(), false );
                }
                else
                {
                    // ask the cache service to download in absence of a binding
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                    // The cache service is started with a DOWNLOAD intent carrying the URI, which
                    // works even before a bind has completed.
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false );
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                // cancel current download
                if ( cacheService != null )
                    cacheService.cancelDownload( getCurrentUri() );

                return true;
            }

            case R.id.delete:
            {
                // delete downloaded file from cache
                if ( cacheService != null )
                {
                    // Deletes through the bound service, or through a DELETE intent with the URI
                    // while unbound; the DELETED broadcast then updates the screen.
                    cacheService.deleteCachedFile( getCurrentUri() );
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }
                return true;
            }

            // Stop is sent only when the service holds this playlist, so playback started
            // elsewhere is not stopped from here.
            case R.id.stop:
            {
                // if current playlist is on service then stop playback
                if ( isPlaylistOnService() )
                {
                    // stop service
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    // STOP goes as a start command, and the service reports the change through a
                    // STATE_CHANGED broadcast.
                    startService( intent );
                }
                return true;
            }

            case R.id.rewind:
            {
                // if current playlist is on service then rewind playback
                if ( isPlaylistOnService() )
                {
                    // seek to beginning
                    audioService.seekTo( 0 );

                    // update cache
                    if ( cacheService != null && playlist != null )
                    {
                        // The saved position is zeroed for the playlist's current item, the one
                        // the service is on, which need not be the episode shown.
                        AudioItem itemToUpdate = playlist.getCurrentItem();
                        if ( itemToUpdate != null )
                            cacheService.setProgress( itemToUpdate.uri, 0 );
                    }

                    // reset seek bar and progress text
                    SeekBar sb = getSeekBar();
                    // The bar and time text are reset only when the shown episode is the one the
                    // service is on; otherwise they keep showing this episode's own position.
                    if ( sb != null && isCurrentOnService() )
                    {
                        sb.setProgress(0);
                        setCurrentTime( "0:00" );
                    }
                }
                return true;
            }

            case R.id.share:
            {
                // build text to share
                String defaultSubject = getTitle().toString();
                // Stays empty when a playlist exists but has no item at trackIndex.
                String text = "";
                Playlist pl = playlist;
                if ( pl != null )
                {
                    AudioItem audioItem = pl.getItem( trackIndex );
                    if ( audioItem != null )
                    {
                        String subject = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        // Each piece counts only when it is non-null and non-empty.
                        boolean hasArtistInfo = (artist != null && artist.length() > 0 );
                        boolean hasAlbumInfo = (album != null && album.length() > 0 );
                        boolean hasDate = (date != null && date.length() > 0 );

                        // Example: title "Ep 5", artist "A", album "B" and a parsable date give
                        // "Ep 5 (A, B, <short date>)". Album only gives "Ep 5 (B)". A date that
                        // DateParser cannot read is left out.
                        if ( hasArtistInfo ||
                             hasAlbumInfo ||
                             hasDate )
                        {
                            subject += " (";
                            if ( hasArtistInfo )
                            {
                                subject += artist;
                                if ( hasAlbumInfo )
                                {
                                    subject += ", " + album;
                                }
                                if ( hasDate )
                                {
                                    Date d = DateParser.parse( date );
                                    if ( d != null )
                                    {
                                        String dateFmt = DateUtils.formatDateTime(
                                            this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL );
                                        subject += ", " + dateFmt;
                                    }
                                }
                            }
                            else if ( hasAlbumInfo )
                            {
                                subject += album;
                                if ( hasDate )
                                {
                                    Date d = DateParser.parse( date );
                                    if ( d != null )
                                    {
                                        String dateFmt = DateUtils.formatDateTime(
                                            this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL );
                                        subject += ", " + dateFmt;
                                    }
                                }
                            }
                            else if ( hasDate )
                            {
                                Date d = DateParser.parse( date );
                                if ( d != null )
                                {
                                    String dateFmt = DateUtils.formatDateTime(
                                        this,
                                        d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL );
                                    subject += dateFmt;
                                }
                            }
                            subject += ")";
                        }
                        // build subject plus URI
                        text = subject + " " + audioItem.uri;
                    }
                }

                // use title of activity if there is no playlist
                if ( pl == null )
                {
                    // Without a playlist the activity title is shared instead.
                    text = defaultSubject;
                }

                // A plain-text ACTION_SEND whose text is the built string wrapped in the
                // listening_to format string; the receiving app is chosen by the system.
                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT,
                    getString(
                        R.string.listening_to,
                        text ) );
                startActivity(sendIntent);

                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so the same option cannot appear
     * twice even when several conditions ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId )
    {
        if ( menu.findItem( id ) == null )
            menu.add(
                Menu.NONE,
                id,
                Menu.NONE,
                titleId );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header is set on every context menu, but options are added only when both the cache
        // service and a playlist are present.
        super.onCreateContextMenu(menu, v, menuInfo);

        if ( menu == null )
            return;

        // add options for download
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        // Options depend on the cache service's view of the file, so without it only the header
        // title appears.
        if
        (
            cacheService != null
            &&
            playlist != null
        )
        {
            // Remote and not yet in the cache means the download, stream and cancel options apply;
            // otherwise the file is treated as playable at once.
            AudioItem item = playlist.getItem( trackIndex );
            boolean mayDownload = item != null &&
                                  item.isRemote() &&
                                  ! cacheService.hasEntry( getCurrentUri() );

            // show menu items for downloading
            if ( mayDownload )
            {
                // Example: status NONE with downloads enabled adds "download and play" and
                // "download"; status QUEUED omits both because canDownload is false.
                if
                (
                    downloadEnabled &&
                    canDownload( getCurrentUri() )
                )
                {
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play );
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_DOWNLOAD,
                        R.string.audio_context_menu_download );
                }
                // Cancel is shown for QUEUED as well as DOWNLOADING.
                if ( isQueuedOrDownloading( getCurrentUri() ) )
                {
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download );
                }
                // Stream is offered only when the episode is not already streaming, downloading,
                // downloaded, playing or paused, for example when it has no cache status yet.
                CacheItemStatus status = getCacheState( getCurrentUri() );
                if (
                        status != CacheItemStatus.STREAMING &&
                        status != CacheItemStatus.DOWNLOADING &&
                        status != CacheItemStatus.DOWNLOADED &&
                        status != CacheItemStatus.PLAYING &&
                        status != CacheItemStatus.PAUSED
                   )
                   {
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_STREAM,
                        R.string.audio_context_menu_stream );
                }
                // isCurrentOnService is checked first, so audioService is known to be non-null
                // before isPlaying is called.
                if ( isCurrentOnService() && audioService.isPlaying() )
                {
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_PAUSE,
                        R.string.audio_context_menu_pause );
                }
                // Stop is shown both while playing and while paused, since a paused episode can
                // still be stopped.
                if ( isCurrentOnService() &&
                        (
                            audioService.isPlaying() ||
                            audioService.isPaused()
                        )
                )
                {
                    addMenuItem(
                        menu,
                        ID_CONTEXT_MENU_STOP,
                        R.string.audio_context_menu_stop );
                }
            }
            else // else presume is either local file or in cache
            {
                // show play command first if not currently playing
                if ( audioService != null )
                {
                    // Play is offered unless this exact episode is playing on the service, so it
                    // also appears while another episode plays.
                    if ( ! isCurrentOnService() || ! audioService.isPlaying() )
                    {
                        addMenuItem(
                            menu,
                            ID_CONTEXT_MENU_PLAY,
                            R.string.audio_context_menu_play );
                    }
                    // supply pause option if necessary
                    if ( isCurrentOnService() && audioService.isPlaying() )
                    {
                        addMenuItem(
                            menu,
                            ID_CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause );
                    }
                    // supply stop option if necessary
                    if ( isCurrentOnService() &&
                            (
                                audioService.isPlaying() ||
                                audioService.isPaused()
                            )
                    )
                    {
                        addMenuItem(
                            menu,
                            ID_CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop );
                    }
                }
                else
                {
                    // audioService is null here, so isCurrentOnService() is false and the
                    // condition short-circuits; Play is always added.
                    if ( ! isCurrentOnService() || !
                        audioService.isPlaying() )
                    {
                        addMenuItem(
                            menu,
                            ID_CONTEXT_MENU_PLAY,
                            R.string.audio_context_menu_play );
                    }
                }
            }
            // supply rewind if necessary
            SeekBar sb = seekBar;
            // Rewind appears once the displayed position is past 0, whether or not the episode is
            // loaded on the service.
            if ( sb != null && sb.getProgress() > 0 )
            {
                addMenuItem(
                    menu,
                    ID_CONTEXT_MENU_REWIND,
                    R.string.audio_context_menu_rewind );
            }
            // add options for delete if downloaded file exists
            if ( cacheService.hasEntry( getCurrentUri() ) )
            {
                // Delete is offered whenever the cache has an entry for the URI, independent of
                // the download branches above.
                addMenuItem(
                    menu,
                    ID_CONTEXT_MENU_DELETE,
                    R.string.audio_context_menu_delete );
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Plays with the default mode read from the preferences in onStart.
            case ID_CONTEXT_MENU_PLAY:
            {
                playEpisode( playMode );

                getActivityTitleForAnalytics();

                return true;
            }
            // Forces streaming even when the default mode would download first.
            case ID_CONTEXT_MENU_STREAM:
            {
                playEpisode( PlaybackMode.STREAM );

                getActivityTitleForAnalytics();

                return true;
            }
            // Pauses only when the shown episode is the one on the service; pauseIfPlaying repeats
            // that check.
            case ID_CONTEXT_MENU_PAUSE:
            {
                if ( isCurrentOnService() )
                    pauseIfPlaying();
                return true;
            }
            // Same rule as the options menu Stop: only when the service holds this playlist.
            case ID_CONTEXT_MENU_STOP:
            {
                // if current playlist is on service then stop playback
                if ( isPlaylistOnService() )
                {
                    // stop service
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    startService( intent );
                }
                return true;
            }
            // Same steps as the options menu Rewind: seek to 0, zero the cached position of the
            // service's current item, then reset the bar if the shown episode is current.
            case ID_CONTEXT_MENU_REWIND:
            {
                // if current playlist is on service then rewind playback
                if ( isPlaylistOnService() )
                {
                    // seek to beginning
                    audioService.seekTo( 0 );

                    // update cache
                    if ( cacheService != null && playlist != null )
                    {
                        AudioItem itemToUpdate = playlist.getCurrentItem();
                        if ( itemToUpdate != null )
                            cacheService.setProgress( itemToUpdate.uri, 0 );
                    }

                    // reset seek bar and progress text
                    SeekBar sb = getSeekBar();
                    if ( sb != null && isCurrentOnService() )
                    {
                        sb.setProgress(0);
                        setCurrentTime( "0:00" );
                    }
                }

                return true;
            }
            // Builds a pending play intent for this episode and hands it over with the download,
            // so playback can start once the file arrives.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                // starts the download and plays it when done
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if ( audioItem != null )
                    {
                        // A request code is taken per request because Android treats
                        // PendingIntents that differ only in their extras as the same, and the
                        // request code tells them apart.
                        int code = RequestCodes.next();
                        PendingIntent pendingIntent
                            = Podcast39820.createPendingPlayIntent( this,
                                                  playlist,
                                                  trackIndex,
                                                  audioItem.title,
                                                  code );
                        if ( cacheService != null )
                        {
                            // When bound, the download starts directly with the pending intent.
                            // The unbound path passes AUTOPLAY true and the same intent as extras.
                            cacheService.startDownload( getCurrentUri(), false, true, pendingIntent );
                        }
                        else
                        {
                            // Starting the cache service with DOWNLOAD, FROM_URI, AUTOPLAY and
                            // AUTOPLAY_INTENT needs no binding.
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri() );
                            intent.putExtra( "com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true );
                            intent.putExtra( "com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", pendingIntent );
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            // A plain download without autoplay, the same as the options menu Download.
            case ID_CONTEXT_MENU_DOWNLOAD:
            {
                // starts the download
                if ( cacheService != null )
                {
                    cacheService.requestDownload( getCurrentUri(), false );
                }
                else
                {
                    // ask the cache service to download in absence of a binding
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false );
                    startService(intent);
                }
                return true;
            }
            // Like the options menu Cancel, this works only with a bound service.
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                if ( cacheService != null )
                    cacheService.cancelDownload( getCurrentUri() );
                return true;
            }
            // Delete through the bound service, or with a DELETE intent while unbound.
            case ID_CONTEXT_MENU_DELETE:
            {
                // delete downloaded file from cache
                if ( cacheService != null )
                {
                    cacheService.deleteCachedFile( getCurrentUri() );
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }
                return true;
            }
            default:
            {
                // Ids not listed here fall to the superclass, so other context menu items still
                // work.
                return super.onContextItemSelected(item);
            }
        }
    }

    /* ══════════════════════════════════════════════════════════
       PLAYBACK HELPERS
       ══════════════════════════════════════════════════════════ */

    /**
     * Retrieves (or lazily finds) the {@link SeekBar} view.
     *
     * @return The SeekBar, or null if not found in the layout.
     */
    private SeekBar getSeekBar()
    {
        // The first successful lookup is kept, and onStop clears it so a new lookup happens after
        // restart.
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** @return {@code TRUE} if the current playlist is loaded into audio service. */
    private boolean isPlaylistOnService()
    {
        // True only when the service is bound and holds the same playlist; the track on the
        // service does not matter here.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /** @return {@code TRUE} if the episode's track index matches the current playlist track. */
    private boolean isCurrentTrack()
    {
        // Compares against the playlist's own current index, not the service, so it can be true
        // while the service is on another playlist.
        return playlist != null &&
               playlist.getCurrentIndex() == trackIndex;
    }

    /** @return {@code TRUE} if the episode is the current track on the service. */
    private boolean isCurrentOnService()
    {
        // The strictest check: service bound, same playlist, and the service's track index equals
        // the shown one.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist( audioService.getPlaylist() ) &&
               audioService.trackIndex == trackIndex;
    }

    /** @return {@code TRUE} if the episode can be downloaded (not already queued, downloading, downloaded or playing). */
    private boolean canDownload( final String uri )
    {
        // Without a bound cache service nothing can be downloaded from here.
        if
        (
            cacheService != null
        )
        {
            CacheItemStatus status = cacheService.getItem( uri );

            // Any status other than these four, for example NONE, STREAMING, PAUSED or CANCELLED,
            // allows a new download.
            return !
            (
                status == CacheItemStatus.QUEUED
                ||
                status == CacheItemStatus.DOWNLOADING
                ||
                status == CacheItemStatus.DOWNLOADED
                ||
                status == CacheItemStatus.PLAYING
            );
        }
        return false;
    }

    /** @return {@code TRUE} if the cache currently reports {@code DOWNLOADING} for the specified URI. */
    private boolean isDownloading( final String uri )
    {
        // Unlike isQueuedOrDownloading, QUEUED does not count; updateMenuItems uses this method
        // for the Cancel item.
        if ( cacheService == null )
            return false;

        return cacheService.getItem( uri ) == CacheItemStatus.DOWNLOADING;
    }

    /** @return {@code TRUE} if the download is in either the QUEUED or DOWNLOADING state. */
    private boolean isQueuedOrDownloading( final String uri )
    {
        // Used by onPrepareOptionsMenu and the context menu to decide whether Cancel is offered.
        if ( cacheService == null )
            return false;

        CacheItemStatus status = cacheService.getItem( uri );
        return status == CacheItemStatus.QUEUED ||
               status == CacheItemStatus.DOWNLOADING ;
    }

    /**
     * Pauses only when the shown episode is the service's current track. The cache status is set
     * to PAUSED before the PAUSE command is sent, so the cache reflects the pause at once.
     */
    private void pauseIfPlaying()
    {
        boolean isCurrent = audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            audioService.trackIndex == trackIndex;

        if ( isCurrent )
        {
            // While unbound from the cache, the pause is still sent but the cache status is not
            // updated.
            if ( cacheService != null )
                cacheService.setStatus( getCurrentUri(), CacheItemStatus.PAUSED );

            // PAUSE goes through startService, and the resulting state arrives later as a
            // STATE_CHANGED broadcast.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE",
                null,
                getApplicationContext(),
                AudioService.class);
            startService( intent );
        }
    }

    /** @return Current seek bar progress, or 0 if the seek bar is unavailable. */
    private int getSeekProgress()
    {
        // The bar's progress is in milliseconds because showTrack sets its max to the duration
        // times 1000; without a bar playback starts from 0.
        if ( getSeekBar() != null )
            return seekBar.getProgress();
        return 0;
    }

    /* ══════════════════════════════════════════════════════════
       INNER CLASSES
       ══════════════════════════════════════════════════════════ */

    /** Listens for play button clicks and starts playback with the default play mode. */
    final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Reads playMode at click time, so a preference change picked up by onStart applies to the
         * next click.
         */
        @Override public void onClick(View button)
        {
            playEpisode( playMode );

            getActivityTitleForAnalytics();
        }
    }

    /** Listens for pause button clicks. Sends a PAUSE intent to the audio service. */
    final class PauseClickListener implements View.OnClickListener
    {
        /**
         * Pauses only when the shown episode is the one on the service.
         */
        @Override public void onClick(View button)
        {
            pauseIfPlaying();
        }
    }

    /**
     * Plays the shown episode according to where its file is. Local files and resources play
     * directly. A remote file that is not a live stream plays from the cache when it is there.
     * Otherwise, in STREAM mode, it is streamed, and in any other mode it is queued for download
     * instead. Every play path sends PLAY with the displayed seek position and stores that
     * position in the cache. Live streams and other sources match neither branch and nothing
     * happens.
     */
    private void playEpisode( final PlaybackMode mode )
    {
        // play the current track
        if
        (
            playlist != null
            &&
            playlist.isValidIndex( trackIndex )
        )
        {
            // load playlist into audio service
            if ( audioService != null )
            {
                // The playlist, player type 2 and active flag are set on the bound service before
                // PLAY is sent, so the state broadcasts that follow carry type 2 and pass
                // AudioServiceReceiver's check.
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setActive( true );
            }

            // supply intent to the service
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null )
            {
                // if the URI is to a local or cached file then use it as-is
                if
                (
                    item.isLocalFile()
                    ||
                    item.isResource()
                )
                {
                    // Local and resource files play without involving the cache state.
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2 );
                    // Playback resumes where the bar shows. Example: a bar at 45000 sends SEEK_TO
                    // 45000, so playback starts at 45 seconds.
                    int currentProgress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", currentProgress );

                    // update cache
                    if ( cacheService != null )
                        cacheService.setProgress( item.uri, currentProgress );
                    // Shown as PLAYING at once, before the service reports its state.
                    setCacheStatus( CacheItemStatus.PLAYING );

                    // start playback
                    startPlayback( intent );
                }
                // ...otherwise the download preference can be consulted
                else if ( !
                    (
                        item.isLiveStream()
                        ||
                        !
                        item.isRemote()
                    )
                )
                {
                    // Remote, non-live files need the cache service to decide between cached and
                    // streamed playback, so it must be bound.
                    if ( cacheService != null )
                    {
                        // if file has already been downloaded then play it from cache...
                        if ( cacheService.hasEntry( item.uri ) )
                        {
                            // A cached file is played through the same PLAY intent; the service
                            // chooses the source.
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2 );
                            int currentProgress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", currentProgress );

                            // update cache
                            cacheService.setProgress( item.uri, currentProgress );
                            // Shows STREAMING when the service is already streaming this same URI,
                            // and PLAYING otherwise.
                            if
                            (
                                audioService != null
                                &&
                                isCurrentUri
                                (
                                    audioService.getCurrentItem().uri
                                )
                                &&
                                audioService.isStreaming()
                            )
                            {
                                setCacheStatus( CacheItemStatus.STREAMING );
                            }
                            else
                            {
                                setCacheStatus( CacheItemStatus.PLAYING );
                            }

                            // start the service if necessary
                            startPlayback( intent );
                        }
                        else if ( mode == PlaybackMode.STREAM )
                        {
                            // Streams an uncached remote file directly, without downloading it
                            // first.
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2 );
                            int seekPos = getSeekProgress();
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPos );
                            cacheService.setProgress( item.uri, seekPos );
                            // Shows PLAYING when the service already plays this URI from a local
                            // copy, and STREAMING otherwise.
                            if
                            (
                                audioService != null
                                &&
                                isCurrentUri
                                (
                                    audioService.getCurrentItem().uri
                                )
                                &&
                                audioService.isPlayingLocal()
                            )
                            {
                                setCacheStatus( CacheItemStatus.PLAYING );
                            }
                            else
                            {
                                setCacheStatus( CacheItemStatus.STREAMING );
                            }

                            // start the service if necessary
                            startPlayback( intent );
                        }
                        else
                        {
                            // In download mode nothing plays yet. A download is requested only
                            // when canDownload allows it, and it is passed true, unlike the
                            // options menu Download.
                            if
                            (
                                canDownload( item.uri )
                            )
                            {
                                String uri = item.uri;
                                if ( uri != null &&
                                     uri.length() > 0 )
                                {
                                    // The download goes to external storage, so without it only an
                                    // error toast is shown.
                                    if ( CachePrefs.isExternalStorageAvailable() )
                                    {
                                        // reset download progress to displayed seek bar position
                                        cacheService.setProgress( item.uri, getSeekProgress() );

                                        // make download request
                                        if ( !cacheService.requestDownload( uri, true ) )
                                        {
                                            // requestDownload returned false, so the user is told
                                            // the download could not start.
                                            Toast.makeText( this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG ).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText( this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG ).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote playback cannot be chosen without the cache service.
                        Toast.makeText( this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG ).show();
                    }
               }
            }
        }

    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Every URI comparison below
     * first rejects empty strings, so "" never matches a broadcast.
     */
    private String getCurrentUri()
    {
        if (playlist != null )
        {
            AudioItem currentItem = playlist.getItem( trackIndex );
            if ( currentItem != null )
                return currentItem.uri;
        }
        return "";
    }

    private boolean isCurrentUri( String uri )
    {
        // Null or empty URIs never count as current, even when getCurrentUri() is also "".
        return uri != null && uri.length() > 0 &&
               uri.equals( getCurrentUri() );
    }

    /**
     * Uses the same lazy lookup as setStatusMessage; onStop clears statusText so it is found again
     * after restart.
     */
    private void setCacheStatus( CacheItemStatus itemStatus )
    {
        if ( statusText == null )
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if ( statusText != null )
        {
            // STOPPED and READY clear the status text; every other status shows its display
            // string.
            if  (
                    itemStatus == CacheItemStatus.STOPPED ||
                    itemStatus == CacheItemStatus.READY
                )
            {
                statusText.setText( "" );
            }
            else
                statusText.setText( itemStatus.toDisplayString(this) );
        }
    }

    /**
     * NONE stands for "no information" while the cache service is unbound.
     */
    private CacheItemStatus getCacheState( String uri )
    {
        return
            (
                cacheService != null
            )
            ? cacheService.getItem( uri )
            : CacheItemStatus.NONE;
    }


    /**
     * Shows free text such as byte progress or error messages in the same status view that
     * setCacheStatus uses.
     */
    private void setStatusMessage( String message )
    {
        if ( statusText == null )
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if ( statusText != null )
        {
            statusText.setText( message );
        }
    }

    /** Hides the download progress bar. */
    private void hideDownloadProgress()
    {
        // The progress bar is found lazily and kept; GONE frees its space in the layout.
        if ( downloadProgress == null )
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if ( downloadProgress != null )
            downloadProgress.setVisibility( View.GONE );
    }

    /**
     * Receives file downloader progress, cancellation and error broadcasts
     * and shows them when they are for the current track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every branch first checks that the broadcast's FROM_URI is the shown episode, so
         * downloads of other episodes never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // process incoming message
            String action = intent.getAction();
            // Progress updates the status text and the bar, then the menus, because a running
            // download changes which items apply.
            if ( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                // ignore download progress if not for current track
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                    // Both counts default to 0 when the extra is missing, which leads to the
                    // unknown-size branch.
                    long bytesDone = intent.getLongExtra( "com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra( "com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0L);

                    // A total of 0 means the size is unknown, so only the byte count is shown and
                    // the bar is left as it was. ProgressBar takes ints, so both long counts pass
                    // through TimeFormatter.toIntExact.
                    if ( totalBytes > 0L )
                    {
                        // Example: 500 of 1000 bytes shows the formatted "x of y" text and sets
                        // the bar to 500/1000, which keeps it visible.
                        setStatusMessage(
                        TimeFormatter.formatByteProgress(
                            context,
                            bytesDone,
                            totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize) ) );

                        updateDownloadProgress( TimeFormatter.toIntExact(bytesDone),
                                                TimeFormatter.toIntExact(totalBytes) );
                    }
                    else
                    {
                        // With the size unknown, only the bytes received so far are shown.
                        setStatusMessage(
                        TimeFormatter.formatByteSize(
                            context,
                            bytesDone,
                            context.getString(R.string.downloading_x_bytesize) ) );
                    }
                    // Refreshing the menus here lets Download and Cancel follow the cache status
                    // while bytes arrive.
                    updateMenuItems();
                }
            }
            else if ( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                // ignore cancellation of download if not for current track
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                    // A cancelled download shows the CANCELLED status and hides the bar.
                    setCacheStatus( CacheItemStatus.CANCELLED );
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ( "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                // only bother updating for current track
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                     // A non-empty message is shown through the error_message format; otherwise
                     // the generic ERROR status text is used.
                     String errorMessage = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE" );
                     if ( errorMessage != null && errorMessage.length() > 0 )
                         setStatusMessage( context.getString(R.string.error_message, errorMessage ) );
                     else
                        setCacheStatus( CacheItemStatus.ERROR );
                     // The bar is hidden after an error in either case.
                     hideDownloadProgress();
                     updateMenuItems();
                 }
            }
        }
    }

    /** Shows/hides the download progress bar with the specified progress and max values. */
    private void updateDownloadProgress( int currentValue, int maxValue )
    {
        // Looked up lazily, like hideDownloadProgress.
        if ( downloadProgress == null )
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if ( downloadProgress != null )
        {
            downloadProgress.setMax( maxValue );
            downloadProgress.setProgress( currentValue );
            // The bar stays visible only while current < max. Example: 999/1000 is visible;
            // 1000/1000 is hidden.
            downloadProgress.setVisibility( currentValue < maxValue ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Sets the cached entry status for the specified URI to the specified value
     * and, when the audio service is available, the entry's current seek position.
     *
     * @param uri The entry to save.
     * @param itemStatus The entry's new status.
     */
    private void updateCacheStatus( String uri, CacheItemStatus itemStatus )
    {
        // Needs a URI, a bound cache service and a playlist; otherwise nothing is stored.
        if
        (
            uri != null
            &&
            cacheService != null
            &&
            playlist != null
        )
        {
            // -1 stands for no known position (service not on this episode). In that case only the
            // status is stored.
            int progress = -1;
            // Only the service's position for this exact episode is stored; a position from
            // another track would be wrong for this URI.
            if ( isCurrentOnService() )
                progress = audioService.getCurrentPosition();

            if ( progress != -1 )
                cacheService.setProgressAndStatus( uri, progress, itemStatus  );
            else
                cacheService.setStatus( uri, itemStatus );
        }
    }

    /**
     * Audio cache service receiver listens for a variety of audio download and
     * operation status messages.  Status messages are processed and displayed
     * where appropriate.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each branch returns once handled, so an action reaches exactly one branch. All except
         * LOADED and STATUS_CHANGE require FROM_URI to match the shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Menus are refreshed only when one of the two cache files this screen loads finishes
            // loading.
            if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals( action) )
            {
                String filename = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FILENAME" );
                if (
                       filename != null &&
                       (
                           filename.equals( "audio_cache.dat" ) ||
                           filename.equals( "Podcast39820_cache.dat" )
                       )
                   )
                {
                    updateMenuItems();
                }

                return;
            }
            // A download starting for this episode changes which menu items apply.
            if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals( action) )
            {
                // if reported for current track then update menu items
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                    updateMenuItems();
                }

                return;
            }
            // A new download and an already cached file are handled alike: hide the bar, refresh
            // the menus, show DOWNLOADED and store that status.
            if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals( action) ||
                 "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action) )
            {
                // if reported for current track then hide download progress bar
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatus( CacheItemStatus.DOWNLOADED );
                    // Stores DOWNLOADED together with the service's position when this episode is
                    // current there.
                    updateCacheStatus( uri, CacheItemStatus.DOWNLOADED );
                }
               return;
            }


            // The "deleted" message is shown first, then replaced by the real status after a
            // delay.
            if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals( action) )
            {
                // if reported for current track then update status and menu items
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
                if ( uri != null &&
                     uri.length() > 0 &&
                     uri.equals( getCurrentUri() ) )
                {
                    setStatusMessage( context.getString( R.string.status_deleted ) );
                    if ( handler != null )
                    {
                        // After 4500 ms the status text shows PLAYING or PAUSED when the service
                        // reports that state, and otherwise the cache's status for the URI. The
                        // menus are refreshed then too.
                        handler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The check runs when the delay ends, so it sees the service and
                                // cache as they are at that moment.
                                if ( audioService != null )
                                {
                                    if ( audioService.isPlaying() )
                                        setCacheStatus( CacheItemStatus.PLAYING );
                                    else if ( audioService.isPaused() )
                                        setCacheStatus( CacheItemStatus.PAUSED );
                                    else
                                    if ( cacheService != null )
                                        setCacheStatus( cacheService.getItem( getCurrentUri() ) );
                                }
                                else
                                {
                                    if ( cacheService != null )
                                        setCacheStatus( cacheService.getItem( getCurrentUri() ) );
                                }
                                updateMenuItems();
                            }}, 4500 //ms
                         );
                     }
                     // The toast appears immediately, alongside the temporary status message.
                     Toast.makeText( Podcast39820_Episode.this,
                                     context.getString( R.string.downloaded_file_deleted ),
                                     Toast.LENGTH_LONG ).show();
                }
                return;
            }

            // Unlike the FileDownloader cancel, this branch leaves the progress bar as it is.
            if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals( action) )
            {
                // if reported for current track then update menu items
               String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
               if ( uri != null &&
                    uri.length() > 0 &&
                    uri.equals( getCurrentUri() ) )
               {
                   setCacheStatus( CacheItemStatus.CANCELLED );
                   updateMenuItems();
               }
               return;
           }

           // The same message choice as FileDownloaderReceiver's error branch, but the progress
           // bar is not hidden here.
           if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals( action) )
           {
               // only bother updating for current track
               String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FROM_URI" );
               if ( uri != null &&
                    uri.length() > 0 &&
                    uri.equals( getCurrentUri() ) )
               {
                    String errorMessage = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null && errorMessage.length() > 0 )
                        setStatusMessage( context.getString(R.string.error_message, errorMessage ) );
                    else
                       setCacheStatus( CacheItemStatus.ERROR );
                    updateMenuItems();
                }
               return;
            }

           // STATUS_CHANGE carries its URI in the FILE extra, not FROM_URI.
           if ( "com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
           {
               // check to see if the status reported is not for current track
               String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FILE" );
               if ( uri == null ||
                    uri.length() == 0 ||
                    ! uri.equals( getCurrentUri() ) )
               {
                   return;
               }

               String statusStr = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.STATUS" );
               if ( statusStr != null )
               {
                   // The STATUS extra must be the exact name of a CacheItemStatus constant;
                   // Enum.valueOf throws IllegalArgumentException for any other text.
                   CacheItemStatus status = CacheItemStatus.valueOf( statusStr );
                   setCacheStatus( status );
                   updateMenuItems();
               }
           }
        }

    }

    /**
     * Recomputes only the goto item. The menu is invalidated only when its visibility actually
     * changes, which avoids needless menu rebuilds.
     */
    private void updateGotoButton()
    {
        if ( gotoCurrentItem != null )
        {
            boolean wasVisible = gotoCurrentItem.isVisible();

            // Needs a bound service holding this playlist and a shown episode; trackIndex -1 hides
            // the item.
            boolean isPlaylistOnService = audioService != null &&
                                          this.trackIndex != -1 &&
                                          this.isPlaylistOnService();
            boolean shouldBeVisible =
               isPlaylistOnService &&
               !
               this.isCurrentTrack();

            // Example: the item is hidden, the service holds this playlist and the playlist's
            // current index is 3 while the shown index is 1, so it becomes visible and the menu is
            // invalidated.
            if ( wasVisible != shouldBeVisible )
            {
                gotoCurrentItem.setVisible( shouldBeVisible );
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Mirrors the download part of onPrepareOptionsMenu but leaves out the downloadEnabled check.
     * It calls supportInvalidateOptionsMenu only when at least one item changes, so frequent
     * broadcasts such as download progress do not rebuild the menu each time.
     */
    private void updateMenuItems()
    {
        boolean isDifferent = false;

        // download options available?
        if ( cacheService != null && playlist != null )
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem( trackIndex );
            boolean mayDownload = item != null &&
                                  item.isRemote() &&
                                  ! cacheService.hasEntry( uri );

            // update menu items
            if ( downloadItem != null )
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible =
                    mayDownload &&
                    canDownload( uri );
                if ( wasVisible != shouldBeVisible )
                {
                    downloadItem.setVisible( shouldBeVisible );
                    isDifferent = true;
                }
            }
            if ( cancelDownloadItem != null )
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Here Cancel follows isDownloading, so a QUEUED download shows Cancel only after
                // onPrepareOptionsMenu next runs.
                boolean shouldBeVisible =
                    mayDownload &&
                    isDownloading( uri );
                if ( wasVisible != shouldBeVisible )
                {
                    cancelDownloadItem.setVisible( shouldBeVisible );
                    isDifferent = true;
                }
            }
            if ( deleteItem != null )
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible =
                    cacheService.hasEntry( getCurrentUri() );
                if ( wasVisible != shouldBeVisible )
                {
                    deleteItem.setVisible( shouldBeVisible );
                    isDifferent = true;
                }
            }
        }
        else
        {
            if ( downloadItem != null )
            {
                if ( downloadItem.isVisible() )
                {
                    downloadItem.setVisible( false );
                    isDifferent = true;
                }
            }
            if ( cancelDownloadItem != null )
            {
                if ( cancelDownloadItem.isVisible() )
                {
                    cancelDownloadItem.setVisible( false );
                    isDifferent = true;
                }
            }
            if ( deleteItem != null )
            {
                if ( deleteItem.isVisible() )
                {
                    deleteItem.setVisible( false );
                    isDifferent = true;
                }
            }
        }
        // force menu refresh
        if ( isDifferent )
        {
            // One invalidate for all three items, issued only if any of them changed.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Prefers the cache's status over the default. Example: with the cache at DOWNLOADED and
     * default PLAYING, DOWNLOADED is returned; with NONE or an unbound cache, PLAYING is returned.
     */
    private CacheItemStatus resolveState( String uri, CacheItemStatus defaultStatus )
    {
        CacheItemStatus itemState
            = (cacheService != null)
                ? cacheService.getItem( uri )
                : CacheItemStatus.NONE;

        return (itemState != CacheItemStatus.NONE) ? itemState : defaultStatus;
    }


    /* ── Service receiver dispatch ────────────────────────── */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles audio service broadcasts for this screen. STATE_CHANGED is filtered by player
         * type and current track, POSITION_CHANGED by URI, and TRACK_CHANGED by playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateString = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.STATE" );
                // A broadcast without PLAYER_TYPE defaults to 0, which is not 2, so it is treated
                // as being for another track.
                int playerType = intent.getIntExtra( "com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0 );
                // The item the service reports must match the playlist's current item, and that
                // item must be the one shown, before the state is applied.
                AudioItem currentItem = intent.getParcelableExtra( "com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM" );

                // check to see if the state change is on the current track
                if ( playerType != 2 ||
                     playlist == null ||
                     currentItem == null ||
                     playlist.getCurrentIndex() != trackIndex ||
                     ! currentItem.isSameAs( playlist.getCurrentItem() ) )
                {
                    // 'undo' what we normally do for current track:
                    // show zero progress for current track (i.e. hide progress for non-current track)
                    resetProgress();
                    // show play button
                    updateButtons( false );
                    // stop blinking
                    stopBlink();
                    // For any other track, the screen shows zero progress, the play button and no
                    // blinking.
                    return;
                }

                // update seek bar / status text / play-pause buttons / blink animation
                updateStatus( AudioService.PlaybackState.valueOf( stateString ) );
                // Entering Playing may change the service's current track, so the goto item is
                // rechecked.
                if ( AudioService.PlaybackState.valueOf( stateString ) == AudioService.PlaybackState.Playing )
                    updateGotoButton();
                return;
            }

            // Position updates carry the URI in FILE and are applied only to the shown episode.
            if ( "com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals( action ) )
            {
                String uri = intent.getStringExtra( "com.mivorio.dev413647.app1067694.extra.FILE" );

                // if update is for current track...
                if ( isCurrentUri( uri ) )
                {
                    // A missing SEEK_POSITION defaults to 0, which resets the bar. Each update is
                    // also stored as the cached position for the URI.
                    int progress = intent.getIntExtra( "com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0 );

                    // if seek bar available then set new progress position
                    if ( getSeekBar() != null )
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime( TimeFormatter.formatDurationMillis(progress) );
                    }

                    // update cache
                    if ( cacheService != null )
                        cacheService.setProgress( uri, progress );
                }
                return;
            }

            // Handled only so that it returns early; the screen shows no now-playing text.
            if ( "com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // nothing to do
                return;
            }

            // TRACK_INDEX defaults to -1 when the extra is missing.
            if ( "com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // get new track index and update current track
                int track = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service holds
                // this playlist.
                if ( track != trackIndex && isPlaylistOnService() )
                {
                    showTrack( track );
                }
                return;
            }

            // The error status is shown only while the audio service is bound.
            if ( "com.mivorio.dev413647.app1067694.broadcast.ERROR".equals( action ) )
            {
                if (
                        audioService != null
                   )
                {
                    setCacheStatus( CacheItemStatus.ERROR );
                }
            }
        }
    }

    /** Displays the specified track index. */
    private void showTrack( int track )
    {
        // Fills the header, description and time views for the item at the given index, then
        // refreshes status, progress, menus and buttons from the cache and audio service. Nothing
        // changes when there is no playlist or no item at that index, so an invalid index leaves
        // the previous episode on screen.
        if ( playlist != null )
        {
            // trackIndex changes only after the item lookup succeeds, so every later step sees a
            // valid index.
            AudioItem item = playlist.getItem( track );
            if ( item != null )
            {
                // assume new track is to be current track
                trackIndex = track;

                // get strings to show info for
                String itemTitle = item.title;
                String itemDescription = item.description;

                // Stays "" when the item has no date, which hides the date view below.
                String itemDate = "";
                if ( item.date != null && item.date.length() > 0 )
                {
                    Date date = DateParser.parse( item.date );
                    Date now = new Date();
                    if ( date != null )
                    {
                        // Shows the date relative to now, such as "3 days ago", with minute
                        // resolution and abbreviated units.
                        itemDate = DateUtils.getRelativeTimeSpanString(
                            date.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH
                            ).toString();
                    }
                    else
                    {
                        // A date DateParser cannot read is shown exactly as stored.
                        itemDate = item.date;
                    }
                }

                // show title of episode
                TextView tv = (TextView)findViewById(R.id.title_text);
                if ( tv != null )
                    tv.setText( itemTitle );

                // show track position
                tv = (TextView)findViewById(R.id.track_text);
                if ( trackIndex != -1 && playlist != null )
                {
                    // The index is zero-based, so index 0 of 12 shows as "1 of 12".
                    int trackNum = trackIndex + 1;
                    int trackCount = playlist.size();
                    String trackTitle = getString(R.string.x_of_y, trackNum, trackCount );
                    if ( tv != null )
                    {
                        tv.setText( trackTitle );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else if ( tv != null )
                    tv.setVisibility( View.GONE );

                // show date relative to today's date
                tv = (TextView)findViewById(R.id.date_text);
                 // The date row is hidden when no date text was built.
                 if ( itemDate != null && itemDate.length() > 0 )
                {
                    if ( tv != null )
                    {
                        tv.setText( itemDate );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else if ( tv != null )
                    tv.setVisibility( View.GONE );

                // update description
                tv = (TextView)findViewById(R.id.description_text);
                if ( tv != null )
                {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if ( itemDescription != null )
                    {
                        tv.setText( itemDescription );
                    }
                    else
                    {
                        tv.setText( getString(R.string.no_description) );
                    }
                }

                // show/hide artist info
                TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
                View artistUnderline  = findViewById(R.id.artist_line);
                TextView artistText   = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if ( artist.length() > 0 )
                {
                    if ( artistHeader != null )
                        artistHeader.setVisibility( View.VISIBLE );
                    if ( artistUnderline != null )
                        artistUnderline.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( artist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeader != null )
                        artistHeader.setVisibility( View.GONE );
                    if ( artistUnderline != null )
                        artistUnderline.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                // update current track
                updateStatusFor( item.uri );
                // The bar is hidden unless this episode is currently downloading, so progress from
                // another episode does not stay on screen.
                if ( getCacheState( item.uri ) != CacheItemStatus.DOWNLOADING )
                    hideDownloadProgress();

                // A duration of 0 or less leaves the total time and bar max as they were.
                if ( item.duration > 0 )
                {
                    // duration is in seconds
                    setTotalTime( TimeFormatter.formatDuration( item.duration ) );

                    SeekBar sb = getSeekBar();
                    if ( sb != null )
                    {
                        // The item's duration is in seconds and the bar works in milliseconds.
                        // Example: 90 gives a max of 90000.
                        sb.setMax( item.duration * 1000 );
                    }
                }
                // Runs after the max is set, so the saved position is checked against the new
                // duration.
                updateProgressFor( item.uri );

                // The goto item, the menus and the service state are refreshed in that order for
                // the new episode.
                updateGotoButton();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                String activityName = "Podcast (" + ActivityLookup.getActivityTitle(this, podcastId) + ")";
            }
        }
    }

    /**
     * Checks the current service state to update the episode view.
     */
    private void syncWithService()
    {
        // Applies the service's own playback state to this episode's view. The caller, showTrack,
        // does not check that the episode is current on the service, so the buttons and status
        // reflect whatever the service is doing.
        if ( audioService != null )
        {
            // check the current state of the service
            updateButtons( audioService.isPlaying() );

            // update the blink animation, seek bar and status text for the service state
            AudioService.PlaybackState state = audioService.getPlaybackState();

            // Playing refreshes the bar from the service, stops blinking and shows the cache
            // status, falling back to PLAYING.
            if ( state == AudioService.PlaybackState.Playing )
            {
                refreshPlayback();
                stopBlink();
                CacheItemStatus itemState = resolveState( getCurrentUri(), CacheItemStatus.PLAYING );
                setCacheStatus( itemState );
            }
            else if ( state == AudioService.PlaybackState.Paused )
            {
                // Paused makes the current-time text blink.
                startBlink();
                CacheItemStatus itemState = CacheItemStatus.PAUSED;
                setCacheStatus( itemState );
            }
            else if ( state == AudioService.PlaybackState.Stopped )
            {
                // Stopped resets the position to 0 and shows the cache status, falling back to
                // STOPPED.
                resetProgress();
                stopBlink();
                CacheItemStatus itemState = resolveState( getCurrentUri(), CacheItemStatus.STOPPED );
                setCacheStatus( itemState );
            }
            else if ( state == AudioService.PlaybackState.Preparing )
            {
                // While preparing, "buffering" is shown only for remote files that are not in the
                // cache, since cached or local files load without buffering.
                stopBlink();
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem( trackIndex );
                    if ( item != null &&
                         item.isRemote() &&
                         ( cacheService == null || ! cacheService.hasEntry( item.uri ) ) )
                    {
                        setStatusMessage( getString(R.string.buffering) );
                    }
                }
            }
        }
    }

    /**
     * Updates the play/pause buttons, seek bar, blink animation and status text
     * for the specified playback state of the current track.
     */
    private void updateStatus( AudioService.PlaybackState state )
    {
        // Handles the same states as syncWithService, but takes the state from a STATE_CHANGED
        // broadcast already filtered to this episode.
        updateButtons( state == AudioService.PlaybackState.Playing );

        if ( state == AudioService.PlaybackState.Playing )
        {
            refreshPlayback();
            stopBlink();
            setCacheStatus( resolveState( getCurrentUri(), CacheItemStatus.PLAYING ) );
        }
        else if ( state == AudioService.PlaybackState.Paused )
        {
            startBlink();
            setCacheStatus( CacheItemStatus.PAUSED );
        }
        else if ( state == AudioService.PlaybackState.Stopped )
        {
            resetProgress();
            stopBlink();
            setCacheStatus( resolveState( getCurrentUri(), CacheItemStatus.STOPPED ) );
        }
        else if ( state == AudioService.PlaybackState.Preparing )
        {
            stopBlink();
            if ( playlist != null )
            {
                AudioItem item = playlist.getItem( trackIndex );
                if ( item != null &&
                     item.isRemote() &&
                     ( cacheService == null || ! cacheService.hasEntry( item.uri ) ) )
                {
                    setStatusMessage( getString(R.string.buffering) );
                }
            }
        }
    }

    /**
     * Shows the cache status of the specified URI.
     *
     * @param uri Identifies the file to which the status applies.
     */
    private void updateStatusFor( String uri )
    {
        // Does nothing while the cache is unbound; cacheConnection calls it again once connected.
        if ( cacheService != null )
            setCacheStatus( cacheService.getItem( uri ) );
    }

    /**
     * Sets the seek bar and current time text to the last saved
     * position of the specified file.
     *
     * @param uri Identifies the file to show the position for.
     */
    private void updateProgressFor( String uri )
    {
        // Called by showTrack and by the cache connection when the service is not on this episode.
        if ( cacheService != null )
        {
            // indexOf(uri) supplies the saved position for the URI. Only values above 0 move the
            // seek bar, so a URI without a saved position resets it.
            int progress = cacheService.indexOf( uri );
            if ( progress > 0 && getSeekBar() != null )
            {
                // The max is raised when needed so the saved position fits. Example: max 60000
                // with a saved position of 75000 becomes 75000 before the position is set.
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTime( TimeFormatter.formatDurationMillis(progress) );
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Resets the seek bar and current time text to 0.
     */
    private void resetProgress()
    {
        // Looks the bar up again if onStop cleared it. The time text is reset even when the bar is
        // absent.
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTime( "0:00" );
    }

    /**
     * Updates the seek bar and current time text from the audio service
     * once a second while this track is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the seek bar's thread. While the service plays, it reposts itself every 1000 ms,
        // and it stops as soon as the service is no longer playing or the seek bar field has been
        // cleared.
        @Override
        public void run()
        {
            SeekBar sb = seekBar;
            if ( sb != null && audioService != null &&
                 ( audioService.isPlaying() || audioService.isPaused() ) )
            {
                boolean isCurrent = playlist != null &&
                                    playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                    audioService.trackIndex == trackIndex;
                if ( isCurrent )
                {
                    int progress = audioService.getCurrentPosition();
                    // Only the shown episode's position is copied; a non-positive position shows
                    // 0:00.
                    if ( progress > 0 )
                    {
                        sb.setProgress(progress);
                        setCurrentTime( TimeFormatter.formatDurationMillis(progress) );
                    }
                    else
                    {
                        sb.setProgress(0);
                        setCurrentTime( "0:00" );
                    }
                }
                // While paused, the position is copied once and the loop ends; a later
                // refreshPlayback restarts it.
                if ( audioService.isPlaying() )
                {
                    // check again a second later while still playing
                    sb.postDelayed( this, 1000 );
                }
            }
        }
    };

    /**
     * Refreshes the seek bar, times and play/pause buttons from the audio
     * service, or from the saved position when this track is not the
     * current one on the audio service.
     */
    private void refreshPlayback()
    {
        // The bar is looked up again on every call. With no bound service nothing happens, which
        // is why onServiceConnected calls this again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null && audioService != null )
        {
            boolean isCurrent = playlist != null &&
                                playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                audioService.trackIndex == trackIndex;
            if ( audioService.isPrepared() && isCurrent )
            {
                // While the service has this episode prepared, its duration in milliseconds
                // replaces the max that showTrack derived from the item.
                seekBar.setMax( audioService.getDuration() );

                int freshProgress = audioService.getCurrentPosition();
                if ( freshProgress > 0 )
                {
                    seekBar.setProgress(freshProgress);
                    setCurrentTime( TimeFormatter.formatDurationMillis(freshProgress) );
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime( "0:00" );
                }
                // A service duration of 0 or less shows 0:00 as the total.
                int duration = audioService.getDuration();
                if ( duration > 0 )
                {
                    // This duration comes from the service in the seek bar's units, hence
                    // formatDurationMillis. showTrack formats the item's seconds with formatDuration
                    // instead.
                    setTotalTime( TimeFormatter.formatDurationMillis(duration) );
                }
                else
                {
                    setTotalTime( "0:00" );
                }
                if ( audioService.isPlaying() )
                {
                    // Starts the one-second progress loop only while playing.
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                // update seek bar position to last saved position of track
                AudioItem currentItem = playlist != null
                                            ? playlist.getItem( trackIndex )
                                            : null;
                if ( cacheService != null && currentItem != null )
                {
                    // When the episode is not on the service, the bar shows the position saved in
                    // the cache. Example: a saved 120000 shows 2:00 in the formatter's format.
                    int progress = cacheService.indexOf( currentItem.uri );
                    if ( progress > 0 )
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime( TimeFormatter.formatDurationMillis(progress) );
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime( "0:00" );
                    }
                }
                else
                {
                    // Without a cache service or item, only the bar is reset and the time text
                    // stays as it was.
                    seekBar.setProgress(0);
                }
            }
            // seek when the user moves the seek bar
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override public void onStartTrackingTouch( SeekBar seekBar ) { }

                @Override public void onStopTrackingTouch( SeekBar seekBar ) { }

                @Override public void onProgressChanged( SeekBar seekBar, final int progress, boolean fromUser )
                {
                    // Only user drags act, because programmatic setProgress calls from the updater
                    // also trigger this listener.
                    if ( fromUser && audioService != null )
                    {
                        boolean isCurrent = playlist != null &&
                                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                            audioService.trackIndex == trackIndex;
                        if ( isCurrent )
                        {
                            // The service seeks only when this episode is current, but the time
                            // text and cached position change either way, so a later play starts
                            // from the dragged point.
                            audioService.seekTo( progress );
                        }
                        setCurrentTime( TimeFormatter.formatDurationMillis(progress) );

                        // save the new position in the cache
                        if ( cacheService != null )
                            cacheService.setProgress( getCurrentUri(), progress );
                    }
                }
            } );
            // update button panel with correct function
            updateButtons( audioService.isPlaying() && isCurrent ? true : false );
        }
    }

    /**
     * Shows the pause button when playing and the play button otherwise, and
     * makes a click on the button panel pause or play accordingly.
     *
     * @param playing Identifies the style to apply to the play/pause button set.
     */
    private void updateButtons( boolean playing )
    {
        // Shows exactly one of the two buttons. A click on the surrounding buttons view calls the
        // listener matching the current state: pause while playing, play otherwise.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        // button set is enabled whether playing or not!
        if ( buttonsView == null )
            buttonsView = findViewById(R.id.buttons);
        if ( buttonsView != null )
        {
            // The whole buttons view acts as the toggle, so a tap beside the icon still plays or
            // pauses.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener );
        }

        // When playing, play is removed and pause shown; when not playing, the reverse.
        if ( playButton != null )
            playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
        if ( pauseButton != null )
            pauseButton.setVisibility( ! playing ? View.GONE : View.VISIBLE );
    }

    /**
     * Sets and shows the current track duration.
     *
     * @param timeStr The new string to use for the total time.
     */
    private void setTotalTime( String timeStr )
    {
        // The view is looked up lazily and kept after the first find.
        if ( totalTimeText == null )
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeText != null )
        {
            totalTimeText.setText( timeStr );
        }
    }

    /**
     * Sets and shows the current position of the current track.
     *
     * @param timeStr The new string to use for the current time.
     */
    private void setCurrentTime( String timeStr )
    {
        // The blink callback works on the same view, so it stays null, and blinking does nothing,
        // until this first finds it.
        if ( currentTimeText == null )
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeText != null )
        {
            currentTimeText.setText( timeStr );
        }
    }

    /**
     * Starts the audio service with the specified intent.  If the service
     * is not already bound to, then binds to it so that progress can be checked.
     *
     * @param intent The service intent to use for starting the service.
     */
    private void startPlayback( Intent intent )
    {
        // execute command
        startService(intent);

        // if we're not currently connected to the service then bind to it
        if ( ! audioBound )
        {
            // record fact client has started the service
            audioStarted = true;

            // connect to the service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // otherwise refresh to ensure seek bar and progress are up-to-date
            refreshPlayback();
        }
    }

    /** Starts the blink animation on the current time TextView. */
    private void startBlink()
    {
        // Paused states call this; the timer's callback toggles the current-time text.
        if ( blinkTimer != null )
            blinkTimer.start();
    }

    /** Stops the blink animation and shows the current time TextView. */
    private void stopBlink()
    {
        // if blink timer and current time TextView are both available
        // then stop the blink animation
        if ( blinkTimer != null && currentTimeText != null )
        {
            // stop the timer
            blinkTimer.stop();
            // Forces the text visible after stopping, since the last tick may have left it hidden.
            // Without currentTimeText the timer is not stopped either.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Service connection for binding to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when the bind completes. The playlist is matched against the one the service holds:
        // this screen's playlist is loaded when the service has none or an idle different one; the
        // service's object is adopted when they are the same; an active different playlist is left
        // alone.
        @Override public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // get a reference to the audio service
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            // With no service reference, audioBound stays false and no playback state is read.
            if ( audioService == null )
                return;

            // record fact that we are now bound to the service
            audioBound = true;

            // refresh playback controls
            refreshPlayback();

            // Reconciles the playlists only when this screen already has one; otherwise the
            // service's playlist may be adopted below.
            if ( playlist != null )
            {
                Playlist pl = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's one and
                // tagged with player type 2.
                if ( pl == null || pl.size() == 0 )
                {
                    // load playlist into audio service
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                else
                {
                    // Adopting the service's own object means both share its current index, so
                    // later getCurrentIndex calls follow the service.
                    if ( playlist.isSamePlaylist( pl ) )
                    {
                        // audio service already has same playlist as us
                        playlist = pl;
                    }
                    else if (   pl.playbackState != AudioService.PlaybackState.Preparing &&
                                pl.playbackState != AudioService.PlaybackState.Playing &&
                                pl.playbackState != AudioService.PlaybackState.Paused )
                    {
                        // load playlist into audio service
                        audioService.setPlaylist( playlist );
                        // A different playlist is replaced only when it is not preparing, playing
                        // or paused, so an active session elsewhere is not interrupted.
                        audioService.playerType = 2;
                    }
                }
                // refresh the options menu
                supportInvalidateOptionsMenu();

                // only consider updating blink animation if the service's
                // current track is the one shown...
                if ( audioService != null &&
                     playlist.getCurrentIndex() == trackIndex )
                {
                    // ...and the service is currently in Paused state...
                    if ( audioService.state == AudioService.PlaybackState.Paused )
                    {
                        // ...and the paused item is the same track
                        AudioItem pausedItem = playlist.getCurrentItem();
                        // Blinking starts only when the service is paused on the same item this
                        // screen treats as current.
                        if ( pausedItem != null &&
                             pausedItem.isSameAs( audioService.getCurrentItem() ) )
                        {
                            startBlink();
                        }
                    }
                }
            }
            else // playlist is null
            {
                // Without its own playlist, the screen adopts the service's playlist only when it
                // is non-empty, was loaded with player type 2, and its owner matches this activity
                // by class name.
                Playlist pl = audioService.getPlaylist();
                if ( pl != null && pl.size() > 0 &&
                     audioService.playerType == 2 )
                {
                    // name of this activity class
                    String activityName = Podcast39820_Episode.this.getClass().getName();

                    // adopt service playlist if it's the same activity that supplied it
                    if ( activityName.equals( pl.ownerClassName ) ||
                         activityName.contains( pl.ownerName ) )
                    {
                        // The adopted playlist's current index becomes the shown episode.
                        playlist = pl;
                        showTrack( playlist.getCurrentIndex() );
                    }
                }
            }
        }

        // Android calls this when the service's process goes away, not on unbindService, so onStop
        // clears the same fields itself.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            // record fact client is no longer bound to service
            audioBound = false;

            // destroy reference at this point to avoid leak
            audioService = null;
        }
    };

    /** Service connection for binding to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Loads the saved cache state, then shows the cached status and, when the episode is not
        // current on the audio service, the cached position.
        @Override public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // get reference to cache
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();

            // record fact client is bound to cache service
            cacheServiceBound = true;

            // load last state info saved on cache from previous run
            if ( cacheService != null )
            {
                // The same file order as in onStart: set the current file, then merge this
                // podcast's saved cache into it.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge( "Podcast39820_cache.dat" );

                // update status of current item whenever service is connected
                if ( playlist != null )
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ( currentItem != null )
                    {
                        updateStatusFor( currentItem.uri );

                        boolean isCurrent = audioService != null &&
                                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                            audioService.trackIndex == trackIndex;
                        // When the audio service is on this episode its live position wins, so the
                        // cached position is not applied.
                        if ( ! isCurrent )
                            updateProgressFor( currentItem.uri );
                    }
                    // update download/delete etcetera media item options
                    updateMenuItems();
                }
            }
        }

        // Like the audio connection, this runs only when the service process dies; onStop clears
        // these fields on a normal unbind.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            // record fact client is no longer bound to cache service
            cacheServiceBound = false;

            cacheService = null;
        }
    };

    /**
     * Context menu item ids, all different from one another; onContextItemSelected matches on them
     * and passes any other id to the superclass.
     */
    private final static int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int ID_CONTEXT_MENU_DOWNLOAD          = 12;
    private final static int ID_CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
    private final static int ID_CONTEXT_MENU_STREAM        = 14;
    private final static int ID_CONTEXT_MENU_PLAY          = 15;
    private final static int ID_CONTEXT_MENU_PAUSE         = 16;
    private final static int ID_CONTEXT_MENU_STOP          = 17;
    private final static int ID_CONTEXT_MENU_REWIND        = 18;
    private final static int ID_CONTEXT_MENU_DELETE            = 19;

    /** Listener for play button click events. */
    private PlayClickListener playClickListener = new PlayClickListener();

    /** Listener for pause button click events. */
    private PauseClickListener pauseClickListener = new PauseClickListener();

}
