/*
 * Shows a podcast's tracks in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built at once from four
 * resource arrays or, when it is expandable, requested from Podcast39818_PlaylistManager, which
 * hands the result back through a static holder and a local broadcast. onStart binds both services
 * and registers four LocalBroadcastManager receivers, and onStop saves state, unbinds and
 * unregisters them in turn. Each time a service connects or the cache file loads, a
 * CacheRefreshTask brings every track's cache status in line with the files on disk and the
 * player. Context-menu choices are dispatched by group id, with the position carried as the item
 * id; they stream, download, pause, rewind, delete, share, or set a ringtone after a chain of
 * permission checks.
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

public class Podcast39818 extends MivorioActivity
        implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener {
    // members
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Static, so one value holds for all instances; onCreateItemMenu offers the download entries
     * only when it is true.
     */
    private static boolean offlineEnabled;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods test it for
     * null before use, because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; onStart skips a
     * new bind while it is set.
     */
    private boolean audioServiceBound;
    /**
     * Set just before each bindService call and cleared in onStop, so a second bind is not started
     * while the first is still waiting for its callback.
     */
    private boolean audioServiceBinding;
    /**
     * Live cache service instance; onStop nulls it after unbinding, and every use checks for null
     * so the list still works without the cache.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Receiver for cache broadcasts; non-null means it is registered, and onStop unregisters and
     * nulls it so onStart can register a fresh one.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Guards the cache bindService in onStart the same way audioServiceBinding guards the audio
     * one; cleared in onStop.
     */
    private boolean cacheServiceBinding;
    /**
     * The most recently started cache refresh; it is replaced whenever a service connects or the
     * cache file loads, and onStop cancels it.
     */
    private CacheRefreshTask syncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set to true when the activity keeps state across a configuration change, and set back to
     * false in onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager broadcastManager;
    private CacheStore cacheSource;
    private TextView elapsedText;
    /**
     * Toolbar foreground color handed in by onToolbarSwatchReady; the -1 value passed there is
     * ignored, so the field keeps its previous color.
     */
    private int toolbarColor;
    /**
     * Track index to start on its own once the audio service and the list are both ready; -1 means
     * none. It is read from the launching intent only on a fresh start, and it is consumed once,
     * by onServiceConnected or bindAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and autoPlayTrack is -1, the first track (index 0) is played once the service
     * connects or the adapter is bound; onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm), kept while the permission
     * dialog or the system settings screen is showing; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track awaiting a ringtone permission; cleared to -1 together with
     * pendingRequestCode.
     */
    private int pendingRequestItem = -1;
    /**
     * Last status text shown in the title view; it is saved in the bundle and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the current menu, or null when the menu has none; showProgressAction
     * expands it and hideProgressAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that came before the refresh item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Track whose info dialog is being prepared; it is saved in the bundle so that a fetch under
     * way when the activity was destroyed makes onCreate reload the playlist.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    BackgroundTask pendingTask;
    /**
     * Volatile so threads see the latest value; hasNewStatus compares a track's uri against it to
     * decide whether live-stream metadata must be fetched again.
     */
    volatile String lastStatusHtml;
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * Starts as STREAM and is replaced in every onStart with the default play mode from
     * preferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so a new repeat message replaces the text of the one
     * already shown instead of queueing behind it.
     */
    private Toast toast = null;
    private int flagMaskPrimary = 0xdfffffff;
    private int flagMaskSecondary = 0xdfffffff;
    /**
     * Allows the ringtone entry (group 1) in onContextItemSelected; together with the next two
     * flags it starts false, so groups 1 to 3 do nothing unless one is set.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * Adds the share entry (group 4) to each track's context menu and allows its handler.
     */
    private boolean shareInMenu = true;
    /**
     * When true the share item is always shown as a toolbar action; when false it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;
    private TextView titleText;
    /**
     * Created on the thread that constructs the activity, so the Runnables posted by loadTrackInfo
     * and onPrepareDialog run on that same thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The info dialog's inflated view, kept so bindTrackInfo and onSaveInstanceState can reach its
     * children after onCreateDialog returns.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text; it is saved only while the dialog shows, and it
     * is restored after layout in bindTrackInfo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog (id 2) is open; it is cleared by that dialog's OK button or by
     * cancelling it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Index that ActivityLookup resolves in onCreate; share text uses it to get the activity title
     * when there is nothing else to share; -1 means not yet resolved.
     */
    int appNameId = -1;
    /**
     * Seek-bar ticker: each run reads the service position and shows it on the seek bar and the
     * elapsed label, then schedules itself one second later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is connected and the seek bar exists; onStop nulls
            // seekBar, which stops the loop.
            if (audioService != null && seekBar != null) {
                int elapsed = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the bar is set to that value
                // and the label shows "0:00" instead of a formatted time.
                if (elapsed != -1) {
                    seekBar.setProgress(elapsed);
                    // The label is looked up lazily and cached, because it may not be in the
                    // layout when the activity is created.
                    if (elapsedText == null) {
                        elapsedText = (TextView) findViewById(R.id.time_current);
                    }
                    if (elapsedText != null) {
                        String s = TimeFormatter.formatDurationMillis(elapsed);
                        elapsedText.setText(s);
                    }
                } else {
                    seekBar.setProgress(elapsed);
                    if (elapsedText == null) {
                        elapsedText = (TextView) findViewById(R.id.time_current);
                    }
                    if (elapsedText != null) {
                        elapsedText.setText("0:00");
                    }
                }

                // Reposts only while playing, so the loop ends by itself on pause or stop and must
                // be posted again to restart.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Connection for the audio service; on connect it decides whether the activity or the service
     * owns the playlist, then starts a cache refresh and any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is reached through the ServiceBinder's reference rather than
            // by calling into the binder.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            audioServiceBound = true;

            // If the service already holds a non-empty playlist that is the same playlist, the
            // activity adopts the service's instance so both share one current index and state; if
            // the service has none or an empty one, it gets ours. A different non-empty service
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioplaylist = audioService.getPlaylist();
                if (audioplaylist != null && audioplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioplaylist)) {
                        playlist = audioplaylist;
                        // Player type 2 is the same value this activity sends as the PLAYER_TYPE
                        // extra in all its play intents.
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);

                        // The adapter is pointed at the adopted instance so its rows reflect the
                        // service's current track.
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                }

                // Now that playback state is available, the cache states are brought in line with
                // it in the background.
                syncTask = new CacheRefreshTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // An explicit index wins over the generic flag; both are reset so the start
                // happens only once. Example: launched with AutoPlayTrack = 3, track 3 is played
                // and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Service connection for the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         * Called when connection established.
         *
         * @param name   The component name.
         * @param binder The binder.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the ServiceBinder's reference, as for the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // The shared cache file is made current and then the activity's own cache file is
            // merged in; onStart and the LOADED broadcast handler use the same two names.
            cacheService.setCurrentFile("audio_cache.dat");
            String currentCacheFile = "Podcast39818_cache.dat";
            cacheService.loadAndMerge(currentCacheFile);
            // Playback controls are enabled only when the service is already playing this
            // activity's playlist.
            if (audioService != null && playlist != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistsMatch) {
                    audioService.setControlsEnabled(true);
                }
            }
            // Gives the adapter the cache so each row can show its download or progress state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            // Starts a new cache refresh, which replaces any task started earlier by the audio
            // connection.
            syncTask = new CacheRefreshTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        /**
         * {@inheritDoc}
         * <p>
         * Note that system calls this when some irregular event happens, like a crash.
         *
         * @param name The component name.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading from the lost service so its rows no longer query it.
            cacheServiceBound = false;
            cacheSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    // overrides
    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper for the key "material".
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return Array of class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * Gets the title for this activity, for analytics.
     *
     * @return The title as a string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39818_activity_title); //$NON-NLS-1$
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // Inflates the shared audio layout, which contains the recycler, ad container, title and
        // time views used below.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
     *                           is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the views looked up below are only there once the layout has
        // been set.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39818_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, which lets RecyclerView skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track-info fetch was under way at save time; it forces a playlist
        // reload with no age allowance below.
        boolean gettingTrackInfo = false;
        // The activity index is resolved only once; later onCreate calls on the same instance keep
        // the first value.
        if (appNameId == -1) {
            appNameId = ActivityLookup.findActivityIndex(this);
        }
        // Restores the state that onSaveInstanceState wrote; the key strings must match there
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the scroll only while the info
            // dialog shows; a closed dialog therefore reopens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view; a null value leaves the view
            // as inflated.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; nothing in onCreate asks for a generic autoplay.
        pendingAutoPlay = false;
        // When the manager is not already loading or expanding, this activity decides how the
        // playlist is built; otherwise it waits for the manager's broadcast.
        if (!Podcast39818_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39818_track_types,
                    R.array.Podcast39818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum playlist age in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, one day.
                int expire = 86400000;
                // While the info dialog is open or being prepared, the load is asked for with a
                // maximum age of 0 instead of a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    expire = 0;
                }
                loadPlaylist(expire);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays under
                // the path "Podcast39818/podcast_playlist_5" and shown straight away.
                String playlistName = "podcast_playlist_5";
                String playlistGroup = "Podcast39818"; //$NON-NLS-1$
                String playlistPath = playlistGroup + '/' + playlistName;
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = playlistPath;
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Podcast39818_track_files,
                        R.array.Podcast39818_track_titles,
                        R.array.Podcast39818_track_descriptions,
                        R.array.Podcast39818_track_types);
                loadedBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
                // On a first creation both playlist and audioService are still null, so
                // getPlaybackOrder returns SEQUENTIAL here.
                loadedBuilder.shuffleMode = getPlaybackOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39818_Episode";
                // After build, bindAdapter attaches the list at once; no manager broadcast is
                // involved in this path.
                playlist = loadedBuilder.build();
                bindAdapter();
            }
        } else {
            // On a fresh start expandability is worked out again, and the refresh item is shown
            // exactly when expandable; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39818_track_types,
                        R.array.Podcast39818_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the progress indicator for an expansion that is still running in the
            // manager.
            if (Podcast39818_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up Ad Helper Banner Ad.
        final LinearLayout layout_ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout_ad);
        // Display is fetched from the window manager; its rotation is only stored when a display
        // is returned.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Builds "podcast_event" by lowercasing "Podcast" and adding the suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    public void onStart() {
        // Re-read on every start, so a change made in the preferences screen applies on return.
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioServiceBinding prevents a second bindService while a bind is still waiting for
        // onServiceConnected. onStop resets it whenever it unbinds.
        if (!audioServiceBound && !audioServiceBinding) {
            // The service is bound with the start action and player type 2; BIND_AUTO_CREATE
            // creates it if it is not running.
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            String currentCacheFile = "Podcast39818_cache.dat";
            cacheService.loadAndMerge(currentCacheFile);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, which keeps every start to one registration.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so each broadcast must carry that category
            // to match.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        // Audio service broadcasts are received only while the activity is started;
        // AudioServiceReceiver ignores them unless the service is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Results from the ringtone service; the receiver takes no action on either outcome.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Results of the playlist manager's load, expand and save work; PlaylistManagerReceiver
        // installs a loaded or expanded playlist.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable playlist refreshes ads and acts on the manager's last
        // recorded status: EXPANDED runs a new expansion, SAVED loads the saved file with a
        // one-day maximum age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Podcast39818_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called to save instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the fields that onCreate restores; pendingTrack is written only when set, and the
        // scroll only while the info dialog shows, so those keys read back as null or 0 otherwise.
        super.onSaveInstanceState(bundle);
        // save state
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastStatusHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll from the dialog's scroll view rather than the field, which is
        // updated only here.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is paused; saves the list position and playback state.
     */
    @Override
    public void onPause() {
        // Each pause saves the list position and playback state, so a later restoreScrollPosition
        // sees the latest first visible row.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner once the base class signals a delayed ad load, in the same container
        // onCreate uses.
        super.onDelayedAdLoad();
        final LinearLayout layout_ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout_ad);
    }

    /**
     * Called when the activity is stopped.
     * <p>
     * Saves the playlist and releases the services and receivers.
     */
    @Override
    public void onStop() {
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes are not started at once.
        super.onStop();
        if (playlistExpandable && !Podcast39818_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache refresh reads the service fields that are cleared below, so it is cancelled
        // before the unbinds.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, then clears both flags so the next
        // onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache reference before the cache service is unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Asks for the cache to be saved while cacheService still holds the live instance; the
        // field is nulled only after the unbind.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Every receiver is unregistered and nulled, so the checks in onStart register them again
        // on the next start.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; the next use finds them again through findViewById.
        titleText = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request, so a later menu build
        // does not resume it.
        hideProgressAction();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not post work to an activity that
        // is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on screen rotate.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Expansion is asynchronous: a playlist holding only settings goes through the manager's
        // static holder, the resource ids and file name go in the intent, and the result comes
        // back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast39818_PlaylistManager.class);
        String playlistName = "podcast_playlist_5";
        String playlistGroup = "Podcast39818";
        String playlistPath = playlistGroup + '/' + playlistName;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistPath;
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39818_Episode";
        Podcast39818_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39818_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39818_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39818_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39818_track_types);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39818_playlist.json");
        // Tells the manager to save the expanded playlist to the same file that loadPlaylist later
        // reads.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress at once, or defers it until the menu exists.
        showProgressAction();
    }

    /**
     * Binds recycler view to adapter and starts any pending auto play.
     */
    private void bindAdapter() {
        // The adapter is created on first use and updated in place afterward, so later playlist
        // loads keep the same adapter and its listeners.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // This activity serves as the context and as both listeners; cacheService may still be
            // null here, and onServiceConnected supplies it later.
            PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39818);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStore(cacheService);
                }
            }
        }
        // Scrolls to the list position saved in onPause before any autoplay starts.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts this playlist. Example: the service is paused on this same
            // playlist, so autoPlayTrack is cleared without playing.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // With no request pending, it returns without touching pendingAutoPlay.
                return;
            } else {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Reached only when a request was handled here, and clears the generic flag whether or
            // not playback started.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as a row without a position, are ignored.
        if (pos < 0) return;
        Intent intent = new Intent(this, Podcast39818_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        // The playlist reaches the episode screen through the manager's static holder, since the
        // intent carries only the index.
        Podcast39818_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is launched through the ad helper rather than by startActivity
        // directly.
        AdHelper.launchWithAd(this, new ActivityLauncher(this, intent));
    }

    /**
     * Starts playback of the selected track in the audio service,
     * resuming from the cached position when there is one.
     *
     * @param position The user's selected track list position.
     */
    private void playTrack(final int position) {
        // The current index moves before the item checks, so an early return still leaves the
        // selection on the chosen position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Nothing is sent when the adapter has no item at that position or the service is not
        // connected yet.
        if (item == null || audioService == null) {
            return;
        }
        // The service is handed this playlist each time, so playing from here always switches the
        // service to it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setControlsEnabled(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);
        // When the cache service returns a value of 0 or more from indexOf for the track's uri, it
        // goes out as the SEEK_TO extra; a negative value sends no seek.
        if (cacheService != null) {
            int offset = cacheService.indexOf(item.uri);
            if (offset >= 0) {
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", offset);
            }
        }
        startService(intent);
        // Clears the cached title view so setStatusText looks it up again.
        titleText = null;
        // Starting the service alone does not give back a reference, so the activity also binds
        // when it is not yet bound.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The mode goes to the service, the in-memory playlist and a shared preferences file under
     * REPEAT_MODE; commit writes it synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev413647.app1067694.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message changes the mode without a toast; the menu items pass null, and
        // the repeat indicator passes its text.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0, which
     * savePlaybackState writes.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /*
        Saves the list position and the playlist's playback state to the preferences.
     */
    private void savePlaybackState() {
        // Saves the first completely visible row; when none is completely visible (NO_POSITION) it
        // saves 0. Example: rows 4 to 9 shown with row 4 cut off, so 5 is saved.
        if (layoutManager != null) {
            int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstPosition = 0;
            if (firstCompleteVisiblePosition != RecyclerView.NO_POSITION) {
                firstPosition = firstCompleteVisiblePosition;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Playback state and current index are written only when a playlist exists;
                    // otherwise only the list index is saved.
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then pins or removes the share item and keeps or removes the refresh
        // item by the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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

        // The refresh item is kept so showProgressAction can expand it; a progress request made
        // earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends through the base class's three-argument variant, which receives the inflater as
        // well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service is on this playlist and it has a
        // current index.
        MenuItem goto_current_track = menu.findItem(R.id.goto_current_track);
        if (goto_current_track != null) {
            boolean enableGotoCurrent = false;
            if (playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                enableGotoCurrent = (playlistsMatch && (currentTrackIndex != -1));
            }
            goto_current_track.setVisible(enableGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options menu item has been selected by the user.
     *
     * @param item The menu item that was selected. This value cannot be null.
     * @return true if you handle menu click here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that are handled return true at once; anything left unhandled goes on to the
        // base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the detail screen on the playing track; without a current track on this
                // playlist a long toast is shown instead.
                if (playlist != null && audioService != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistsMatch && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast39818_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast39818_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                final Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the now-playing title (unless it is the no-track text)
                // followed by the track uri; otherwise it describes the playlist's current item;
                // if still empty it names the app. Example: title "Ep 1" gives the listening_to
                // text for "Ep 1", a space, then the uri.
                String sharedText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = formatTrackDescription(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    String appname = ActivityLookup.getActivityTitle(this, appNameId);
                    sharedText = getString(R.string.listening_to, appname);
                }
                Intent i2 = new Intent(android.content.Intent.ACTION_SEND);
                i2.setType("text/plain");
                i2.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(i2);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then expands again from the resources; progress
                // shows until the manager broadcasts.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Each repeat item needs a playlist; without one, handled stays false and the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                // Stop is sent as a service action; the item counts as handled even when the
                // service is not connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                // Do nothing.
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected and plays a playlist that is the same as this
        // activity's.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // A network track that is not a local file and has no cache entry gets download
                // and stream choices; every other track gets the play, pause and delete set in the
                // branch below.
                if ((item != null && item.isNetworkTrack()) && !item.isLocalFile() && !cacheService.hasEntry(item.uri)) {
                    if (offlineEnabled) {
                        if (isDownloadable(item.uri)) {
                            // Download-and-play is left out while the track is already streaming.
                            if (cacheService.getItem(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(item.uri)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (isPlayable(item.uri)) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply only when the service is on this playlist and
                    // this row is its current track.
                    boolean trackOperationsAllowed = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = trackOperationsAllowed && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (cacheService.indexOf(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean trackOperationsAllowed = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = trackOperationsAllowed && playlist.isCurrentIndex(position);
                    // State comes from the playlist, which onServiceConnected and
                    // syncWithServicePlaylist keep in line with the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (cacheService.indexOf(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null) {
                        if (cacheService.hasEntry(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Share is added for any valid position, whether or not the cache service is bound.
            if (shareInMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 has no position, so it goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatches on the group ids set in onCreateItemMenu; groups not handled here go to the
        // base class.
        switch (item.getGroupId()) {
            // Ringtone setting first needs write-settings access; only when it is granted does the
            // storage permission step, and then setRingtone, follow.
            case 1: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareInMenu) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;
                    String sharedText = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            sharedText = formatTrackDescription(audioItem);
                            // An empty description falls back to sharing the app's title.
                            if (sharedText.length() == 0) {
                                String appname = ActivityLookup.getActivityTitle(this, appNameId);
                                sharedText = getString(R.string.listening_to, appname);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Saves the track and opens the progress dialog; onPrepareDialog then starts the info
            // fetch for pendingTrack.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and non-network tracks cannot be downloaded, so the choice does
                    // nothing for them.
                    if (audioItem != null && audioItem.isNetworkTrack() && !audioItem.trackType.isLiveStream()) {
                        boolean autoPlay = true;
                        // Each PendingIntent gets a fresh request code so it is not merged with an
                        // earlier one for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent callback = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        // The callback is passed to the cache service so playback can begin once
                        // the download completes; without a bound service the request goes as a
                        // DOWNLOAD intent.
                        if (callback != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, autoPlay, callback);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with no autoplay; used through the bound service when connected,
            // otherwise by intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isNetworkTrack() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrack; the cache service then has the resume
            // offset for the track.
            case 14: {
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the row is the current track of the service's playlist, so a
            // stale menu cannot pause another track.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // The current track is sought to 0 and its cached progress cleared; any other track
            // only has its cached progress cleared. The list is refreshed when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound service, or by a DELETE intent when it
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including the ones whose conditions failed and did
        // nothing.
        return true;
    }

    /**
     * Wraps the play intent for the service with the caller's request code and no flags.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int RequestId) {
        PendingIntent pendingIntent = null;
        Intent intent = createPlayIntent(context, playlist, position, title);
        pendingIntent = PendingIntent.getService(context, RequestId, intent, 0);
        return pendingIntent;
    }

    /**
     * The intent names the track, player type 2, the playlist id and the manager's action prefix,
     * and carries a second PendingIntent for loading the saved playlist file, with its own request
     * code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackId, String title) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackId);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX", Podcast39818_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39818_PlaylistManager.createLoadIntent(context, "Podcast39818_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * The request code sent to the system equals the ringtone type (1 to 3), matching the cases in
     * onRequestPermissionsResult; when the permission is already granted the ringtone is set at
     * once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int item) {
        pendingRequestCode = type;
        pendingRequestItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again after the user
                // accepts it.
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // After the explanation the request is made again using the stored
                            // type; declining clears the pending values.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39818.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast39818.this.pendingRequestCode);
                                break;
                            default:
                                Podcast39818.this.pendingRequestCode = -1;
                                Podcast39818.this.pendingRequestItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Podcast39818.this.pendingRequestCode = -1;
                        Podcast39818.this.pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the button value.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // On a grant the ringtone is set for the stored position; on a denial nothing is set. Both
        // paths clear the pending values.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult goes on from there.
     */
    private void requestWriteSettings(int type, int item) {
        pendingRequestCode = type;
        pendingRequestItem = item;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Podcast39818.this.pendingRequestCode = -1;
                        Podcast39818.this.pendingRequestItem = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Podcast39818.this.pendingRequestCode = -1;
                Podcast39818.this.pendingRequestItem = -1;
            }
        });
    }

    /**
     * Below API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     *
     * @param item   Track whose info is shown.
     * @param result Stream metadata, or null.
     */
    void loadTrackInfo(final AudioItem item, final DownloadResult result) {
        // May be called from a background callback, so the work is posted to the UI handler; the
        // fetch fields are cleared first so a cancel no longer finds them.
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with DownloadResult.empty(); only a real result adds a
                    // song line and stream status. Example: item "Show" with song "Tune" gives
                    // "Show", two line separators, then "Tune".
                    if (result != null && result != DownloadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines are built only for live streams: online when streamStatus
                        // is not 0, then the listener counts and bitrate, one per line.
                        trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog's bindTrackInfo fills
                    // the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the track info fields before they are filled for another track.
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
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean hasNewStatus(String url) {
        // True for any non-null uri that differs from the stored value; with no stored value,
        // every non-null uri counts as new.
        return url != null && !url.equals(lastStatusHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept for binding later. Dialog 3 is the progress
        // dialog, and cancelling it stops the fetch. Other ids go to the base class.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag so the dialog is not reopened
                                // after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and the track and removes the dialog, so the
                        // next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog's view from the track info fields while the dialog is showing.
     */
    void bindTrackInfo() {
            // Fills the dialog only while it shows; each section is hidden (GONE) when its text is
            // empty, and a missing title falls back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is bound from the fields; dialog 3 starts the fetch that suits the pending
        // track.
        if (id == 2) {
            bindTrackInfo();
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream is queried only when its status is new; otherwise the dialog shows
                // at once with the empty result.
                if (track.trackType.isLiveStream()) {
                    if (hasNewStatus(track.uri)) {
                        pendingTrack = track;
                        DownloadCallback streamListener = new DownloadCallback() {
                            @Override
                            public void downloaded(DownloadResult result) {
                                loadTrackInfo(track, result);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    loadTrackInfo(track, DownloadResult.empty());
                    return;
                }
                pendingTrack = track;
                DownloadCallback listener = new DownloadCallback() {
                    @Override
                    public void downloaded(DownloadResult result) {
                        loadTrackInfo(track, result);
                    }
                };
                // Assets open from the playlist folder when one is set. Example: folder "audio"
                // and uri "a.mp3" open "audio/a.mp3".
                if (track.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTrackInfo(track, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track is fetched through its uri in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track the dialog is removed in a posted step, after this preparation
            // has finished.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Returning from the settings screen: if access was granted and a request is still
            // stored, it goes on to the storage permission; otherwise the stored request is
            // dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
                break;
            }
            default:
                // Do nothing.
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a null manager is treated as having
        // telephony.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones; each failure shows a long toast and stops.
     */
    private void setRingtone(int pos, final int type) {
        // Setting a sound needs mounted external storage.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (playlist.isValidIndex(pos)) {
                audioItem = playlist.getItem(pos);
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.trackType.isLiveStream()) {
                String typeName = getRingtoneTypeName(type);
                String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                String sError = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
                return;
            }

            // Call the SetRingtone IntentService to set the ringtone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String typeName = getRingtoneTypeName(type);
            String errorName = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String strToast = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strToast = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strToast = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                strToast = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return strToast;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title with artist, album and date in parentheses, then the uri, all inside the
     * listening_to text. Example: "Ep" with artist "A" and a date gives "Ep (A, formatted date)
     * uri"; with no title only the uri; with a null item an empty string.
     */
    private String formatTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            // The date text is parsed by DateParser and shown as an abbreviated
                            // date.
                            name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        name += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name += ")";
                }

                if (name.length() > 0) {
                    name += " ";
                }

                name += audioItem.uri;
                description = name;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        description = getString(R.string.listening_to, description);

        return description;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Handles the transport buttons; play sends the playlist's current index (0 with no
        // playlist) after handing the playlist to the service.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next are sent to it; otherwise
            // only the local cursor moves and the list is redrawn.
            boolean isCurrentTrack = isPlayingCurrentPlaylist();
            if (isCurrentTrack) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean isCurrentTrack = isPlayingCurrentPlaylist();
            if (isCurrentTrack) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
            // step. Example: ONE_TRACK becomes ALL_TRACKS with the all-songs message.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    /**
     * Toggles the elapsed label's visibility on each tick. Because blinkVisible starts false, the
     * first tick hides the label.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedText != null) {
                if (blinkVisible) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Expands the refresh item when it exists; otherwise the request is stored for
     * onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and always clears the deferred request.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to read the playlist file if it is no older than the given milliseconds;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.action.LOAD", null, this, Podcast39818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39818_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.action.SAVE", null, this, Podcast39818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39818_playlist.json");
        // The playlist goes to the manager through its static holder before the intent is sent,
        // since the intent carries only the file name.
        Podcast39818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for saving and shows it in the lazily found title view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        // A -1 foreground color is ignored, so the previous toolbar color is kept.
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's
     * current track and playback state.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist the service's current track and playback state. When the service holds
        // a different playlist, it returns without handing newPlaylist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.getEqualsPredicate();
                // If we are changing playlists, add the audio service state to the new playlist, if it is current.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if its item matches the service's
                    // current item; otherwise the service's track is looked up in the new
                    // playlist, first as an item and then by uri.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentIndex = newPlaylist.indexOf(serviceTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Always synchronize the play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows status messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE redraws rows, DELETED tells the user about a file from this playlist,
            // LOADED for either cache file reruns the refresh, and ERROR shows the message.
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast39818.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (filename != null) {
                    String cacheFile = "audio_cache.dat";
                    String currentCacheFile = "Podcast39818_cache.dat";
                    // Only the two cache file names this activity uses start a refresh; loads of
                    // other files are ignored.
                    if (filename.equals(cacheFile) || filename.equals(currentCacheFile)) {
                        syncTask = new CacheRefreshTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39818.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, the seek bar and the status text from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for a playlist other than this one are ignored, so another screen's
            // playback does not change this list.
            boolean isCurrentTrack = isPlayingCurrentPlaylist();
            if (!isCurrentTrack) {
                return;
            }
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the seek bar and the elapsed label with the position extra, which
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (elapsedText == null) {
                        elapsedText = (TextView) findViewById(R.id.time_current);
                    }
                    if (elapsedText != null) {
                        String s = TimeFormatter.formatDurationMillis(position);
                        elapsedText.setText(s);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                // A service error replaces the status text in the title view.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's playlist, NOT_LOADED starts an expansion,
            // and ERROR hides progress only for expansion errors.
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so this means the service had no
                // playlist or held the old one; only then is the new playlist pushed to it.
                boolean playlistChanged = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Shuffle is read while the old playlist is still in the field, so it carries
                // over; repeat is reset to OFF.
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist newPlaylist = Podcast39818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // If the audio service has a playlist, synchronize track states.
                    syncWithServicePlaylist(playlist);

                    // Initialize the controls with the new playlist.
                    bindAdapter();
                    // A loaded playlist is saved again at once through the manager; the expanded
                    // path skips this because the manager saves after expanding.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist newPlaylist = Podcast39818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // If the audio service has a playlist, synchronize track states.
                    syncWithServicePlaylist(playlist);

                    // Initialize the controls with the new playlist.
                    bindAdapter();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress ends whether or not the manager had a playlist ready.
                hideProgressAction();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name from the extra is turned back into the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Downloadable unless already queued, downloading, downloaded or playing; without the cache
     * service it is false.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheItemStatus status = cacheService.getItem(uri);
            downloadable =
                    status != CacheItem.CacheItemStatus.QUEUED &&
                            status != CacheItem.CacheItemStatus.DOWNLOADING &&
                            status != CacheItem.CacheItemStatus.DOWNLOADED &&
                            status != CacheItem.CacheItemStatus.PLAYING;
        }

        return downloadable;
    }

    /**
     * Streamable unless already streaming, downloading, downloaded or playing; false without the
     * cache service.
     */
    private boolean isPlayable(String uri) {
        boolean playable = false;

        if (cacheService != null) {
            CacheItem.CacheItemStatus status = cacheService.getItem(uri);
            playable =
                    status != CacheItem.CacheItemStatus.STREAMING &&
                            status != CacheItem.CacheItemStatus.DOWNLOADING &&
                            status != CacheItem.CacheItemStatus.DOWNLOADED &&
                            status != CacheItem.CacheItemStatus.PLAYING;
        }

        return playable;
    }

    private boolean isDownloading(String uri) {
        boolean downloading = false;

        if (cacheService != null) {
            CacheItem.CacheItemStatus status = cacheService.getItem(uri);
            downloading = status == CacheItem.CacheItemStatus.DOWNLOADING;
        }

        return downloading;
    }

    /**
     * Brings each track's cache status in line with the files and the player on a background
     * thread, then redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        /**
         * Brings the cache states of the playlist's tracks in line with the files and the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean uiNeedsUpdate = false;
            // A local copy of the cache service is taken, so an onStop that nulls the field does
            // not affect this run.
            final AudioCacheService cacheService = Podcast39818.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = CachePrefs.isStorageReadable();
                boolean resumeQueued = CachePrefs.shouldResumeDownloads();

                if (audioService != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, and it is
                    // compared against each track in place of the service's track.
                    AudioItem serviceTrack = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked before each track so cancel(true) in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = playlist.getItem(i);
                        if (playlistTrack != null) {
                            String guid = playlistTrack.uri;
                            boolean usingServiceTrack = playlistTrack.matches(serviceTrack);
                            if (cacheService.isCached(guid)) {
                                CacheItem cacheTrack = cacheService.getCacheItem(guid);
                                // A flagged entry is kept only while its file still exists on
                                // readable storage; otherwise the flag is cleared.
                                if (cacheTrack.entryFlag) {
                                    // Persistent entries keep their state only while the file still exists.
                                    boolean itemExists = storageReady &&
                                            cacheService != null &&
                                            cacheTrack.fileName != null &&
                                            cacheTrack.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheTrack.fileName))).exists();
                                    if (!itemExists) {
                                        cacheService.setEntryFlag(guid, false);
                                        uiNeedsUpdate = true;
                                    }
                                } else if (cacheTrack.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean itemExists = storageReady &&
                                            cacheService != null &&
                                            cacheTrack.fileName != null &&
                                            cacheTrack.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheTrack.fileName))).exists();
                                    if (itemExists) {
                                        cacheService.setEntryFlag(guid, true);
                                    } else {
                                        cacheService.setStatus(guid, CacheItem.CacheItemStatus.NONE);
                                    }
                                    uiNeedsUpdate = true;
                                }
                                CacheItem.CacheItemStatus status = cacheTrack.status;
                                // Queued network downloads that are not live streams are requested
                                // again when the preference says to resume.
                                if (resumeQueued && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (playlistTrack.isNetworkTrack() &&
                                            !playlistTrack.trackType.isLiveStream()) {
                                        cacheService.requestDownload(playlistTrack.uri, false);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on a track the service is not
                                    // playing is reset to STOPPED.
                                    if (!playlistsMatch || !usingServiceTrack) {
                                        cacheService.setStatus(guid, CacheItem.CacheItemStatus.STOPPED);
                                        uiNeedsUpdate = true;
                                    }
                                }
                            }
                            // The track the service is on is marked STREAMING, PLAYING or PAUSED
                            // from the service's live state.
                            if (playlistsMatch && usingServiceTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(guid, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(guid, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    uiNeedsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(guid, CacheItem.CacheItemStatus.PAUSED);
                                    uiNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; continue skips tracks whose
                    // state did not change, so they do not trigger a redraw.
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = playlist.getItem(i);
                        if (playlistTrack != null) {
                            String guid = playlistTrack.uri;
                            if (cacheService.isCached(guid)) {
                                CacheItem cacheTrack = cacheService.getCacheItem(guid);
                                if (cacheTrack.entryFlag) {
                                    boolean itemExists = storageReady &&
                                            cacheService != null &&
                                            cacheTrack.fileName != null &&
                                            cacheTrack.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheTrack.fileName))).exists();
                                    if (!itemExists) {
                                        cacheService.setEntryFlag(guid, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheTrack.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean itemExists = storageReady &&
                                            cacheService != null &&
                                            cacheTrack.fileName != null &&
                                            cacheTrack.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheTrack.fileName))).exists();
                                    if (itemExists) {
                                        cacheService.setEntryFlag(guid, true);
                                    } else {
                                        cacheService.setStatus(guid, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                uiNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService1 = cacheService;
            }

            return Boolean.valueOf(uiNeedsUpdate);
        }

        /**
         * Refresh view if something has been loaded.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one status
            // changed.
            boolean uiNeedsUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && uiNeedsUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do.
        }
    }

}
