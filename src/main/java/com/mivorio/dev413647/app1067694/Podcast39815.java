/*
 * Shows a podcast episode list in a RecyclerView and ties it to two bound services: an audio
 * playback service and an audio cache service that downloads files and tracks their state. An
 * expandable playlist is loaded, expanded and saved through a playlist manager service, which
 * reports back by local broadcast. Otherwise the playlist is built directly from resource arrays.
 * onStart binds both services and registers four broadcast receivers, and onStop saves the
 * playlist, cancels the cache status task, unbinds and unregisters, so service references and
 * receivers are live only between those two calls. When the audio service connects, the activity
 * either adopts the service's matching playlist or hands over its own, then a background task
 * brings the cached-file states in line with the disk and with playback. Row clicks, context
 * menus, the options menu and transport buttons send play, download, share, rewind, delete and
 * sound-setting requests to the services.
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
import android.media.RingtoneManager;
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

/**
 * The adapter calls back into onItemClick and onCreateItemMenu for each row, and onClick receives
 * the transport and indicator buttons, so all list and control input enters through this class.
 */
public class Podcast39815 extends com.mivorio.dev413647.app1067694.MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
                   PodcastListAdapter.ContextMenuListener {

    //region static fields
    private static boolean downloadOptionsEnabled;
    //endregion

    //region instance fields

    int categoryId = -1;

    // for showing fetched track info
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the track info dialog. onTrackInfoLoaded fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // track info task, cancelled when the activity is destroyed or the progress dialog is cancelled
    BackgroundTask pendingTask;
    /**
     * The track whose info is being fetched. It is set by the track info context item, read when
     * the progress dialog is prepared, and cleared when a result arrives or the dialog is
     * cancelled. It is saved in the state bundle, so a recreated activity treats track info as
     * being restored.
     */
    AudioItem pendingItem;

    /**
     * Compared with a live stream's URI in isDifferentFromLastHtml. When they are equal, no
     * metadata fetch is started and an empty result is shown instead. It is volatile because it is
     * saved and restored with the instance state and may be read from more than one thread.
     */
    volatile String lastBadHtml;

    /**
     * Remembers the sound type (1 ringtone, 2 notification, 3 alarm) and the track index while a
     * permission request or confirm dialog is outstanding. The value -1 means nothing is pending,
     * and every result, cancel or refusal path resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * A static ParentChecker shared by all instances of this activity. It is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker featureHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether the playlist is loaded and saved through the manager or built locally in
     * onCreate, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the audio service are
     * available. This is consumed either in onServiceConnected or in refreshAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    //region View references

    // list-related fields
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreScrollPosition and saveScrollPosition, which exchange the first visible row
     * through the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it.
     * It is saved across recreation and, in onCreate, selects the maximum age passed to the
     * playlist load.
     */
    boolean showingTrackInfo;

    // Refresh menu item, looked up in onCreateOptionsMenu
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean refreshPending;

    /**
     * The list shown by the adapter. When the service already holds an equal playlist, this field
     * is replaced by the service's object so that both refer to one instance.
     */
    private Playlist playlist;
    /**
     * Non-null only after the audio connection callback and cleared in onDestroy. Every use in
     * this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * Cleared in onStop when the cache service is unbound, which is why the background task copies
     * it to a local before working.
     */
    private AudioCacheService audioCacheService;
    private CacheStore cacheSource;

    /**
     * Views looked up lazily by setStatusText and setCurrentTimeText. onStop clears trackTitleView
     * and seekBar so the next use finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    //endregion

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. The null
     * checks in onStart stop a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The most recently started reconciliation task. Each new start replaces this reference, and
     * onStop cancels whichever task it currently points to.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Keeps the last valid swatch passed to onToolbarSwatchReady. A swatch of -1 leaves the
     * previous value in place.
     */
    private int toolbarSwatch;

    /**
     * The last status or error message. It is saved in the state bundle and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * The inflated view of the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // A single Toast is reused so a new message replaces the one still showing.
    private Toast toast = null;

    private int lastFlags = -536870913;
    private int initialFlags = -536870913;
    //endregion

    //region Preference fields
    private boolean audioBound = false;
    /**
     * True from bindService until the connection callback runs. Together with audioBound, it stops
     * onStart from binding twice and tells onStop whether unbindService must be called.
     */
    private boolean audioBinding = false;
    /**
     * These flags gate context groups 1 to 3 in onContextItemSelected. When a flag is false,
     * choosing that group does nothing, but the group still returns true as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled gates both adding and handling context group 4. showShareOption decides
     * whether the options-menu share item is pinned with an icon or removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean showShareOption = true;
    /**
     * Same bound and binding pair as the audio service, used for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    //endregion

    //region Blinker fields
    private boolean blinkOn = false;
    /**
     * A Handler created with no arguments is tied to the looper of the thread that builds the
     * activity, which is the main thread. Posting track info results through it runs the dialog
     * work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs make the
     * elapsed time blink. It does nothing until that view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each change. For example, a run with blinkOn true shows the
                // view and sets it false, so the next run hides it.
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service's position in milliseconds. A position of -1 means none is
            // available and is shown as 0:00. The runnable posts itself again after 1000 ms only
            // while the service reports playing, so updates stop by themselves when playback
            // stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast39815.this.positionUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar there is nothing to update, and the runnable is not
                // rescheduled.
                hasPlayerControls();
            }
        }
    };

    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no display is available.
     */
    private int lastRotation = -1;
    /**
     * A track index from the AutoPlayTrack extra, read only on a fresh start. It is consumed once
     * by whichever of onServiceConnected and refreshAdapter first finds both the playlist and the
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    //endregion

    //region Abstract method overrides

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return featureHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int statusBarColor) {
        // -1 means no swatch was produced, so the colour from an earlier call is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39815_activity_title);

        // setContentView is called from base class so we don't call it here

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when items change, because its size does
        // not depend on the content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // categoryId starts at -1, so the lookup happens once per instance. The share fallbacks
        // use the value to find the activity title.
        if(categoryId==-1) {
            categoryId = ActivityLookup.findActivityIndex(this);
        }

        //region Restore instance state
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. The key names must match on both sides.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as track info being shown, so the playlist
            // load below uses the zero maximum age, the same as an open dialog.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // When the dialog was not showing at save time, no scroll value was written and this
            // falls back to 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            // setStatusText also looks up the title view and fills it.
            if(statusText!=null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        //endregion

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is not loading or expanding, an expandable playlist is loaded
        // asynchronously and arrives through PlaylistManagerReceiver. A fixed one is built here
        // from the resource arrays.
        if (!Podcast39815_PlaylistManager.isLoadingOrExpanding(this)) {
            // Taken when no load or expansion is already running in the manager service.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39815_track_types,
                    R.array.Podcast39815_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the menu for playlists the manager can expand again.
                refreshPending = true;
                // A fresh start loads a playlist up to a day old; a restored track info
                // display loads whatever is saved.
                long maxAge;
                // The usual limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. A fresh
                // start with no dialog therefore accepts a saved playlist up to a day old.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // If the playlist is not expandable, then build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path, trigger, shuffle, repeat and detail activity match those in
                // expandPlaylist, so a built playlist and an expanded one carry the same settings.
                builder.path = "Podcast39815/podcast_playlist_2";
                builder = builder.addTracks(this,
                        R.array.Podcast39815_track_files,
                        R.array.Podcast39815_track_titles,
                        R.array.Podcast39815_track_descriptions,
                        R.array.Podcast39815_track_types);
                builder.trigger = Playlist.PlaylistTrigger.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39815_Episode";
                // The list is complete here, so the adapter can be created at once instead of
                // waiting for a manager broadcast.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, this instance starts no request of its own and waits for
            // the broadcast. The expandable flag is recomputed only on a fresh start; otherwise
            // the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast39815_track_types,
                                R.array.Podcast39815_track_files);

                refreshPending = playlistExpandable;
            }

            // startRefreshAnimation defers the spinner if the menu item does not exist yet.
            if (Podcast39815_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad(s)
        AdHelper.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) Podcast39815.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            lastRotation = display.getRotation();
        }

    }

    private static String getEventName() {
        // Builds "podcast_event": "Podcast" lowercased to "podcast", then "_event" is appended.
        return ("Podcast".toLowerCase() + "_event");
    }

    //region Lifecycle

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is reloaded on every start, so a change made in the preferences
        // screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped when a bind is already complete or in flight.
        if(!audioBound && !audioBinding) {
            // Bind to AudioService
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type 2 sent here is the same value assigned to audioService.playerType
            // elsewhere in this class.
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound. A started service keeps running after
            // unbindService, until it is stopped.
            Intent i = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(i);

            // BIND_IMPORTANT asks the system to treat the bound service as important to this
            // client.
            bindService(i,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the service is still bound, the shared cache file is selected and the
            // activity's own cache file is merged in, the same two steps the connection callback
            // performs.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39815_cache.dat");
        }

        // Every receiver registers through LocalBroadcastManager, so each receives only broadcasts
        // sent within this app's process.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver!=null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Register receivers for broadcast intents
        if (audioServiceReceiver == null) {
            // Audio service broadcasts. The receiver ignores all of them unless the service is
            // playing this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service broadcasts for a set sound or an error.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager results, used for the asynchronous load, expand and save flow.
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. The manager's status may have changed while the
        // activity was in the background.
        if(playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Podcast39815_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion request. SAVED loads the saved file with the one-day
            // limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // If saved completed while in background then load the playlist
                loadPlaylist(86400000L);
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
        // Saves the first visible row and the playback state before the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Podcast39815_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption so the task stops working with a cache service that is about
        // to be unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only when a bind was requested.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter drops its cache store before the service reference is released.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // The cache save is requested while audioCacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this,audioCacheService);

        // Clearing the reference here lets later callbacks and tasks see that the cache service is
        // gone.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that setStatusText and the seek bar code look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh spinner; startProgressWhenReady is cleared as well.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and drops the pending track, so no fetch is carried
        // past destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here rather than in onStop, where only the binding is
        // released.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change. onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is written only when a fetch is running. Its presence makes onCreate
        // restore the track info display.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while the dialog is showing;
        // otherwise no value is written.
        if(showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        // The remaining keys are read back in onCreate under the same names.
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //endregion

    //region Audio service

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the reference held by the returned binder.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioBound = true;
            hasPlayerControls();

            // Three outcomes are possible. If the service holds a non-empty, equal playlist, it is
            // adopted. If the service holds a different non-empty playlist, it is left alone. If
            // the service has none or an empty one, this activity's playlist is handed over.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Share the service's playlist object so both refer to the same list
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(isCacheEnabled());
                        isCacheEnabled();
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // Now that the playback state is known, the cached items' statuses are reconciled
                // with it.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit track index takes precedence over pendingAutoPlay. Both are cleared
                // after use, so autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item now that the service is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service instance is taken from the binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // Selects the shared cache file and merges this activity's own file into it. The
            // LOADED broadcast handler watches for these same two names.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39815_cache.dat");
            isCacheEnabled();
            // Playback controls are enabled only when the service is playing this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setControlsEnabled(true);
            }

            // Lets the rows show download and playback states from the cache.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }

            // A fresh reconciliation pass runs each time the cache connects, replacing any earlier
            // task reference.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so the rows stop reading from a service that is
            // gone.
            cacheBound = false;
            cacheSource = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    //endregion

    //region PlaylistManager

    private void expandPlaylist() {
        // Asks the manager service to expand the playlist. An empty playlist carrying the screen's
        // settings is passed through the manager's static current playlist, and the resource ids
        // go as extras. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast39815_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39815/podcast_playlist_2";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39815_Episode";
        // Set before startService, so the manager has the template in place before it handles the
        // intent.
        Podcast39815_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39815_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39815_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39815_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39815_track_types);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39815_playlist.json");
        // Tells the manager to save the expanded list to the named JSON file, which later loads
        // read back.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner until the expanded broadcast or an expansion error stops it.
        startRefreshAnimation();
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.getEqualsPredicate();
                // If the service is playing a list that differs from the current one and is not
                // the same playlist as the new one, it is left untouched.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Tries to keep the playing track selected. The service's index is kept if it
                    // still points at the service's current item; otherwise the current item is
                    // looked up in the new list.
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    // For example, if the service index is -1 and the playing item now sits at
                    // position 4 of the new list, indexOf returns 4 and the new list selects 4. If
                    // neither the object nor its URI is found, the index stays -1 and no selection
                    // is made.
                    if (audioIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            audioIndex = newPlaylist.indexOf(currentTrack);
                            if (audioIndex == -1) {
                                // Fall back to matching the track by its URI
                                audioIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // Copies the service's playback state so the adapter rows show the same state the
                // service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service is switched to the new object even when no track index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //region Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED adopts the list, NOT_LOADED starts an expansion,
     * EXPANDED adopts the list and stops the spinner, SAVED needs no action, and ERROR stops the
     * spinner only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // When the play list has been loaded, get the result and update the list view adapter
                boolean audioWasPlaying =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Taken before the field changes. getShuffleMode reads the current playlist first,
                // so the old list's shuffle mode carries over, while repeat is always reset to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast39815_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist!=null) {
                    // Only a non-null result replaces the list. A null result leaves the screen as
                    // it was.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Writes the loaded list straight back through the manager, using the same
                    // file name that loads read.
                    savePlaylist();

                    // If the service was using the old list or had none, it is given the new
                    // object even when syncServicePlaylist returned early.
                    if (audioWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    hasPlaylistControls();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not be loaded, expand it from the resources instead
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // When the play list has been expanded, get the result and update the list view adapter
                boolean audioWasPlaying =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast39815_PlaylistManager.getCurrentPlaylist();

                // Handled the same way as LOADED, except that the expanded list is not saved here,
                // because the expand request already asked the manager to save.
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (audioWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager produced no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string comes from the ERROR broadcast's extra.
                String statusString = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Save and load errors return without any UI change. Only an expansion error
                    // stops the spinner that expandPlaylist started.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the {@code AudioCacheService} broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // A status change redraws every row, since any row may show a cached state.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(path);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only when the deleted URI belongs to this playlist. The
                // index lookup returns -1 otherwise.
                String path = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    // Only tell the user about deleted files that are in this playlist
                    if (playlist != null) {
                        int index = playlist.indexOf(path);
                        if (index != -1) {
                            Toast.makeText(Podcast39815.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                // If we just loaded one of our cache files, update the status
                String cacheFile = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                // Only the two files this activity selects in onStart and the connection callback
                // trigger a new status pass and a redraw. Loads of other cache files are ignored.
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") ||
                                          cacheFile.equals("Podcast39815_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                // The error is shown only when the service sent a non-empty message.
                String message = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast39815.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with the files on
     * disk and with the service's playback state. It returns true if any entry changed, and
     * onPostExecute then redraws the list. The pass stops early when cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

        CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            // A local copy keeps this pass working with one service reference even if the field
            // is cleared in onStop.
            final AudioCacheService audioCacheService = Podcast39815.this.audioCacheService;
            // Stays false when nothing was changed, so no redraw happens. Without a playlist or a
            // cache service the pass does nothing and returns false.
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                int itemCount;

                // When isStorageReadable returns false, every cached file counts as missing.
                boolean internetRequired = CachePrefs.isStorageReadable();
                boolean autoDownload = CachePrefs.shouldResumeDownloads();

                // With the service bound, playback states are reconciled as well as file states.
                if (audioService != null) {
                    boolean isActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on a different list, an empty item stands in for the
                    // playing track, so no row counts as active.
                    AudioItem activeTrack = isActiveList ? audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isActiveTrack = item.matches(activeTrack);
                            // Only URIs the cache knows about go through the file and status
                            // checks.
                            if (audioCacheService.isCached(itemKey)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.entryFlag) {
                                    // A file only counts as present when isStorageReadable() is
                                    // true and the file exists in the cache folder. Otherwise a
                                    // deleted entry is marked not downloaded.
                                    boolean fileExists = internetRequired && fileExists(audioCacheService, cacheItem.fileName);

                                    if (!fileExists) {
                                        audioCacheService.setEntryFlag(itemKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = internetRequired && fileExists(audioCacheService, cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setEntryFlag(itemKey, true);
                                    } else {
                                        audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // The status is read from the cacheItem fetched above. With
                                // resuming enabled, queued network tracks that are not live
                                // streams are requested again.
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isNetworkTrack() && !item.trackType.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isActiveList || !isActiveTrack) {
                                        audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Applies to the active track whether or not it has a cache entry.
                            // Streaming, playing and paused states are copied from the service;
                            // other states are left as they are.
                            if (isActiveList && isActiveTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only file presence is reconciled.
                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (audioCacheService.isCached(itemKey)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.entryFlag) {
                                    boolean fileExists = internetRequired && fileExists(audioCacheService, cacheItem.fileName);

                                    if (!fileExists) {
                                        audioCacheService.setEntryFlag(itemKey, false);
                                    } else {
                                        // The continue statements skip the change flag when
                                        // nothing was written. For example, an entry with the flag
                                        // set whose file exists, or an entry that is neither
                                        // flagged nor downloaded, leaves updated false.
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = internetRequired && fileExists(audioCacheService, cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setEntryFlag(itemKey, true);
                                    } else {
                                        audioCacheService.setStatus(itemKey, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    //endregion

    //endregion

    //region UI methods

    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode comes from the playlist first, then from the service, and falls back to
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF in every case, so each loaded or expanded playlist starts with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    // Fixed feature switches for this screen
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        // Returns true in every case, so each setControlsEnabled(isCacheEnabled()) call passes
        // true.
        return true;
    }

    private static boolean hasPlaylistControls() {
        return false;
    }

    private void refreshAdapter() {
        // Before setContentView has found the list there is nowhere to show the playlist.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap in the playlist, and the cache store
        // is attached only when that service is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(Podcast39815.this, Podcast39815.this, Podcast39815.this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast39815));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved in onPause or before a refresh.
        restoreScrollPosition();

        // Autoplay needs both the playlist and the service. Otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Play the requested track if a track index was passed in
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 2 and the service paused on this same
                // list, nothing plays, but the index is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit index and no pending autoplay there is nothing left to do.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared once the autoplay check has run, whether or not a track was played.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 when no row position is available, is ignored.
        if(index<0) {
            return;
        }
        // Opens the episode detail screen. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance
        // forward and clears the activities above it instead of stacking a second one.
        Intent intent = new Intent(Podcast39815.this,Podcast39815_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX",index);
        // The detail screen receives the list through the manager's static current playlist, not
        // through the intent.
        Podcast39815_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.launchWithAd(Podcast39815.this,
                new ActivityLauncher(Podcast39815.this, intent));
    }

    private void playTrack(int position) {
        // The playlist's current index is moved first, so it already points at the chosen track
        // when the service receives the list.
        if(this.playlist !=null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is taken from the adapter, so an index the adapter cannot resolve stops
        // playback here.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Without the item or the bound service nothing starts. The service must already exist for
        // its play action and class to be known.
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setControlsEnabled(true);

            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // The value the cache returns for the URI is sent as SEEK_TO only when it is zero
                // or more.
                int seekTo = audioCacheService.indexOf(item.uri);
                if (seekTo >= 0) {
                    i.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                }
            }
            startService(i);
            trackTitleView = null;

            // Binds again when the connection is not up, so callbacks resume once the service is
            // connected.
            if (!audioBound) {
                audioBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and the playlist, then stored in preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is saved by its enum name under REPEAT_MODE. commit writes synchronously before
        // returning.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev413647.app1067694.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // The toast appears only when a message is given. The options menu passes null, so its
        // repeat items change the mode silently.
        if (message != null && message.length() > 0) {
            showToast(message, Toast.LENGTH_SHORT);
        }
    }

    private void showToast(String message, int duration) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            // The single toast is created on first use with empty text, and later calls only
            // change its text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity. With no saved value, row 0 is used.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list, which is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state name and current index are stored alongside the scroll
                    // row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if(item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while refreshPending is set. Its reference is kept so the
        // spinner can be started and stopped later.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service is playing this same list
        // and the list has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item!=null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();
                visible = isCurrentPlaylist && index!=-1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Uses the same condition as onPrepareOptionsMenu, so selecting the item with no
                // current track shows a toast instead.
                boolean isCurrentPlaylist = this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int index = isCurrentPlaylist ? this.playlist.getCurrentIndex() : -1;
                if(isCurrentPlaylist && index!=-1) {
                    Intent intent = new Intent(Podcast39815.this,Podcast39815_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",index);
                    // As in onItemClick, the detail screen reads the list from the manager.
                    Podcast39815_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(Podcast39815.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent i = new Intent(Podcast39815.this, PodcastPreferences.class);
                startActivity(i);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh re-expands the playlist through the manager. The spinner runs until the
                // expanded or error broadcast arrives.
                handled = true;
                // Save the scroll position because reloading the playlist resets the list
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String desc = "";
                // Share what is playing now, or else the playlist's current track
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String mediaText = audioService.getNowPlayingTitle();
                    // A placeholder no-track title is not shared. For example, a now-playing title
                    // "X" with item URI "u" gives the listening_to text for "X", then a space,
                    // then "u".
                    if (mediaText != null && mediaText.length() > 0 && !mediaText.equals(getString(
                            R.string.no_track))) {
                        desc = getString(R.string.listening_to, mediaText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = buildItemDescription(playlist.getCurrentItem());
                }
                // When no text was built, the share falls back to the listening_to text with the
                // activity title.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, categoryId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items return false here, so the base class handles them.
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
        }
        // Unhandled ids and the shuffle items fall through to the base class.
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingThisPlaylist() {
        // True whenever the service is bound and holds an equal playlist, whatever its play state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // Each menu entry's item id is the row position and its group id is the action.
        // onContextItemSelected decodes both, so the group numbers here must match the cases
        // there.
        int id = -1;
        // Only a valid row gets any entries, the share entry included.
        if (playlist !=null && playlist.isValidIndex(position)) {
            id = position;

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Entries other than share need the cache service to be bound.
            if (audioCacheService != null) {
                // Network tracks that are not local and have no cache entry get download and
                // stream entries. Every other track gets the play, pause, stop, rewind and delete
                // set instead.
                boolean canDownload = item != null && item.isNetworkTrack() &&
                                      !item.isLocalFile() && !audioCacheService.hasEntry(item.uri);
                if (canDownload) {
                    // The download entries (groups 11 and 12) appear only when the static download
                    // option is on.
                    if (downloadOptionsEnabled) {
                        // Offer downloads if the item is not already queued, downloading,
                        // downloaded or playing
                        CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri);
                        // Queuing is offered only when the status is not queued, downloading,
                        // downloaded or playing. Download-and-play is also omitted while the item
                        // streams.
                        boolean canQueue = status != CacheItem.CacheItemStatus.QUEUED
                                && status != CacheItem.CacheItemStatus.DOWNLOADING
                                && status != CacheItem.CacheItemStatus.DOWNLOADED
                                && status != CacheItem.CacheItemStatus.PLAYING;
                        if (canQueue) {
                            if (audioCacheService.getItem(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(11,
                                        id,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    id,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // If the item is downloading, provide an option to cancel
                    if (audioCacheService.getItem(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING) {
                        menu.add(13,
                                id,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Offer streaming if the item is not already streaming, downloading,
                    // downloaded or playing
                    CacheItem.CacheItemStatus streamStatus = audioCacheService.getItem(item.uri);
                    if (streamStatus != CacheItem.CacheItemStatus.STREAMING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheItemStatus.PLAYING) {
                        menu.add(14,
                                id,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    // A row counts as the playing item only when the service holds this list and
                    // the row is its current index.
                    boolean isPlayingAudioService =
                            audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause is added only during actual playback. Stop is added when the item is
                    // playing or paused.
                    boolean isPlayingThisItem = isPlayingAudioService && playlist.isCurrentIndex(position);

                    // Turn on pause option if playing this item
                    if (isPlayingThisItem && audioService.isPlaying()) {
                        menu.add(16, id, 0, R.string.audio_context_menu_pause);
                    }

                    // Turn on stop option if playing or paused
                    if (isPlayingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);

                        // Provide a rewind option if playback is past the beginning
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18,
                                    id,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Provide a rewind option if a saved position is past the beginning
                        if (audioCacheService.indexOf(item.uri) > 0) {
                            menu.add(18,
                                    id,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // The second branch reads the state from the playlist's own playbackState
                    // rather than from the service.
                    boolean isPlayingThisItem = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // For example, if this row is current and the state is Paused, play and stop
                    // are added but pause is not. A row that is not current always gets play.
                    if(!isPlayingThisItem || state !=AudioService.PlaybackState.Playing) {
                        menu.add(15,
                                id,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    // Pause is offered while playing or preparing, and stop in any state other
                    // than Stopped.
                    if (isPlayingThisItem) {
                        if(state ==AudioService.PlaybackState.Playing || state ==AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                    id,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if(state !=AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    id,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Provide a rewind option if playback is past the beginning
                        if(audioService!=null && audioService.getCurrentPosition()>0) {
                            menu.add(18,
                                    id,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Provide a rewind option if a saved position is past the beginning
                        if (audioCacheService.indexOf(item.uri) > 0) {
                            menu.add(18,
                                    id,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache has an entry for the URI.
                    if (item != null && audioCacheService.hasEntry(item.uri)) {
                        menu.add(19,
                                id,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (group 4) is added for any valid row when sharing is enabled.
            if (shareMenuEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track in the playlist
        int index = item.getItemId();
        // An id of -1 comes from an entry without a valid row and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids must match those used in onCreateItemMenu.
        int groupId = item.getGroupId();
        // Each case number matches a group used in onCreateItemMenu. Unknown groups go to the base
        // class, and every matched group returns true, even when its flag blocks the action.
        switch (groupId) {
            case 1:
                // ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs write-settings access. Without it, the user is
                    // sent to the system settings screen, and onActivityResult then continues with
                    // the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: {
                // share
                if (shareMenuEnabled) {
                    // The share text comes from buildItemDescription. An empty result falls back
                    // to the activity title.
                    Intent shareIntent = null;
                    if (playlist !=null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {

                            String desc = buildItemDescription(track);

                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, categoryId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // track info
                if (playlist !=null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the matching fetch.
                        pendingItem = track;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case 11: {
                // download and play
                if (playlist !=null) {
                    AudioItem m = playlist.getItem(index);
                    // Live streams and local tracks are not downloaded.
                    if (m != null && m.isNetworkTrack() && !m.trackType.isLiveStream()) {
                        // Each download gets its own request code, because PendingIntents with the
                        // same code and equal intents would be matched to one another and
                        // replaced.
                        int requestCode = RequestCodes.next();
                        PendingIntent downloadFinished = createPlayPendingIntent(this, playlist, index, m.title,
                                requestCode);

                        // Without a PendingIntent, an error toast is shown and no download starts.
                        if (downloadFinished != null) {
                            // When the cache service is bound it is called directly. Otherwise an
                            // intent starts it with the same URI and autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(m.uri, false, true, downloadFinished);
                            } else {
                                Intent i = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", m.uri);
                                i.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT",
                                        downloadFinished);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast39815.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist !=null) {
                    AudioItem m = playlist.getItem(index);
                    if (m != null && m.isNetworkTrack() && !m.trackType.isLiveStream()) {
                        // A plain download without autoplay. It goes directly to the bound service
                        // or through a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(m.uri, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", m.uri);
                            i.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem m = playlist.getItem(index);
                    if (m != null) {
                        audioCacheService.cancelDownload(m.uri);
                    }
                }
                break;
            }
            case 14:
                // stream
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist !=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        index)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getPauseAction(),null, this, audioService.getClass()));
                }
                break;
            case 17:
                // If playing service from this playlist, and we selected an item in playlist,
                // tell service to stop
                if (audioService != null && playlist !=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        index)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getStopAction(),null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Rewind: seek the service to 0 if this is the current item, and reset the
                // saved position in the cache.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    // For the service's current item, playback is moved to 0 and the saved
                    // position is reset. For any other item only the saved position is reset, and
                    // only when the cache is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateAdapter = true;
                    }

                    // The list is redrawn only when something was reset, so rows drop their
                    // progress display.
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete
                if (playlist !=null) {
                    AudioItem m = playlist.getItem(index);
                    if (m != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(m.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", m.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // Wraps the play intent in a service PendingIntent with the caller's request code and no
        // flags.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The intent carries the track index, player type, playlist id, manager prefix and, when
        // non-empty, the title.
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX", Podcast39815_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }
        // Nests a second PendingIntent, under a new request code, that starts the manager's load
        // of the saved playlist file.
        Intent loadIntent = Podcast39815_PlaylistManager.createLoadIntent(context,"Podcast39815_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context,
                RequestCodes.next(),loadIntent,0));
        return intent;
    }

    private void requestStoragePermission(int ringtoneType, int index) {
        // The choice is recorded first, so the permission result and the dialog callbacks can
        // refer back to it.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // knows which sound to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface confirmDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the type from the field, because this listener runs after
                                // the method has returned.
                                ActivityCompat.requestPermissions(Podcast39815.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing or dismissing the explanation clears the pending
                                // choice.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                // With the permission already held, the sound is set immediately and the pending
                // fields are cleared.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset pending values so we'll know if we need to again
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing by back or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are sound types. grantResults can be empty when the request was
        // interrupted, so its length is checked before indexing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending choice is cleared after any result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // The choice is recorded before the dialog so onActivityResult can resume it after the
        // settings screen closes.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface confirmDialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }


    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives broadcast intents from {@code AudioService}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this same list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws all rows so their playback marks update.
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time follow the broadcast position. Nothing changes until the
                // seek bar view exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
                    return;
                }
                hasPlayerControls();
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                // A service error is shown in the track title view and kept for state saving.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view. Without the item, the request is remembered for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists and cancels any deferred start in either
        // case.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A failed
        // load leads to an expansion.
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.action.LOAD",
                null, this, Podcast39815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39815_playlist.json");
        // Passes the maximum age of the saved file in milliseconds, for example one day or 0.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.action.SAVE",
                null, this, Podcast39815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39815_playlist.json");
        // Hands the list over through the manager's static field before the save request starts.
        Podcast39815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setStatusText(String message) {
        // The message is stored even when the view is missing, so it survives state saving.
        statusText = message;
        // The view is looked up only when the cached reference is null.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and kept, so the blinker and the position updates share the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean fileExists(AudioCacheService audioCacheService, String filename) {
        // A null or empty name returns false without touching the disk. Otherwise the cache
        // service maps the name to a path.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private String buildItemDescription(AudioItem item) {
        // Returns the listening_to text for the description. A null item gives that text with an
        // empty description.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and date are added in brackets after the title, each only when
                // non-empty. For example, title "T" with album "A", artist "R" and no date becomes
                // "T (A, R)", followed by a space and the URI.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty by this point, so a space always separates it from the
                // URI.
                desc = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    void onTrackInfoLoaded(final AudioItem track, final DownloadResult result) {

        // Cleared before posting, so a cancel arriving in the meantime finds no task to cancel.
        pendingTask = null;
        pendingItem = null;

        // Make sure we're running on the UI thread
        if (handler != null) {
            // The UI work is posted to the main-thread handler, because the callback may run on a
            // worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so it is created fresh next time.
                    Podcast39815.this.removeDialog(PROGRESS_DIALOG);
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title;
                        // A non-empty song title from the result is added below the track title
                        // after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            title = track.title + newline + newline + result.getSongTitle();
                        } else {
                            title = track.title;
                        }

                        trackInfoTitle = title;

                        String statusText;
                        // Any non-zero stream status counts as online.
                        if (result.streamStatus != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }

                        // Listener and bitrate figures appear only for live streams. Other tracks
                        // get an empty section, which is hidden.
                        trackInfoShoutcast = !track.trackType.isLiveStream() ? "" : statusText + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so those dialog sections stay
                    // hidden. The description always comes from the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new result starts at the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the managed dialog. onPrepareDialog fills it from the fields set
                    // above.
                    Podcast39815.this.showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Returns true if the URL is not null and differs from lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    //region Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. Each is created once in onCreateDialog
     * and refreshed in onPrepareDialog on every showing.
     */
    private static final int PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                // An indeterminate spinner shown while the track info fetch runs.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, clears the pending track and removes
                        // the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showing, so the track info text is refilled and the fetch starts each
        // time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if(showingTrackInfo && trackInfoView!=null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to a no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView textView;
                    View heading;
                    View line;

                    // Each section's heading, divider and text are shown or hidden together. The
                    // same pattern repeats for album, year, stream stats and description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Otherwise the saved offset could exceed the current content
                                // height.
                                scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0,trackInfoScrollY);
                                            }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:

                // The fetch is chosen by track type: live stream metadata, an asset read through a
                // file descriptor, or a remote lookup.
                final AudioItem track = pendingItem;

                if (track != null) {
                    // A live stream whose URI equals lastBadHtml gets an empty result at once,
                    // with no fetch.
                    if (track.trackType.isLiveStream()) {
                        // Live streams: fetch the stream's metadata unless this URL already failed
                        if (isDifferentFromLastHtml(track.uri)) {
                            pendingItem = track;
                            DownloadCallback listener =
                                    new DownloadCallback() {
                                        @Override
                                        public void downloaded(DownloadResult metadata) {
                                            Podcast39815.this.onTrackInfoLoaded(track, metadata);
                                        }
                                    };

                            // The task is kept in pendingTask so that onDestroy or a dialog cancel
                            // can stop it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{track.uri});
                        } else {
                            onTrackInfoLoaded(track, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = track;
                        DownloadCallback listener =
                                new DownloadCallback() {
                                    @Override
                                    public void downloaded(DownloadResult metadata) {
                                        Podcast39815.this.onTrackInfoLoaded(track, metadata);
                                    }
                                };
                        // Assets are opened from the playlist's folder when one is set.
                        if (track.isAsset()) {
                            AssetLoadTask assetLoader = new AssetLoadTask(listener);
                            pendingTask = assetLoader;
                            try {
                                String path = track.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // For example, folder "sounds" and URI "a.mp3" give
                                    // "sounds/a.mp3".
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException for a missing asset. It also fails for
                                // an asset stored compressed.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task is dropped and an empty result is posted,
                                // which closes the spinner and shows the title only.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(track,
                                                    DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track goes to the remote info task.
                            RemoteInfoTask taskLoader = new RemoteInfoTask(listener);
                            pendingTask = taskLoader;
                            taskLoader.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track, an empty item and an empty result are posted so the
                    // spinner still closes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTrackInfoLoaded(AudioItem.empty(),
                                        DownloadResult.empty());
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
    //endregion

    /**
     * Handles the result of the write settings screen (request code 50) and
     * continues with the pending ringtone request if the permission was granted.
     */
    @Override
    public void onActivityResult(int index, int result, Intent data) {
        // Request code 50 is the write-settings screen. Access is judged by canWriteSettings, not
        // by the result code.
        if (index == 50) {
            if (canWriteSettings()) {
                // The ringtone flow continues only when both the type and the track are still
                // pending.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(index, result, data);
    }

    //region Audio handling
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports no radio.
        boolean hasPhoneRadio = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneRadio;
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Setting a sound requires mounted external storage. Otherwise a toast names the sound
        // type.
        if (isExternalStorageMounted()) {

            if (playlist !=null) {
                AudioItem item = null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams and, on devices without a phone radio, ringtones are refused
                    // with a toast.
                    if (item.trackType.isLiveStream()) {
                        // A live stream can't be saved as a sound
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager
                            .TYPE_RINGTONE) {
                        // A ringtone needs a device with a phone radio
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, whose result comes back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Maps the three RingtoneManager types to display names.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws. Every caller in this class passes one of the three
                // constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the mounted read-write state, not for MEDIA_MOUNTED_READ_ONLY.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and plays its current index, or 0 when there is
            // no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this list. Otherwise only the
                // local list's current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step. For example, a press in OFF selects ONE_TRACK and shows the
                // repeating-current-song text.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //endregion

}
