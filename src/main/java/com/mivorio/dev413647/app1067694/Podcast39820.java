/*
 * Shows a podcast playlist in a RecyclerView and runs playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate builds the playlist straight from resource
 * arrays, or for an expandable playlist asks Podcast39820_PlaylistManager to load or expand it,
 * with results arriving later as local broadcasts. onStart binds both services and registers four
 * receivers; onStop saves, cancels the cache sync and undoes every binding and registration. The
 * shared playlist field is replaced by service connections and PlaylistManager broadcasts, then
 * handed to the audio service and the adapter. Row context menus and toolbar actions drive play,
 * pause, stop, rewind, download, delete, share, ringtone setting through permission steps, and a
 * two-dialog track-info fetch.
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

import com.mivorio.dev413647.app1067694.CacheItem.CacheItemStatus;
import com.mivorio.dev413647.app1067694.Playlist.AdvanceTrigger;
import com.mivorio.dev413647.app1067694.Playlist.PlaylistBuilder;
import com.mivorio.dev413647.app1067694.Playlist.PlaylistTrigger;
import com.mivorio.dev413647.app1067694.Playlist.RepeatMode;
import com.mivorio.dev413647.app1067694.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to PodcastListAdapter as the item-click and context-menu listener, and onClick
 * serves the play, pause, stop, previous, next, shuffle and repeat buttons. Every playback request
 * goes to the AudioService as a startService intent built from the service's own action getters,
 * with playerType 2 set alongside.
 */
public class Podcast39820 extends MivorioActivity implements
    View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker activityHook = new MivorioActivity.ParentChecker();

    // Dialog ids
    private static final int DIALOG_CONTENT = 2;
    /**
     * DIALOG_TRACK_INFO is the indeterminate progress dialog shown while metadata is fetched;
     * DIALOG_CONTENT is the dialog that then shows the fetched fields. Both ids go through the
     * managed showDialog, onCreateDialog and onPrepareDialog cycle.
     */
    private static final int DIALOG_TRACK_INFO = 3;

    // Context menu groups
    private static final int SET_SETTING1_GROUP = 1;
    /**
     * These values are menu group ids: onCreateItemMenu adds each entry with one of them as its
     * group and the row position as its item id, and onContextItemSelected switches on the group.
     * The three SET_SETTING groups also serve as runtime permission request codes, which is how
     * onRequestPermissionsResult tells ringtone, notification and alarm apart.
     */
    private static final int SET_SETTING2_GROUP = 2;
    private static final int SET_SETTING3_GROUP = 3;
    private static final int SHARE_AUDIO = 4;
    private static final int AUDIO_CONTEXT_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY_AUDIO = 11;
    private static final int DOWNLOAD_AUDIO = 12;
    private static final int CANCEL_DOWNLOAD_AUDIO = 13;
    private static final int STREAM_AUDIO = 14;
    private static final int PLAY_AUDIO = 15;
    private static final int PAUSE_AUDIO = 16;
    private static final int STOP_AUDIO = 17;
    private static final int REWIND_AUDIO = 18;
    private static final int DELETE_AUDIO = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override //MivorioActivity
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the key "material".
        return activityHook.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the class names from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for every screen built from this class.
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
    protected void onToolbarSwatchReady(int tagColor, int actionBarColor) {
        // Remember the swatch color when the palette provides one.
        if ( tagColor != -1 ) {
            // -1 is the "no colour" value, so a missing swatch leaves the previously stored colour
            // in place.
            this.toolbarSwatch = tagColor;
        }
    }

    /**
     * Written only by onToolbarSwatchReady; keeps its default 0 until a palette supplies a colour.
     */
    private int toolbarSwatch;
    /**
     * -1 means unresolved; onCreate fills it from ActivityLookup.
     */
    int shareTitleId = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Audio playlist
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStore cacheSource;
    /**
     * Assigned in onCreate before onStart registers any receiver, so the receivers and service
     * callbacks read it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Associated audio service and cache service and communication
    private AudioService audioService;
    /**
     * Non-null only between the cache connection callback and onStop, which sets it to null after
     * unbinding; every user checks for null first.
     */
    private AudioCacheService audioCache;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * All four receivers are registered with this local manager, so only broadcasts sent through
     * LocalBroadcastManager inside the app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The trackInfo fields hold what the info dialog shows; onSaveInstanceState writes all of them
     * and onCreate reads them back, so an open dialog keeps its text and scroll offset across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO), saved
     * as a parcelable so a recreated activity knows a fetch was under way, and cleared once a
     * result, failure or cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption.
     */
    BackgroundTask pendingTask;
    /**
     * Uri of the last live stream shown without metadata; isNewHtml compares against it so the
     * same stream is not fetched again. Saved under the key "LastBad7Html".
     */
    volatile String lastHtmlStatus;
    /**
     * Holds only the latest sync run, which is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next service connection or refreshAdapter call plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the track resource arrays describe a playlist that Podcast39820_PlaylistManager
     * must expand; such a playlist is loaded, expanded and saved through that service, and gets a
     * refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu runs with refreshNeeded set, and null whenever the refresh
     * item was removed; the spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    // Controls and controller state
    private SeekBar progressSeekBar;
    /**
     * Views looked up lazily by their setters; onStop and playTrack null trackTitleView so the
     * next setStatusText finds it again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last error text shown in the title view, saved as "StatusText" and shown again in onCreate.
     */
    private String statusText;

    //Variables for context menu
    private static boolean downloadOptionsEnabled;
    /**
     * Ringtone group and row waiting on a permission step; -1 means nothing pending. The two are
     * always set and cleared together.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Shared preferences file and key where setRepeatMode stores the RepeatMode name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev413647.app1067694.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Audio playback settings and state
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast kept and reused by setRepeatMode, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * audioServiceBinding is set before bindService, so a second onStart while the connection is
     * still pending does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private int lastSeekPosition = -536870913;
    private int lastSeekFlags = -536870913;
    /**
     * Same pairing for the cache service: audioCacheStarting marks a start-and-bind in flight,
     * audioCacheBound a live connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;

    // Dynamic menu options
    private boolean menuGroup1Enabled = false;
    /**
     * Each ringtone group in onContextItemSelected acts only when its flag is set.
     */
    private boolean menuGroup2Enabled = false;
    private boolean menuGroup3Enabled = false;
    /**
     * Gates both the share entry in row menus and the SHARE_AUDIO handler.
     */
    private boolean shareEnabled = true;

    /**
     * Created on the main thread, so runnables posted from background task callbacks run on the UI
     * thread where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True while DIALOG_CONTENT is open; its OK button and cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Visibility the blinker applies on its next tick; flipped after every tick.
     */
    private boolean timeVisible = false;

    //Start at a specific track
    private int autoPlayTrack = -1;

    /**
     * The content view inflated for DIALOG_CONTENT; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private static boolean seekBarEnabled() {
        return false;
    }

    private static boolean nowPlayingTextEnabled() {
        return false;
    }

    private static boolean hasListeners() {
        return true;
    }

    private static boolean autoPlayOnLoad() {
        return false;
    }

    /**
     * On connection the activity either gives its playlist to the service or adopts the service's
     * playlist instance, so both share one current index and playback state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service instance read from it, which
            // works only for a bind within the same process.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;
            seekBarEnabled();
            if (playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist.
                if (lastPlaylist == null || lastPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(hasListeners());
                } else {
                    // When the service already holds the same playlist, the service's instance
                    // replaces the local one so the adapter shows the live current index; a
                    // different playlist in the service is left as it is.
                    if (playlist.isSamePlaylist(lastPlaylist)) {
                        playlist = lastPlaylist;
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(hasListeners());
                        hasListeners();
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastPlaylist);
                        }
                    }
                }
                hasListeners();
                // The cache sync starts only after the playlist choice above, so it compares
                // against the playlist the service actually holds.
                startCacheSync();
                // An AutoPlayTrack index from the launch intent takes precedence over
                // pendingAutoPlay; both are cleared so the track plays only once. Example:
                // AutoPlayTrack 4 plays row 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >=0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu now that audioService is set, so onPrepareOptionsMenu can show the
            // go-to-current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file, merges this activity's own cache file
     * into it, then gives the store to the adapter and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).reference.get();
            audioCacheBound = true;
            // The same two calls run in onStart when the cache is already bound; the LOADED
            // broadcasts for these two file names later trigger another sync.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast39820_cache.dat");
            hasListeners();
            // Player controls are enabled only when the service plays this activity's playlist.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setControlsEnabled(true);
            }
            // The adapter reads cache status per row from this store, so it must be set before
            // rows can show download state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCache);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter drops its store here, but the audioCache field itself is only cleared in
            // onStop.
            audioCacheBound = false;
            cacheSource = null;
            hasListeners();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /** Blinks the current time view. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it, so the time view alternates between
            // shown and hidden; nothing happens while the view is null.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Looks the view up once and caches it; when the layout has no time view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatPosition(int position) {
        return TimeFormatter.formatDurationMillis(position);
    }

    /**
     * Sets the seek bar and time text from the service and reposts itself every 1000 ms only while
     * the service reports playing, so the loop ends on pause or stop and must be posted again to
     * restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatPosition(seekPosition));
                    } else {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The self-repost happens only while playing, which keeps one pending runnable
                    // at most per chain.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                seekBarEnabled();
            }
        }
    };

    /**
     * Yields "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Receives status broadcasts from the audio service. Updates only apply
     * while the audio service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, errors included, is ignored unless the service is playing this
            // activity's playlist, so broadcasts from another playlist never touch this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Any state change redraws every row, because rows show playback state.
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position goes through formatPosition, like the service position in
                // progressUpdater.
                if (progressSeekBar != null) {
                    int nowPosition = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(nowPosition);
                    setCurrentTimeText(formatPosition(nowPosition));
                } else {
                    seekBarEnabled();
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextEnabled();
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on track changes
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                // Error text goes to the title view and into statusText, so it survives
                // recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Unlike AudioServiceReceiver this receiver does not check which playlist is playing; only the
     * DELETED and LOADED branches filter, by playlist uri and by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasListeners();
            String action = intent.getAction();
            // A status change on any cache entry redraws all rows.
            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist; deletions
                // of other playlists' files stay silent.
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && playlist != null
                        && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast39820.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to the two cache files this activity loads in onStart and the cache
                // connection; other loads are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast39820_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                // Null or empty error text shows nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39820.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is reported to the user.
            if (!"com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The PlaylistManager service hands playlists back through its static getLastPlaylist; the
     * broadcast only announces the outcome.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old local one; a service with no playlist also counts, and then
                // receives the new playlist below.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded playlist gets repeat OFF and the shuffleMode() value, whatever it
                // was saved with.
                RepeatMode lastRepeatMode = defaultRepeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                Playlist lastPlaylist = Podcast39820_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current index and playback state into the
                    // new playlist and also passes it to the service itself.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlayOnLoad();
                    seekBarEnabled();
                    hasListeners();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy to load, the playlist is built by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // asked the manager to save after expanding; the refresh spinner stops either way.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode lastRepeatMode = defaultRepeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                Playlist lastPlaylist = Podcast39820_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasListeners();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; valueOf throws IllegalArgumentException for a name
                // that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                // Only ERROR_EXPANDING needs UI work, stopping the spinner; saving and loading
                // errors return silently.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's tracks in line with the files on disk
     * and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread and reads playlist and audioService straight from the
         * activity; audioCache is read once at the start of the run. The loop checks isCancelled()
         * every track, so onStop's cancel ends it early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // A local copy, so onStop setting the field to null during the run cannot change the
            // service used inside the loop.
            final AudioCacheService audioCache = Podcast39820.this.audioCache;
            if (playlist != null && audioCache != null) {
                // When cachingEnabled is false every fileExists check below is false, so flagged
                // entries lose their flag and DOWNLOADED entries fall back to NONE.
                boolean cachingEnabled = CachePrefs.isStorageReadable();
                boolean autoDownload = CachePrefs.shouldResumeDownloads();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack;
                    // With another playlist playing, current is the empty item; isCurrentTrack is
                    // only acted on together with isCurrent.
                    AudioItem current = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;
                            isCurrentTrack = item.matches(current);
                            // Cases: flag set and file missing clears the flag; no flag,
                            // DOWNLOADED and file present sets the flag; no flag, DOWNLOADED and
                            // file missing sets NONE. The last two always count as a change.
                            if (audioCache.isCached(key)) {
                                CacheItem cacheItem = audioCache.getCacheItem(key);
                                if (cacheItem.entryFlag) {
                                    boolean fileExists = cachingEnabled && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setEntryFlag(key, true);
                                    } else {
                                        audioCache.setStatus(key, CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the CacheItem fetched above for this track.
                                CacheItemStatus status = cacheItem.status;
                                // With resumed downloads enabled, QUEUED remote tracks are
                                // requested again, except live streams.
                                if (autoDownload && status == CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCache.requestDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItemStatus.PLAYING || status == CacheItemStatus.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist becomes STOPPED, so only one
                                    // row shows as playing.
                                    audioCache.setStatus(key, CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the track had a cache entry. Playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED; any other player state leaves the entry as it is.
                            if (isCurrent && isCurrentTrack) {
                                CacheItemStatus status = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItemStatus.STREAMING;
                                    } else {
                                        status = CacheItemStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItemStatus.PAUSED;
                                }
                                if (status != null) {
                                    audioCache.setStatus(key, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file and flag reconciliation runs;
                    // play states are left untouched.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCache.isCached(key)) {
                                CacheItem cacheItem = audioCache.getCacheItem(key);
                                if (cacheItem.entryFlag) {
                                    boolean fileExists = cachingEnabled && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setEntryFlag(key, true);
                                    } else {
                                        audioCache.setStatus(key, CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCache;
            }
            // True when any entry was modified; onPostExecute then redraws the list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled run or one with no changes leaves the list as it
            // is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a missing service or a null or empty name; otherwise checks the path the cache
     * service builds for that name.
     */
    private boolean cachedFileExists(AudioCacheService audioCache, String fileName) {
        return audioCache != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * A new task is made for every call, since an AsyncTask instance can execute only once;
     * execute() queues runs on the default serial executor, so overlapping requests run one after
     * another.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Applied to every playlist received from the PlaylistManager.
     */
    private static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Carries the service's state into newPlaylist before handing it over. It returns without
     * handing over only when the service's playlist differs from both the local field and
     * newPlaylist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getEqualsPredicate();
                // When the service's playlist matches the local field, the index search is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is kept when it points at the service's current item;
                    // otherwise the current item is searched in newPlaylist by item, then by uri.
                    // Example: index 3 holds a different item, the current item is found at 5, so
                    // newPlaylist's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search gives -1, which is not a valid index, so newPlaylist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist, even when the index step was
                // skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the player had no playlist: the new one is simply handed over.
            // playerType is set to 2 alongside every setPlaylist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets up the list and the playlist; the services and receivers are connected in onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with this manager in onStart, which runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39820_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the share actions fall back to this activity's title when
        // there is nothing else to share.
        if (shareTitleId == -1) {
            shareTitleId = ActivityLookup.findActivityIndex(this);
        }

        boolean gettingTrackInfo;
        // Restoring: gettingTrackInfo is true when the dialog was showing or a fetch was pending,
        // and it selects max age 0 for the playlist load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtmlStatus = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored error text again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation does not replay AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second request is sent; the pending
        // result arrives as a broadcast, and expandability is recomputed only on a fresh start
        // since the saved state restores it.
        if (!Podcast39820_PlaylistManager.isBusyLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39820_track_types, R.array.Podcast39820_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours (24 × 3,600,000) and goes to the manager as
                // MAX_AGE_MILLISECS; 0 is sent instead while track info is showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same path, trigger, modes and detail activity that expandPlaylist uses.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Podcast39820/podcast_playlist_7";
                PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast39820_track_files, R.array.Podcast39820_track_titles, R.array.Podcast39820_track_descriptions, R.array.Podcast39820_track_types);
                resourceBuilder.trigger = PlaylistTrigger.MANUAL;
                resourceBuilder.shuffleMode = shuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39820_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39820_track_types, R.array.Podcast39820_track_files);
                refreshNeeded = playlistExpandable;
            }
            // startRefreshSpinner defers the spinner when the menu does not exist yet.
            if (Podcast39820_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Binds the audio and cache services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a preference change takes effect when the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The flag is set before bindService so a second onStart during a pending connection does
        // not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // PLAYER_TYPE 2 matches the playerType 2 assigned wherever this class hands the
            // service a playlist.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; it uses the application context.
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast39820_cache.dat");
        }

        // The receivers are created and registered once per start/stop cycle; each filter lists
        // every action its onReceive handles.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: an EXPANDED status triggers a new
        // expansion and a SAVED status reloads the file with the 24-hour max age.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Podcast39820_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // The list position and playback state are saved on every pause, before onStop unbinds
        // anything.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // If playlist is expandable and has not already been saved after
        // expanding, save it now.
        if (playlistExpandable
                && !Podcast39820_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the run, and the loop checks isCancelled() on every track; a
        // cancelled run skips onPostExecute's redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound while still pending too; the audioService reference stays
        // until onDestroy.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache store before the audioCache field is cleared below.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Given the current reference, which is still null when the cache never connected.
        AudioCacheService.requestSaveCache(this, audioCache);

        if (audioCacheBound || audioCacheStarting) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCache = null;
        }

        // Every receiver is unregistered and cleared, so a stopped activity gets no broadcasts and
        // onStart registers fresh ones.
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

        // Cleared so the next lookup finds the views again; the spinner stops because the
        // PlaylistManager receiver is gone.
        trackTitleView = null;
        progressSeekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback cannot touch the destroyed
        // activity's dialogs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as going through a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate. The scroll offset is saved only while the info dialog
        // is open, otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtmlStatus);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the dialog's scroll view at save time, so restoring puts the
        // text back where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the four resource array ids and save it
     * to the JSON file; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast39820_PlaylistManager.class);

        // This playlist is built without tracks and handed over through setLastPlaylist before the
        // service starts, carrying path, trigger, modes and detail activity.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Podcast39820/podcast_playlist_7";
        builder.trigger = PlaylistTrigger.MANUAL;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39820_Episode";
        Podcast39820_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39820_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39820_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39820_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39820_track_types);

        String filename = "Podcast39820_playlist.json";
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
        // Saving after expanding is why the PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or swaps the
     * playlist and cache into the existing one, then restores the list position and handles
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        boolean autoPlay;
        // A null audioCache is allowed here; the cache connection later passes the store in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast39820));
        } else {
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setPlaylist(playlist);
                if (audioCache != null) {
                    podcastListAdapter.setCacheStore(audioCache);
                }
            }
        }
        // Scrolls to the row saved by savePlaybackState.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Plays when the service is stopped, or paused on another playlist. Example:
            // AutoPlayTrack 2 with the service paused on this same playlist plays nothing, and the
            // index is still cleared.
            if (autoPlayTrack >= 0) {
                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                return;
            } else {
                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent episodeIntent = new Intent(this, Podcast39820_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", position);
            // Only the index travels in the intent; the episode screen gets the playlist through
            // the static setLastPlaylist.
            Podcast39820_PlaylistManager.setLastPlaylist(playlist);
            ActivityLauncher activityLauncher = new ActivityLauncher(this, episodeIntent);
            AdHelper.launchWithAd(this, activityLauncher);
        }
    }

    /**
     * Sets the current index first, so the service receives a playlist already pointing at the
     * requested row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so nothing plays before refreshAdapter has created one.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setControlsEnabled(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);

            // The cache's value for the uri goes along as SEEK_TO only when it is not negative.
            if (audioCache != null) {
                int pos = audioCache.indexOf(item.uri);
                if (pos >= 0) {
                    playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", pos);
                }
            }

            startService(playIntent);

            trackTitleView = null;
            // When the service is not bound, binding with the play intent reconnects it; the flag
            // keeps onStart from binding again.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and shared preferences; a null or empty
     * message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit() writes synchronously.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    private ShuffleMode shuffleMode() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * getPreferences(0) is this activity's private preference file; listIndex defaults to row 0.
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
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Options menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar and given the share icon, or removed when
        // showShareAction is false.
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
        // The refresh item is kept only when refreshNeeded; a spinner requested before the menu
        // existed is started now that the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and
        // the playlist has a current index.
        MenuItem playingItem = menu.findItem(R.id.goto_current_track);
        if (playingItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                playingItem.setVisible(playing && currentIndex != -1);
            } else {
                playingItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed stays false for items not handled here, which then reach the superclass.
        boolean consumed = false;

        switch (item.getItemId()) {
            // The repeat items act only with a playlist; without one the selection passes to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                break;
            }
            // Opens the episode screen at the current index when this playlist is playing; every
            // other case shows the no_current_track toast.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playing && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast39820_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39820_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(episodeIntent);
                        consumed = true;
                        break;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                consumed = true;
                break;
            }
            // Saves the list position and playback state, then starts a new expansion with the
            // spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Share text example: a playing track titled "Show A" gives listening_to with "Show
            // A", a space and the uri; with no title only the uri is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playlistTitle = audioService.getNowPlayingTitle();
                    if (playlistTitle != null && playlistTitle.length() > 0 &&
                            !playlistTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playlistTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    text = describeItem(playlist.getCurrentItem());
                }
                // Falls back to listening_to with this activity's title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, shareTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    // True when the audio service is playing this activity's playlist.
    private boolean isPlayingThisPlaylist() {
        boolean result = true;
        if (audioService == null
                || playlist == null
                || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public final void onCreateItemMenu(ContextMenu contextmenu, int position) {
        boolean playing;
        AudioItem item;

        // An invalid position adds nothing, not even a header or share.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The remote branch needs a remote, non-local uri with no cache entry; everything else
            // takes the play branch.
            if (audioCache != null) {
                if (item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCache.hasEntry(item.uri)) {
                    // Offer download option if Cache is installed and file is not already cached.
                    if (downloadOptionsEnabled) {
                        // Download entries appear only when the static downloadOptionsEnabled is
                        // true, and only when the track is not queued, downloading, downloaded or
                        // playing.
                        CacheItemStatus cacheStatus = audioCache.getItem(item.uri);
                        boolean downloadable = cacheStatus != CacheItemStatus.QUEUED
                                && cacheStatus != CacheItemStatus.DOWNLOADING
                                && cacheStatus != CacheItemStatus.DOWNLOADED
                                && cacheStatus != CacheItemStatus.PLAYING;
                        if (downloadable) {
                            // Download-and-play is left out while the track streams; plain
                            // download is still offered.
                            if (audioCache.getItem(item.uri) != CacheItemStatus.STREAMING) {
                                contextmenu.add(
                                        DOWNLOAD_AND_PLAY_AUDIO,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            contextmenu.add(
                                    DOWNLOAD_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Offer cancel option if download is in progress.
                    boolean downloading = audioCache.getItem(item.uri) == CacheItemStatus.DOWNLOADING;
                    if (downloading) {
                        contextmenu.add(
                                CANCEL_DOWNLOAD_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Offer streaming unless the track is already streaming, downloading, downloaded or playing.
                    CacheItemStatus streamStatus = audioCache.getItem(item.uri);
                    boolean streamable = streamStatus != CacheItemStatus.STREAMING
                            && streamStatus != CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItemStatus.PLAYING;
                    if (streamable) {
                        contextmenu.add(
                                STREAM_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // True only when the service plays this playlist and this row is its current
                    // index.
                    playing = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    if (playing && audioService.isPlaying()) {
                        contextmenu.add(
                                PAUSE_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused, and rewind only when the position is
                    // above 0; a row that is not playing offers rewind when the cache value for
                    // its uri is above 0.
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        contextmenu.add(
                                STOP_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            // If playing, offer the option to rewind to beginning
                            contextmenu.add(
                                    REWIND_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.indexOf(item.uri) > 0) {
                        contextmenu.add(
                                REWIND_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the playlist's own playbackState, which syncPlaylist
                    // copies from the service, rather than asking the service.
                    playing = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // If we are not playing, offer the option to play this track
                    if (!playing || playbackState != AudioService.PlaybackState.Playing) {
                        // Play is offered unless this row is the current one and the state is
                        // Playing.
                        contextmenu.add(
                                PLAY_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    // Pause while Playing or Preparing, stop unless Stopped, rewind when the
                    // service position is above 0.
                    if (playing) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            contextmenu.add(
                                    PAUSE_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextmenu.add(
                                    STOP_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            // If playing, offer the option to rewind to beginning
                            contextmenu.add(
                                    REWIND_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (item != null && audioCache.indexOf(item.uri) > 0) {
                        contextmenu.add(
                                REWIND_AUDIO,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // Also offer deletion if the item is cached and caching is installed.
                    if (item != null) {
                        // Delete is offered only for uris the cache has an entry for.
                        if (audioCache.hasEntry(item.uri)) {
                            contextmenu.add(
                                    DELETE_AUDIO,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Sharing is offered when enabled
            if (shareEnabled) {
                // Share is added for every valid row while shareEnabled is set, whatever the cache
                // state.
                contextmenu.add(
                        SHARE_AUDIO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position (see onCreateItemMenu). -1 marks items not built
        // there, which are passed to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The info group is handled before the switch: it stores the item and shows the progress
        // dialog, and onPrepareDialog starts the fetch.
        if (groupId == AUDIO_CONTEXT_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
            return true;
        }
        Intent shareIntent = null;
        boolean rewound = false;
        // Each ringtone group checks write-settings first and storage second, recording group and
        // row so the flow can resume after either screen.
        switch (groupId) {
            case SET_SETTING1_GROUP:
                if (menuGroup1Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_SETTING1_GROUP, position);
                    } else {
                        requestStoragePermission(SET_SETTING1_GROUP, position);
                    }
                }
                break;
            case SET_SETTING2_GROUP:
                if (menuGroup2Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_SETTING2_GROUP, position);
                    } else {
                        requestStoragePermission(SET_SETTING2_GROUP, position);
                    }
                }
                break;
            case SET_SETTING3_GROUP:
                if (menuGroup3Enabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_SETTING3_GROUP, position);
                    } else {
                        requestStoragePermission(SET_SETTING3_GROUP, position);
                    }
                }
                break;
            // Shares the row's describeItem text, falling back to listening_to with the activity
            // title.
            case SHARE_AUDIO:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityLookup.getActivityTitle(this, shareTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only remote, non-live items are downloaded; a fresh request code keeps the
            // PendingIntent from matching an earlier one.
            case DOWNLOAD_AND_PLAY_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPendingPlayIntent(
                                this,
                                playlist,
                                position,
                                audioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            // With a bound cache the download starts directly; otherwise a
                            // DOWNLOAD intent starts the cache service with AUTOPLAY and the play
                            // PendingIntent.
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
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
            // Same route as download-and-play but without autoplay or a PendingIntent.
            case DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.trackType.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.requestDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache; without one the selection does nothing.
            case CANCEL_DOWNLOAD_AUDIO:
                if (playlist != null
                        && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case STREAM_AUDIO:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PLAY_AUDIO:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop go to the service only when this row is the current one in the
            // playlist being played.
            case PAUSE_AUDIO:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case STOP_AUDIO:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // The current track is seeked to 0 and its cache progress reset; any other row only
            // has its cache progress reset. Rows are redrawn only when something was reset.
            case REWIND_AUDIO:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewind audio service
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(position), 0);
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
            // With a bound cache the file is deleted directly; otherwise a DELETE intent starts
            // the cache service.
            case DELETE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Flags 0: an existing PendingIntent with the same request code and equal intent is returned
     * unchanged. Callers pass a fresh code from RequestCodes.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with track index, player type 2, playlist id
     * when known, the manager's action prefix and the title when non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app1067694.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39820_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }
        // Also attaches a PendingIntent that runs the manager's load of the saved JSON file; every
        // call takes a new request code from RequestCodes.
        Intent loadIntent = Podcast39820_PlaylistManager.createLoadIntent(context, "Podcast39820_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Already granted: the ringtone is set at once and the pending fields cleared. Otherwise the
     * runtime request uses the group value as its request code, which onRequestPermissionsResult
     * switches on.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingRequest = ringtoneType;
        pendingTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first; only its positive
            // button sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39820.this,
                                        new
                                                String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface. OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        };
                showPermissionRationale(message, clickListener, cancelListener);
            } else {
                // No rationale needed: ringtoneType is the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
                case SET_SETTING1_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_SETTING2_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_SETTING3_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionRationale(String messageLine1,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageLine1);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Only the first grant result is checked; an empty result array counts as a denial. The
     * pending fields are cleared in every case, default included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_SETTING1_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_SETTING2_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_SETTING3_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Records group and row, then offers the system write-settings screen for this package;
     * onActivityResult resumes the flow with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequest = ringtoneType;
        pendingTrack = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // The pending fields are kept here, since onActivityResult needs them once the
                    // settings screen returns.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface. OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };

        showPermissionRationale(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the permission is granted at install time, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Called from a task callback, possibly off the UI thread; it clears the pending fields at
     * once and posts the dialog swap to the main thread.
     */
    void showTrackInfo(final AudioItem currentItem,
                               final DownloadResult result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed and the content dialog opened at the top with
                    // the new fields.
                    removeDialog(DIALOG_TRACK_INFO);
                    setTrackInfo(currentItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_CONTENT);
                    // A live stream shown without metadata is remembered, so isNewHtml returns
                    // false for it next time and the fetch is skipped.
                    if ((result == null || result == DownloadResult.empty()) && currentItem.trackType.isLiveStream() && isNewHtml(currentItem.uri)) {
                        lastHtmlStatus = currentItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Example: title "Morning Show" with song title "Track X" gives "Morning Show", two line
     * separators, then "Track X".
     */
    private void setTrackInfo(AudioItem currentItem, DownloadResult result) {
        // empty() is compared by identity: it is the "no metadata" result.
        if (result != null && result != DownloadResult.empty()) {
            String nl =
                    System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = currentItem.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = currentItem.title;
            }
            // Any nonzero streamStatus counts as online.
            StringBuilder buf = new StringBuilder(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            // Listener, peak, max and bitrate lines are each appended after a line separator.
            buf.append(nl).append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
            buf.append(nl).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
            buf.append(nl).append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
            buf.append(nl).append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
            // The stream block is kept only for live streams; other track types get an empty
            // string, which hides that section.
            trackInfoShoutcast = !currentItem.trackType.isLiveStream() ? "" : buf.toString();
        } else {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank, so updateTrackInfoViews hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    /**
     * Blanks every track-info field, as an empty item without metadata would.
     */
    void resetTrackInfo() {
        setTrackInfo(AudioItem.empty(), DownloadResult.empty());
    }

    /**
     * New track info opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Null gives false. Example: with lastHtmlStatus "a", the uri "a" gives false and "b" gives
     * true.
     */
    private boolean isNewHtml(String htmlSource) {
        if (htmlSource != null
                && !htmlSource.equals(lastHtmlStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView for updateTrackInfoViews and
            // onSaveInstanceState.
            case DIALOG_CONTENT:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while the fetch runs.
            case DIALOG_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                // Cancelling the progress dialog stops the task and removes the
                                // dialog so the next show creates it fresh.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the open info dialog's view from the trackInfo fields. Each section is hidden with its
     * heading and line when its text is null or empty.
     */
    void updateTrackInfoViews() {
        TextView titleView;
        // Does nothing unless the content dialog is marked showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistViewHr = trackInfoView.findViewById(R.id.artist_line);
            TextView textViewMetaArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistViewHr != null) {
                    artistViewHr.setVisibility(View.GONE);
                }
                if (textViewMetaArtist != null) {
                    textViewMetaArtist.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistViewHr != null) {
                    artistViewHr.setVisibility(View.VISIBLE);
                }
                if (textViewMetaArtist != null) {
                    textViewMetaArtist.setText(trackInfoArtist);
                    textViewMetaArtist.setVisibility(View.VISIBLE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumViewHr = trackInfoView.findViewById(R.id.album_line);
            TextView textViewMetaAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumViewHr != null) {
                    albumViewHr.setVisibility(View.GONE);
                }
                if (textViewMetaAlbum != null) {
                    textViewMetaAlbum.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumViewHr != null) {
                    albumViewHr.setVisibility(View.VISIBLE);
                }
                if (textViewMetaAlbum != null) {
                    textViewMetaAlbum.setText(trackInfoAlbum);
                    textViewMetaAlbum.setVisibility(View.VISIBLE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearViewHr = trackInfoView.findViewById(R.id.year_line);
            TextView textViewMetaYear = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearViewHr != null) {
                    yearViewHr.setVisibility(View.GONE);
                }
                if (textViewMetaYear != null) {
                    textViewMetaYear.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearViewHr != null) {
                    yearViewHr.setVisibility(View.VISIBLE);
                }
                if (textViewMetaYear != null) {
                    textViewMetaYear.setText(trackInfoYear);
                    textViewMetaYear.setVisibility(View.VISIBLE);
                }
            }

            // Shoutcast data
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textViewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastHr != null) {
                    shoutcastHr.setVisibility(View.GONE);
                }
                if (textViewShoutcast != null) {
                    textViewShoutcast.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastHr != null) {
                    shoutcastHr.setVisibility(View.VISIBLE);
                }
                if (textViewShoutcast != null) {
                    textViewShoutcast.setText(trackInfoShoutcast);
                    textViewShoutcast.setVisibility(View.VISIBLE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionViewHr = trackInfoView.findViewById(R.id.description_line);
            TextView textViewMetaDesc = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionViewHr != null) {
                    descriptionViewHr.setVisibility(View.GONE);
                }
                if (textViewMetaDesc != null) {
                    textViewMetaDesc.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionViewHr != null) {
                    descriptionViewHr.setVisibility(View.VISIBLE);
                }
                if (textViewMetaDesc != null) {
                    textViewMetaDesc.setText(trackInfoDescription);
                    textViewMetaDesc.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so it runs after layout; the offset is applied only when a
                    // description is shown.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0,
                                        trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog.
        if (id == DIALOG_CONTENT) {
            updateTrackInfoViews();
        } else if (id == DIALOG_TRACK_INFO) {
            // Live streams are fetched only for a uri not seen before; a known uri opens the
            // dialog at once with the empty result.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                DownloadCallback downloadListener;
                if (currentItem.trackType.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        pendingTrackItem = currentItem;
                        downloadListener = new DownloadCallback() {
                            @Override
                            public void downloaded(final DownloadResult result) {
                                // DownloadResult.empty() is compared by identity and means the
                                // fetch failed; failure cleanup is posted to the handler because
                                // the callback thread is not the UI thread.
                                if (result != DownloadResult.empty()) {
                                    showTrackInfo(currentItem, result);
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO);
                                            pendingTask = null;
                                            pendingTrackItem = null;
                                            Toast.makeText(Podcast39820.this, R.string.download_host_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(downloadListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = currentItem;
                    downloadListener = new DownloadCallback() {
                        @Override
                        public void downloaded(DownloadResult result) {
                            if (result != DownloadResult.empty()) {
                                showTrackInfo(currentItem, result);
                            } else if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_TRACK_INFO);
                                                pendingTask = null;
                                                pendingTrackItem = null;
                                                Toast.makeText(Podcast39820.this,
                                                        R.string.metadata_host_not_found,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                            }
                        }
                    };
                    // Assets are opened as file descriptors; example: folder "audio" and uri
                    // "ep1.mp3" give "audio/ep1.mp3", and an empty folder leaves the uri as it is.
                    boolean isLocal = currentItem.isAsset();
                    if (isLocal) {
                        AssetLoadTask localTask = new AssetLoadTask(downloadListener);
                        pendingTask = localTask;
                        try {
                            String trackFile = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exception) {
                            // A missing asset clears the pending state and posts the dialog
                            // removal and an error toast.
                            exception.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO);
                                        Toast.makeText(Podcast39820.this, R.string.error_could_not_open_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri goes to the remote info task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(downloadListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO);
                            Toast.makeText(Podcast39820.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen the permission is checked again; when granted, the
        // storage step resumes with the saved group and row, otherwise both are cleared.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingTrack != -1) {
                        requestStoragePermission(pendingRequest, pendingTrack);
                    }
                } else {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order: external storage, playlist, valid index, not a live stream, and telephony
     * for the ringtone type; each failure shows its own toast. The result comes back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    boolean streaming = item.trackType.isLiveStream();
                    if (streaming) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type but ringtone, notification or alarm.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException
                        ("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Ep 1", album "Show", artist "Host" and a date give "Ep 1 (Show, Host,
     * <date>) " followed by the uri, wrapped in listening_to. With no title only the uri is used,
     * and a null item gives an empty label.
     */
    private String describeItem(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, year = item.artist, date = item.date;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0,
                        hasDate = date != null && date.length() > 0;
                // Parentheses are added only when album, artist or date is present; the parts are
                // joined with ", " in that order.
                if (hasAlbum || hasYear || hasDate) {
                    StringBuilder buf = new StringBuilder(title);
                    buf.append(" (");
                    if (hasAlbum) {
                        buf.append(album);
                        if (hasYear) {
                            buf.append(", ").append(year);
                        }
                        if (hasDate) {
                            String formattedDate = DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            buf.append(", ").append(formattedDate);
                        }
                    } else if (hasYear) {
                        buf.append(year);
                        if (hasDate) {
                            String formattedDate = DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            buf.append(", ").append(formattedDate);
                        }
                    } else if (hasDate) {
                        String formattedDate = DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        buf.append(formattedDate);
                    }
                    buf.append(")");
                    title = buf.toString();
                }
                // The title always ends with a space before the uri is appended.
                if (title.length() > 0) {
                    title = title + " ";
                }
                label = title + item.uri;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
        } else {
            // Play hands the service this playlist and starts at its current index; pause and stop
            // go straight to the service.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, previous and next go to the service; otherwise only
                // the local current index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffle = shuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    shuffle = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step;
                // without a playlist it counts as OFF.
                RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the menu item is absent, the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The PlaylistManager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.action.LOAD", null,
                this,
                Podcast39820_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39820_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the static setLastPlaylist, set before the service starts; the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.action.SAVE", null,
                this,
                Podcast39820_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39820_playlist.json");
        Podcast39820_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for saving and shows it in the title view, looked up lazily; the text is
     * kept even when the view is missing.
     */
    private void setStatusText(String failureMessage) {
        statusText = failureMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(failureMessage);
        }
    }
}
