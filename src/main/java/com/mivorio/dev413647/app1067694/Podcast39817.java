/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, ringtone
 * assignment and a track-info dialog for it. The list is either built at once from string-array
 * resources or, when it is expandable, requested from the playlist manager service, whose LOADED
 * and EXPANDED broadcasts replace the playlist and re-sync it with the bound AudioService. onStart
 * binds AudioService and AudioCacheService and registers four local receivers, and onStop saves
 * the playlist, cancels the cache task, unbinds both services and unregisters the receivers, so
 * the two must stay paired. Each time a service connects, PlaylistCacheTask reconciles cache
 * statuses with the playlist in the background and then redraws the list. Context-menu choices go
 * through onContextItemSelected to play, pause and stop intents, cache requests, or a two-step
 * permission flow that ends in SetRingtoneService.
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
import java.util.Date;

public class Podcast39817 extends MivorioActivity implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the current activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentHook = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHook.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gates the Download and Download-and-play entries in onCreateItemMenu for uncached network
     * tracks; while it is false those tracks can still be offered Stream, Cancel download and the
     * playback entries.
     */
    private static boolean downloadMenuEnabled = false;

    /**
     * Ids of the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog runs
     * every time it is shown, filling the info view or starting the metadata fetch.
     */
    private static final int DIALOG_PROGRESS_FETCHING_METADATA = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Context menu group ids; 1-3 double as permission request codes
    private static final int AUDIO_CONTEXT_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_ALARM = 3;
    /**
     * Each menu.add call passes one of these as the group id and the playlist index as the item
     * id, so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int AUDIO_CONTEXT_SHARE = 4;
    private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_STREAM = 14;
    private static final int AUDIO_CONTEXT_PLAY = 15;
    private static final int AUDIO_CONTEXT_PAUSE = 16;
    private static final int AUDIO_CONTEXT_STOP = 17;
    private static final int AUDIO_CONTEXT_REWIND = 18;
    private static final int AUDIO_CONTEXT_DELETE = 19;

    /**
     * Also drives the saved scroll position: saveListPosition reads the first fully visible row
     * from it and restoreListPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Obtained first in onCreate because onStart registers every receiver on it; local broadcasts
     * stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop nulls it after unregistering, so one start and stop pair registers each
     * receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both cache file names are given to the cache service whenever it is bound or already bound
     * at start, and the LOADED broadcast is acted on only when it names one of them.
     */
    private static final String DATA_CACHE_FILENAME = "audio_cache.dat";
    private static final String LIST_CACHE_FILENAME = "Podcast39817_cache.dat";

    /**
     * One file name serves load, save, expand and the load PendingIntent nested in every play
     * intent, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast39817_playlist.json";
    /**
     * Null until it is built from resources in onCreate or delivered by the manager, so nearly
     * every handler checks it first; it is also swapped for the service's own instance when the
     * service already holds the same playlist.
     */
    private Playlist playlist;

    private CacheStore cacheStore;

    /**
     * Looked up by id the first time a progress update needs it and cached after that.
     */
    private TextView currentTimeView;
    /**
     * The progress handlers return early while this is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText and cleared in onStop and after each playTrack, so the
     * next status write finds the view again.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Updated from onToolbarSwatchReady; a foreground of -1 leaves the previous value.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves this activity's index; the index is later used to fetch the
     * activity title for the share fallback text.
     */
    int appId = -1;

    /**
     * Kept so the last status or error text survives recreation through the saved state bundle;
     * onCreate writes it back to the title view.
     */
    private String statusText;

    /**
     * Remember which sound type (1 to 3) and which track a ringtone request is for while a
     * permission dialog, the system prompt or the write-settings screen is up; -1 in both means
     * nothing is pending, and the finishing and cancelling paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from the preferences on every onStart, so the default only holds before the
     * first start.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Set from the binder in the connection callbacks and null until then, so every use checks it
     * first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The requested flag is set as soon as bindService is called and the bound flag only once the
     * connection arrives; onStart checks both so a pending bind is not repeated, and onStop
     * unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Reused so that repeated repeat-mode messages replace the text of one toast rather than
     * queueing several.
     */
    private Toast toast = null;

    private int lastSeekA = -536870913;
    private int lastSeekB = -536870913;

    /**
     * Same requested and bound pair as for the cache service, for the AudioService binding;
     * playTrack also sets the requested flag when it has to bind again.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * With ringtone, notification and alarm off, the matching context-menu cases skip the whole
     * permission and ringtone flow; allowShare gates both the Share menu entry and its handler,
     * and showShareAction decides whether the toolbar share item stays in the options menu.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * The state the blink runnable applies next; it flips on every run.
     */
    private boolean blinkOn = false;

    /**
     * Created along with the activity, so it posts to the thread that created the activity; the
     * track-info code posts its dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The most recently started reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Display rotation read once in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra on a fresh start only;
     * updateAdapter or the audio connection consumes it once and resets it to -1, and
     * autoPlayFirst is cleared along with it.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Null before the options menu exists or when the refresh item was removed;
     * startRefreshAnimation then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation request made before the menu existed, so onCreateOptionsMenu can start
     * it later; it is also kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; it is set for expandable playlists and
     * carried through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set while the platform asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist must come from the manager service through load, expand and save
     * instead of being built from resources.
     */
    private boolean playlistExpandable;

    // Toggles the current time label between visible and invisible
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time label has been looked up once.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Alternates on each run: starting from false, the first run hides the label and
                // the second shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Lower-casing the fixed word and adding the suffix always yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39817_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must supply the recycler, contentAdLayout, track_title and time_current ids
        // that this class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the list synchronously from resources or asks the manager service for it, after
     * restoring the track-info and menu flags from a previous instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39817_activity_title);

        boolean noPlaylistBecauseShowingInfoLater = false;
        // A fixed size tells RecyclerView that item changes never resize the list view itself, so
        // it can skip relaying out the container.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks that the lookup has not happened yet.
        if (appId == -1) {
            appId = ActivityLookup.findActivityIndex(this);
        }

        // The track-info and menu flags are restored before any playlist request, because the
        // maximum playlist age chosen below depends on whether an info dialog is showing or was
        // being fetched.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a metadata fetch was still running when the previous instance
            // went away.
            noPlaylistBecauseShowingInfoLater = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh start so that recreating the activity does not auto-play
        // a second time; a missing extra leaves autoPlayTrack at -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra can start playback on arrival; playing the first
        // track is turned off here.
        autoPlayFirst = false;

        // If the manager service is already loading or expanding, its coming broadcast will
        // deliver the playlist, so no second request is started.
        if (!Podcast39817_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is judged from the track-type and track-file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39817_track_types,
                    R.array.Podcast39817_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86,400,000 ms (24 hours) old is accepted; when a
                // track-info dialog is showing or was being fetched, 0 is passed instead.
                long acceptableAgeInMillisecs = 86400000L;
                if (showingTrackInfo || noPlaylistBecauseShowingInfoLater) {
                    acceptableAgeInMillisecs = 0;
                }
                requestLoadPlaylist(acceptableAgeInMillisecs);
            } else {
                // Non-expandable lists are built on the spot from the four resource arrays and
                // shown at once, without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast39817/podcast_playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast39817_track_files,
                        R.array.Podcast39817_track_titles,
                        R.array.Podcast39817_track_descriptions,
                        R.array.Podcast39817_track_types);
                trackBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
                // The playlist is still null and no service is bound yet on a new instance, so
                // getShuffleMode falls through to SEQUENTIAL here.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39817_Episode";
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // While a load or expansion is pending, only a fresh start recomputes the two flags;
            // after recreation the values restored above already hold them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Podcast39817_track_types, R.array.Podcast39817_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Only a running expansion restarts the refresh spinner; a pending load runs without
            // it.
            if (Podcast39817_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, container);

        // Only the rotation is kept from the display; a null display leaves it at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, container);
    }

    /**
     * Binds both services and registers the four receivers; onStop undoes each step, so anything
     * added here needs its counterpart there.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a change made in the preferences screen takes effect on
        // return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flag is set before bindService so another onStart before the connection
        // arrives does not bind twice.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START",
                    null, this, AudioService.class);
            // Player type 2 is the same value this activity writes to audioService.playerType
            // everywhere.
            bindIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises the bound service's priority.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(DATA_CACHE_FILENAME);
            audioCacheService.loadAndMerge(LIST_CACHE_FILENAME);
        }

        // Registered only when the field is null, which pairs each registration with the
        // unregistration in onStop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            // Intents that carry the default category still match, and intents with no category
            // match as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver((audioCacheServiceReceiver), intentFilter);
            }
        }

        // Playback broadcasts from AudioService; the receiver ignores them unless the service
        // holds this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver((audioServiceReceiver), intentFilter);
            }
        }

        // Result broadcasts from SetRingtoneService for the ringtone flow.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver((setRingtoneReceiver), intentFilter);
            }
        }

        // Answers from the playlist manager to the load, save and expand requests made by this
        // activity.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver((playlistManagerReceiver), intentFilter);
            }

        }
    }

    /**
     * Runs before onStart when returning from the stopped state. For expandable lists the
     * manager's stored status decides: EXPANDED repeats the expansion, SAVED reloads with the
     * 24-hour limit, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();
            final PlaylistStatus onResumeStatus = Podcast39817_PlaylistManager.readStatus(this);
            if (onResumeStatus == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (onResumeStatus == PlaylistStatus.SAVED) {
                requestLoadPlaylist(86400000L);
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

    /**
     * Persists the scroll position on every pause so restoreListPosition can return to it the next
     * time the adapter is updated.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here so the flag only reflects the configuration change that is under way.
        retainingInstance = false;
    }

    /**
     * Saves the playlist, stops background work and releases both services and all receivers; the
     * order keeps the cache service reachable until its save request has been made.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding; an expansion asks for its own
        // save afterwards through SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Podcast39817_PlaylistManager.isSavingOrExpanding(this)) {
                requestSavePlaylist();
            }
        }

        // Cancelled before the cache service is unbound; both loops of the task check isCancelled
        // before each track.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds when the bind was only requested as well, since a bindService call with
        // BIND_AUTO_CREATE registers the connection before it connects.
        if (audioBound || audioBindRequested) {
            unbindService(playlistConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache store before the cache service is released, so rows stop
        // reading from a service this activity no longer holds.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PodcastListAdapter)adapter).setCacheStore(null);
        }

        // Called while audioCacheService is still set, because the block below clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding does not stop the service because onStart also started it.
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a menu rebuilt later does not restart the
        // spinner.
        stopRefreshAnimation();
    }

    /**
     * Runs after onSaveInstanceState, so a pending track-info item has already been written to the
     * bundle before it is cleared here.
     */
    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so it does not report back to a destroyed activity.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a retained instance was requested; the superclass result is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's fields, its scroll offset and the menu flags; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats the presence of this key as a
        // fetch that was under way.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the full playlist from resources and save it, and starts
     * the refresh spinner; the answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void requestExpandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39817_PlaylistManager.class);

        // The playlist settings (path, trigger, shuffle, repeat, detail activity) go through the
        // manager's static current-playlist slot before the service starts, because the intent
        // carries only resource ids and options.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39817/podcast_playlist_4";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39817_Episode";

        Podcast39817_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids are passed rather than the arrays themselves; the manager reads the arrays.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39817_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39817_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39817_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39817_track_types);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Stopped again by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or by onStop.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position, and starts a pending
     * auto-play once both playlist and service are present.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the playlist and, when connected, the cache store.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast39817));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        // Restored after the data is set so the saved row index refers to the new contents.
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts this list; either way the request is used up. Example: AutoPlayTrack
        // 3 with the service stopped plays index 3 and resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activeAudioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(activeAudioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist activeAudioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(activeAudioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row, passing only the index in the intent.
     */
    @Override
    public final void onItemClick(int playlistIndex) {
        // A negative index means the row has no position, so the tap is ignored.
        if (playlistIndex < 0) {
            return;
        }

        Intent intent = new Intent(this,
                Podcast39817_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", playlistIndex);

        // The playlist itself goes through the manager's static slot; the intent holds only
        // TRACK_INDEX.
        Podcast39817_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityLauncher activityLauncher = new ActivityLauncher(this, intent);
        // Launched through the ad helper instead of startActivity.
        AdHelper.launchWithAd(this, activityLauncher);
    }

    /**
     * Moves the current index, then asks the service to play that track from any saved position
     * and rebinds if needed; without a bound service only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The track is read through the adapter, and nothing more happens when it returns null
            // for that index.
            track = (AudioItem) adapter.getItem(index);
        }

        if (track == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setControlsEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                // The value the cache service's indexOf returns for the track's uri is sent as
                // SEEK_TO when it is 0 or more; a negative value sends no seek extra.
                int seekTo = audioCacheService.indexOf(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                }
            }

            // Starting the service delivers the play action even when the binding below is still
            // being made.
            startService(intent);

            // Forces setStatusText to look up the title view again.
            trackTitleView = null;

            // Binds again if the connection was lost, using the same play intent.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, playlistConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it by enum name (for example
     * "ALL_TRACKS"), and shows the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // commit writes synchronously, so the mode is on disk before this method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        // Menu selections pass null and so show no toast; the repeat indicator passes a message.
        if (message != null && message.length() > 0 && message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the bound service, and
     * otherwise uses SEQUENTIAL; with neither present the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * getPreferences(0) is this activity's private preferences file; with no saved value the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState",
                                playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * the refresh item only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        // When the refresh item is kept, an animation requested before the menu existed is started
        // now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs whenever the menu is invalidated; the service connection and the playlist broadcasts
     * invalidate it so this visibility is recomputed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                enabled = (isSamePlaylist && currentIndex != -1);
            }

            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; everything else, including the shuffle items and the repeat
     * items without a playlist, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true; each case that should fall through to the superclass sets it to false.
        boolean handled = true;
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            // Works only when the service is playing this playlist and it has a current index;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                Playlist audioServicePlaylist = null;
                boolean isSamePlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    audioServicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    currentIndex = playlist.getCurrentIndex();
                }

                if (isSamePlaylist && currentIndex != -1) {
                    Intent intent = new Intent(this,
                            Podcast39817_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);

                    Podcast39817_PlaylistManager.setCurrentPlaylist(playlist);

                    // Started directly, unlike row taps, which go through the ad helper.
                    startActivity(intent);

                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }
            // Saves the scroll position first so the rebuilt list can return to the same row.
            case R.id.refresh: {
                saveListPosition();
                requestExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Builds share text from the service's now-playing title plus the current item's uri
            // when the service has a current track, otherwise from the playlist's current item;
            // when both give nothing, a listening-to line with the activity title is used.
            // Example: title "Ep 5" and uri u give the listening-to text for "Ep 5" followed by a
            // space and u.
            case R.id.share: {
                String sharingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += currentAudioItem.uri;
                    }
                } else {
                    final int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentIndex != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        sharingText = getNowPlayingText(currentItem);
                    }
                }
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to,
                            ActivityLookup.getActivityTitle(this, appId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(sendIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if(handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist reports as this activity's
     * playlist.
     */
    private boolean isPlaylistActive() {
        boolean retVal = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return retVal;
    }

    /**
     * Builds the per-row context menu from the cache service's status for the track and from
     * whether it is the current track of the playing list.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int playlistIndex) {
        // An invalid index leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(playlistIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only Share, when allowed, is offered.
        if (audioCacheService != null) {
            // This branch covers remote tracks that are not local files and have no cache entry;
            // cached or local tracks take the else branch further down.
            if (item != null && item.isNetworkTrack() && !item.isLocalFile() &&
                    !audioCacheService.hasEntry(item.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheItemStatus downloadStatus = audioCacheService.getItem(item.uri);
                    // Download is hidden while the track is queued, downloading, downloaded or
                    // playing.
                    boolean showDownload = downloadStatus != CacheItem.CacheItemStatus.QUEUED
                            && downloadStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheItemStatus.PLAYING;
                    if (showDownload) {
                        // Download-and-play is hidden as well while the track is streaming.
                        if (audioCacheService.getItem(item.uri) !=
                                CacheItem.CacheItemStatus.STREAMING) {
                            menu.add(AUDIO_CONTEXT_DOWNLOAD_AND_PLAY, playlistIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(AUDIO_CONTEXT_DOWNLOAD, playlistIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getItem(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING) {
                    menu.add(AUDIO_CONTEXT_CANCEL_DOWNLOAD, playlistIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while the track is streaming, downloading, downloaded or
                // playing.
                CacheItem.CacheItemStatus streamStatus = audioCacheService.getItem(item.uri);
                boolean showStream = streamStatus != CacheItem.CacheItemStatus.STREAMING
                        && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheItemStatus.PLAYING;
                if (showStream) {
                    menu.add(AUDIO_CONTEXT_STREAM, playlistIndex, 0,
                            R.string.audio_context_menu_stream);
                }

                boolean isPlaylistActive = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));

                // Playback entries apply only to the current track of the playlist the service is
                // playing.
                boolean canPlay = (isPlaylistActive &&
                        playlist.isCurrentIndex(playlistIndex));
                if (canPlay && audioService.isPlaying()) {
                    menu.add(AUDIO_CONTEXT_PAUSE, playlistIndex, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered while that track plays or is paused, and Rewind only when its
                // position is past 0; for any other track Rewind appears when the cache service's
                // indexOf for its uri is above 0.
                if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(AUDIO_CONTEXT_STOP, playlistIndex, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_REWIND, playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.indexOf(item.uri) > 0) {
                    menu.add(AUDIO_CONTEXT_REWIND, playlistIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

            } else {
                // Local or cached tracks: Play is offered unless this is the current track and the
                // playlist's own state is Playing.
                boolean isPlaylistActive = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));

                boolean canPlay = isPlaylistActive && playlist.isCurrentIndex(playlistIndex);
                // The state is read from the playlist, which syncWithAudioService and the service
                // connection keep in step with the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!canPlay || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(AUDIO_CONTEXT_PLAY, playlistIndex, 0,
                            R.string.audio_context_menu_play);
                }

                if (canPlay) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(AUDIO_CONTEXT_PAUSE, playlistIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(AUDIO_CONTEXT_STOP, playlistIndex, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_REWIND, playlistIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.indexOf(item.uri) > 0) {
                    menu.add(AUDIO_CONTEXT_REWIND, playlistIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache service has an entry for the uri.
                if (item != null &&
                        audioCacheService.hasEntry(item.uri)) {
                    menu.add(AUDIO_CONTEXT_DELETE, playlistIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid row when sharing is allowed.
        if (allowShare) {
            menu.add(AUDIO_CONTEXT_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemMenu and uses the item id as the playlist
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track, so such items go straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stream and Play both go through playTrack.
            case AUDIO_CONTEXT_STREAM: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case AUDIO_CONTEXT_PLAY: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only when the row is the current track of the playing list, so a
            // menu left open after the track changed does nothing.
            case AUDIO_CONTEXT_PAUSE: {
                boolean isPlaylistActive = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean canPause = isPlaylistActive && playlist.isCurrentIndex(index);
                if (canPause) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case AUDIO_CONTEXT_STOP: {
                boolean isPlaylistActive = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean canStop = isPlaylistActive && playlist.isCurrentIndex(index);
                if (canStop) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track the service seeks to 0 and the saved progress is reset; for
            // any other track only the saved progress is reset. Both redraw the list, and without
            // the cache service a non-current track changes nothing.
            case AUDIO_CONTEXT_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean canRewind = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    boolean updateList = false;
                    if (canRewind) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Uses the bound cache service when there is one, otherwise sends a DELETE intent,
            // which also starts the service.
            case AUDIO_CONTEXT_DELETE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Items that are missing, not network tracks, or live streams cannot be downloaded, so
            // the case ends there.
            case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isNetworkTrack() || audioItem.trackType.isLiveStream()) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent distinct from those made for
                    // other tracks.
                    int downloadCode = RequestCodes.next();
                    PendingIntent pendingIntent = createPlayPendingIntent(this,
                            playlist, index, audioItem.title,
                            downloadCode);
                    // The same play PendingIntent is passed either directly to the bound service
                    // or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent with AUTOPLAY true.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Same checks as above, but the download is requested without any play intent.
            case AUDIO_CONTEXT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isNetworkTrack() || audioItem.trackType.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(audioItem.uri, false);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // The sound-type cases first need permission to write system settings; without it the
            // user is sent to the system screen, and the answer returns to onActivityResult with
            // request code 50.
            case AUDIO_CONTEXT_ALARM: {
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_CONTEXT_ALARM, index);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_ALARM, index);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_NOTIFICATION: {
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_CONTEXT_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_NOTIFICATION, index);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_RINGTONE: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_CONTEXT_RINGTONE, index);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_RINGTONE, index);
                    }
                }
                break;
            }
            // Shares the selected row's text, or shows a toast when the item or the playlist is
            // missing.
            case AUDIO_CONTEXT_SHARE: {
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String sharingText = getNowPlayingText(audioItem);
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to,
                                        ActivityLookup.getActivityTitle(this, appId));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case AUDIO_CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS_FETCHING_METADATA);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every matched group reports true, including cases whose checks let nothing happen.
        return true;
    }

    /**
     * Callers pass a fresh id from RequestCodes.next, so each track's play request becomes its own
     * PendingIntent instead of reusing one with old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int pendingIntentId) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, pendingIntentId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id when
     * known, the manager's action prefix, an optional title, and a nested PendingIntent for the
     * manager's load action on the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39817_PlaylistManager.getActionPrefix());
        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }

        Intent loadIntent = Podcast39817_PlaylistManager.createLoadIntent(context,
                PLAYLIST_FILENAME);
        // Each call takes a new code from RequestCodes. PendingIntents that differ only in extras
        // compare as equal, and with flags 0 an existing match would be returned with its old
        // extras.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * First step of the ringtone flow after write-settings permission: ensures storage write
     * permission, then sets the sound; a missing permission ends here and resumes in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int index) {
        // Stored before the check so the permission result can find the track again.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it first: OK asks the system with
            // pendingRequestCode as the request code, while Cancel or back clears both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast39817.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // The sound type (1 to 3) is the request code, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                return;
            }
        }

        // Permission already held: each menu type maps to its RingtoneManager type.
        switch (ringtoneType) {
            case AUDIO_CONTEXT_RINGTONE: {
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case AUDIO_CONTEXT_NOTIFICATION: {
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case AUDIO_CONTEXT_ALARM: {
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared because the request has now been carried out.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener dialogListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request made by the ringtone flow; the request code is the
     * sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_RINGTONE: {
                // Only the first result is read; an empty array, as from an interrupted request,
                // counts as denied. Example: code 2 granted calls setSystemSound with
                // pendingTrackIndex and TYPE_NOTIFICATION.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_CONTEXT_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        // Cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant write-settings permission; the pending type and track are kept across
     * the trip to the system screen.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this app's write-settings
                                // permission; request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 the permission is checked at runtime; below that there is no runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        final boolean retVal;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * The item whose metadata is being fetched; non-null means a fetch is pending, and it is saved
     * so a recreated activity knows about it.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is shown; its OK and cancel handlers clear it, and the saved
     * state carries it over recreation.
     */
    boolean showingTrackInfo;
    /**
     * volatile, so a value written on any thread is seen by hasNewTrackInfo.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;

    /**
     * The running metadata or asset task; cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    BackgroundTask backgroundTask;

    /**
     * Ends a fetch: clears the pending task and item at once, then on the handler's thread removes
     * the progress dialog, fills the info fields from the result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        backgroundTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_FETCHING_METADATA);

                    // A null or empty result shows only the item title and no stream block.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the result goes below the item title after a blank
                        // line, so "Morning" and "Intro" give "Morning", a blank line, then
                        // "Intro".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block is filled only for live streams: online or offline from
                        // streamStatus (nonzero is online), then current and unique listeners,
                        // peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : getString((result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank on this path, so refreshTrackInfoViews
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which fills the views from these
                    // fields.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is not null and differs from lastBadHtml; a null uri gives false, and with
     * lastBadHtml null any other uri gives true.
     */
    private boolean hasNewTrackInfo(String itemUri) {
        if (itemUri != null && !itemUri.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * The first step of the tag listener (Podcast39817_TrackInfoLoadedListener) and of the
     * fallback (Podcast39817_ShowTrackInfoRunnable), as of showTrackInfo: the fetch is over, so a
     * recreation does not start it again.
     */
    void clearTrackInfo() {
        backgroundTask = null;
        trackInfoItem = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Each id is built once and reused by showDialog until removeDialog drops it; the progress
     * dialog is removed after every fetch, so it is rebuilt each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // OK and cancel both clear the flag, so the saved state no longer
                                // restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS_FETCHING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_FETCHING_METADATA);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, while the dialog is showing. A
     * section whose field is null or empty is hidden.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section's heading, divider line and text are shown or hidden together.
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
                    // Scrolling is posted so it runs after layout, restoring trackInfoScrollY: 0
                    // for a new dialog, the saved offset after recreation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){
                            public void run(){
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

    /**
     * Runs each time a managed dialog is shown, also when the platform restores it after
     * recreation, so the info views are refilled and a pending fetch is started again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_PROGRESS_FETCHING_METADATA) {
            final AudioItem audioItem = trackInfoItem;
            // With no item to fetch, the error runnable (Podcast39817_TrackInfoErrorRunnable) is
            // posted and no task starts.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Podcast39817_TrackInfoErrorRunnable(this));
                }
                return;
            }

            // For live streams metadata is fetched only when hasNewTrackInfo accepts the uri;
            // otherwise the dialog is shown at once with the empty result.
            if (audioItem.trackType.isLiveStream()) {
                if (hasNewTrackInfo(audioItem.uri)) {
                    trackInfoItem = audioItem;

                    final Podcast39817_TrackInfoCallback streamListener = new Podcast39817_TrackInfoCallback(this, audioItem);
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamListener);
                    backgroundTask = metadataFetchTask;

                    metadataFetchTask.execute(new String[] { audioItem.uri });
                } else {
                    showTrackInfo(audioItem, DownloadResult.empty());
                }
            } else {
                // Non-stream tracks always start a fetch, and the item is kept as pending while it
                // runs.
                trackInfoItem = audioItem;

                final TrackInfoListener listener = new Podcast39817_TrackInfoLoadedListener(this, audioItem);
                // Assets are opened with the playlist folder in front when one is set: folder
                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                    backgroundTask = assetLoadTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                        assetLoadTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                    } catch (IOException e) {
                        e.printStackTrace();
                        backgroundTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Podcast39817_ShowTrackInfoRunnable(this, audioItem));
                        }

                        return;
                    }
                } else {
                    // Other tracks have their metadata read from the uri by MetadataLoadTask.
                    MetadataLoadTask task = new MetadataLoadTask(listener);
                    backgroundTask = task;
                    task.execute(new String[] { audioItem.uri });
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen; the result code is ignored and the
     * permission is checked again. If it is now held and a request is pending, the flow continues
     * with the storage step, otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on devices
     * without a radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean retVal = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return retVal;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, not a live stream, and phone
     * service for ringtones, then hands item, folder and type to SetRingtoneService; each failed
     * check shows its own toast.
     */
    private void setSystemSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs phone service; notification and alarm sounds do not.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws, and
     * setSystemSound only reaches it with those three.
     */
    private String getSoundLabel(final int type) {
        String soundLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundLabel;
    }

    /**
     * Only MEDIA_MOUNTED passes, so storage mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the item's title, an optional bracket of artist, album and formatted date, then the
     * uri, wrapped in the listening_to string. Example: title "Ep 1", album "Talks" and uri u give
     * "Ep 1 (Talks) u" inside that string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String sharingText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                sharingText += itemTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket joins the present parts with ", " and is left out when none of the
                // three is set.
                if(hasArtist || hasAlbum || hasYear) {
                    sharingText += " (";

                    if(hasArtist) {
                        sharingText += artist;
                        if (hasAlbum) {
                            sharingText += ", " + album;
                        }
                        if (hasYear) {
                            // The date text is parsed and then formatted with the same flag value
                            // in all three branches.
                            Date releaseDate = DateParser.parse(year);
                            sharingText += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        sharingText += album;
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            sharingText += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(), 524304);
                        }
                    } else if (hasYear) {
                        Date releaseDate = DateParser.parse(year);
                        sharingText += DateUtils.formatDateTime(this,
                                releaseDate.getTime(), 524304);
                    }

                    sharingText += ")";
                }

                if (sharingText.length() > 0) {
                    sharingText += " ";
                }

                sharingText += audioItem.uri;
            } else {
                // Without a title only the uri is used; a null item or one without title and uri
                // gives listening_to with an empty string.
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    sharingText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, sharingText);
    }

    /**
     * Handles the player controls: play, pause and stop go to the service, previous and next move
     * within the service or locally, and the repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist the service is told to play index 0.
                    final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list it moves to the other track itself;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    final String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; no
                // playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears a deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to a full expansion.
     */
    private void requestLoadPlaylist(long acceptableAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.action.LOAD",
                null, this, Podcast39817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeInMillisecs);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot just before the service starts; the
     * intent carries only the file name.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.action.SAVE",
                null, this, Podcast39817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast39817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for the saved state and shows it once the title view is found; with no view
     * it is kept for later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings a freshly loaded or expanded playlist in line with what the audio service is doing.
     * If the service has no playlist, the new one is simply handed over. If the service holds a
     * different playlist (isSamePlaylist is false), the method returns and the service is left alone.
     * Otherwise the service's current track is carried into the new list and its playback state is
     * copied.
     */
    private void syncWithAudioService(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.getEqualsPredicate();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // if audio service was playing same playlist but
                    // the tracks have been expanded, try to maintain
                    // the current track
                    int indexToRestore = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its own list still holds the service's
                    // current item there; otherwise the new list is searched by item, then by uri.
                    // Example: service at index 4 whose item sits at 6 after expansion restores 6.
                    if (indexToRestore == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(indexToRestore),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            indexToRestore = updatedPlaylist.indexOf(serviceItem);
                            if (indexToRestore == -1) {
                                indexToRestore = updatedPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            indexToRestore = -1;
                        }
                    }

                    // An index not found in the new list leaves that list's current index alone.
                    if (updatedPlaylist.isValidIndex(indexToRestore)) {
                        updatedPlaylist.setCurrentIndex(indexToRestore);
                    }
                }
                // The playback state is copied whenever the service has a playlist and the method
                // has not returned.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets the new list whenever it did not return early above, including when
            // it had no playlist.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect the cache service is pointed at this activity's cache files, given to the
     * adapter, and a reconciliation pass starts.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service taken from its reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(DATA_CACHE_FILENAME);
            audioCacheService.loadAndMerge(LIST_CACHE_FILENAME);

            // Controls are enabled again only when the service is playing this activity's
            // playlist.
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist) {
                    audioService.setControlsEnabled(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PodcastListAdapter)adapter).setCacheStore(audioCacheService);
            }

            playlistCacheTask = new PlaylistCacheTask();
            if (playlistCacheTask != null) {
                playlistCacheTask.execute();
            }
        }

        // Runs when the service connection is lost unexpectedly; the adapter stops using the
        // store.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PodcastListAdapter)adapter).setCacheStore(null);
            }
        }
    };

    /**
     * Reconciles the cache service's pin flags and statuses with the tracks of the current
     * playlist, off the main thread. It reads playlist and audioService from the activity while
     * it runs, and takes audioCacheService once at the start. onStop cancels it, and both loops
     * check isCancelled() before each track. The Boolean result says whether anything changed and
     * the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        protected Object doInBackground(Object[] params) {
            // Taken into a local once, so onStop clearing the field while the loop runs does not
            // affect this pass.
            final AudioCacheService audioCacheService = Podcast39817.this.audioCacheService;
            boolean queryAgain = false;
            if (playlist != null && audioCacheService != null) {
                // Entries are kept pinned only when storage is readable; queued downloads are
                // re-requested only when resuming is enabled.
                boolean keepDownloads = CachePrefs.isStorageReadable();
                boolean autoRetry = CachePrefs.shouldResumeDownloads();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Unless the service holds this list, AudioItem.empty() is compared instead,
                    // and isSamePlaylist is false anyway, so the playback block at the end of the
                    // loop is skipped.
                    AudioItem activeAudioItem = (isSamePlaylist) ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        boolean isSameTrack = audioItem.matches(activeAudioItem);
                        boolean isCached = audioCacheService.isCached(uri);
                        if (isCached) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only when keep-downloads is on and its
                            // file still exists on disk. A null or empty fileName, a missing file,
                            // or keep-downloads off unpins it.
                            if (item.entryFlag) {
                                boolean keepEntry = false;
                                if (keepDownloads) {
                                    if (audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                            keepEntry = true;
                                        }
                                    }
                                }

                                if (!keepEntry) {
                                    audioCacheService.setEntryFlag(uri, false);
                                    queryAgain = true;
                                }
                            } else {
                                // A downloaded entry that is not pinned becomes pinned when its
                                // file is kept, otherwise its status goes back to NONE; both
                                // changes need a redraw.
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean keepEntry = false;
                                    if (keepDownloads) {
                                        if (audioCacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                                keepEntry = true;
                                            }
                                        }
                                    }

                                    if (keepEntry) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    queryAgain = true;
                                }
                            }

                            CacheItem.CacheItemStatus status = item.status;
                            // Queued items are re-requested only for network tracks that are not
                            // live streams.
                            if (autoRetry && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isNetworkTrack() && !audioItem.trackType.isLiveStream()) {
                                    audioCacheService.requestDownload(audioItem.uri, false);
                                }
                            } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) {
                                // A playing or streaming status left on a track that is no longer
                                // current is set to STOPPED.
                                if (!isSamePlaylist || !isSameTrack) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    queryAgain = true;
                                }
                            }
                        }

                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state the status is left
                        // as it is and no redraw is counted.
                        if (isSamePlaylist && isSameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            } else {
                                continue;
                            }
                            queryAgain = true;
                        }
                    }
                } else {
                    // Without a bound service only the pin checks run; playback statuses are not
                    // touched.
                    final int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        boolean isCached = audioCacheService.isCached(uri);
                        if (isCached) {
                            final CacheItem item = audioCacheService.getCacheItem(uri);
                            if (item.entryFlag) {
                                boolean keepEntry = false;
                                if (keepDownloads) {
                                    if (audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                            keepEntry = true;
                                        }
                                    }
                                }

                                if (!keepEntry) {
                                    audioCacheService.setEntryFlag(uri, false);
                                    queryAgain = true;
                                }
                            } else {
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean keepEntry = false;
                                    if (keepDownloads) {
                                        if (audioCacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                                keepEntry = true;
                                            }
                                        }
                                    }

                                    if (keepEntry) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    queryAgain = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService localCacheService = audioCacheService;
                }
            }

            return queryAgain;
        }

        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the pass was not cancelled and changed
         * something.
         */
        protected void onPostExecute(Object result) {
            Boolean queryAgain = (Boolean)result;
            if (!isCancelled() && queryAgain) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect the service either receives this playlist, lends its own instance of the same
     * playlist, or keeps a different one; then reconciliation and any pending auto-play run.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist playlistInProgress = audioService.getPlaylist();
                // A service with no list or an empty one is given this playlist.
                if (playlistInProgress == null || playlistInProgress.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                } else if (playlist.isSamePlaylist(playlistInProgress)) {
                    // For the same playlist the service's instance is adopted, so the current
                    // index and playback state come from the service, and the adapter shows that
                    // instance.
                    playlist = playlistInProgress;
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);

                    PodcastListAdapter listAdapter = (PodcastListAdapter)recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(playlistInProgress);
                    }
                }

                // Reconciliation runs again here so cache statuses match what the service is
                // doing.
                playlistCacheTask = new PlaylistCacheTask();
                if (playlistCacheTask != null) {
                    playlistCacheTask.execute();
                }

                // Here a pending auto-play request runs without the idle check that updateAdapter
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Invalidated so goto_current_track visibility is recomputed with the service now
            // known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Redraws on status changes, warns when one of this playlist's downloads was deleted, reruns
     * reconciliation when this activity's cache files load, and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
                return;
            }

            // The toast appears only when the deleted uri belongs to this playlist.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast39817.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Only loads of this activity's two cache files start a new pass; other files are
            // ignored.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                final String loadedFilename =
                        intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (loadedFilename != null) {
                    final boolean isOurFile = (loadedFilename.equals(DATA_CACHE_FILENAME) ||
                            loadedFilename.equals(LIST_CACHE_FILENAME));
                    if (isOurFile) {
                        playlistCacheTask = new PlaylistCacheTask();
                        if (playlistCacheTask != null) {
                            playlistCacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }

            // Null or empty messages are not shown.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39817.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service and, while playing, posts itself again
     * every 1000 ms on the seek bar; once playback stops it has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                final int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means no position, so the label shows "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatDurationMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }

                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts only while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                final String newState =
                        intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // A missing position extra counts as 0.
                final int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                // Playback errors replace the status text, which is also kept for the saved state.
                final String errorTitle =
                        intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setStatusText(errorTitle);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * load that found nothing triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no list or
                // holds the same playlist as the old one.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read from the old playlist before it is replaced, so the user's
                // choice carries over, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast39817_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs before the adapter update so the rows show the restored current track
                    // and state.
                    syncWithAudioService(playlist);

                    updateAdapter();
                    // A loaded playlist is saved straight back; expanded playlists are not saved
                    // here because the expand request asked the manager to save.
                    requestSavePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is built from scratch.
                requestExpandPlaylist();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save; the spinner is stopped even when no
                // playlist was delivered.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast39817_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    updateAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus databaseStatus = PlaylistStatus.valueOf(status);
                    switch (databaseStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A foreground of -1 leaves the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
        }
    }
}
