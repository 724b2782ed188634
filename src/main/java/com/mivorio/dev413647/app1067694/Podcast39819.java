/*
 * Shows a list of podcast episodes in a RecyclerView, plays them through a bound AudioService, and
 * downloads and caches them through AudioCacheService, which is both started and bound. The
 * playlist is either built at once from string-array resources or, when expandable, loaded or
 * expanded by Podcast39819_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers four local receivers,
 * and onStop saves, cancels the cache task, unbinds and unregisters them, so every start is paired
 * with a stop. The fields playlist, audioService and cacheService can each be null at almost any
 * point, so nearly every path checks them first. The context menus carry the track index in the
 * menu item id and the action in the group id.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PodcastListAdapter. onCreate passes it to the adapter twice for those
 * two roles.
 */
public class Podcast39819 extends MivorioActivity implements
        View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener
{

    /**
     * Receives the result broadcasts of SetRingtoneService for the two actions registered in
     * onStart. It lives only between onStart and onStop, because the receiver is unregistered and
     * nulled there.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the outcome of the load, expand and save requests sent to
     * Podcast39819_PlaylistManager. The new playlist is not carried in the intent. It is read back
     * from the manager's static current playlist, so the manager must have set that before it
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced, because isSamePlaylist
                // compares the service's list with the old playlist. It is also true when the
                // service holds no playlist at all, so a service that is free adopts the loaded
                // list below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the assignment below. getShuffleMode reads the
                // current playlist, so the loaded list inherits the old list's shuffle mode, while
                // repeat is always reset to OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means the manager holds no playlist, and then nothing on screen or
                // in the service changes.
                Playlist pm = Podcast39819_PlaylistManager.getCurrentPlaylist();

                if (pm != null) {
                    playlist = pm;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs before updateAdapter because it can move pm's current index and
                    // copy the service's playback state onto pm, and the adapter and context menus
                    // read both.
                    applyPlaylistToService(playlist);

                    updateAdapter();

                    // The freshly loaded list is written back through the manager. savePlaylist
                    // also makes this list the manager's current playlist again.
                    savePlaylist();

                    // The list is handed to the service again whenever the service held the
                    // previous list or none, even if applyPlaylistToService left the service
                    // alone. PLAYER_TYPE 2 matches the value this screen sends in every play
                    // intent.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so that onPrepareOptionsMenu can recompute
                    // whether "go to current track" is shown for the new list.
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved list, the list is rebuilt from the
                // resource arrays. That call also starts the refresh animation, which
                // PLAYLIST_EXPANDED or ERROR_EXPANDING later stops.
                expandPlaylist();

            } else if ("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as PLAYLIST_LOADED but does not save. expandPlaylist
                // already asked the manager to save after expanding, through SAVE_AFTER_EXPANDING.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm = Podcast39819_PlaylistManager.getCurrentPlaylist();

                if (pm != null) {
                    playlist = pm;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    updateAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The animation is stopped even when the manager returned no playlist, so a failed
                // expansion never leaves the refresh item spinning.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Currently ignored.

            } else if ("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. A missing extra is
                // ignored.
                String status = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a string that names no
                    // constant, so the manager must send exact constant names.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the animation, because the animation runs
                            // only while the manager is expanding.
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
     * Keeps the list in step with download and cache events from AudioCacheService. Most events
     * only redraw the rows, because the adapter reads each row's cache status from the cache store
     * it was given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is set in onCreate, before onStart registers this receiver, so it
                // is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }

            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOf returns -1 for a URI that is not in this playlist. The toast
                    // therefore appears only for files that belong to this screen's episodes.
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast39819.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
                // Only the two cache files this screen selects and merges in onStart and
                // cacheConnection trigger a run. Reloading them can change any entry, so
                // CacheStatusTask checks every item against disk again.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast39819_cache.dat"))) {
                    startCacheTask();

                    // Update the view to reflect the new item status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped, so the service can send ERROR without text
                // and no empty toast appears.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39819.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }

            } else {
                // Ignore unknown actions.
            }
        }
    }

    /**
     * Applies playback broadcasts from AudioService to this screen's list, seek bar and status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // If another screen is playing, don't update.
            if (!isCurrentPlaylist()) return;

            // The row icons are drawn from the cache status and playback state, so any state
            // change redraws every row.
            if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

                // Update the view to reflect the new item status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
                // A null seek bar, as after onStop, means there is nothing to move, so the
                // position is not applied.
                if (progressBar == null) {
                    return;
                }
                // The position is in milliseconds, the unit TimeFormatter.formatDurationMillis
                // expects. A missing extra reads as 0.
                int position = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
                progressBar.setProgress(position);
                setTimeText(TimeFormatter.formatDurationMillis(position));

            } else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used for podcasts.

            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored.

            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error is kept in statusText as well as shown, so onSaveInstanceState
                    // carries it across rotation.
                    setStatusText(errorMessage);
                }

            } else {
                // Ignore unknown actions.
            }
        }
    }

    /**
     * Runs on a background thread and brings the cache entries for this playlist into line with
     * the files on disk and with what the service is really playing. doInBackground returns a
     * Boolean "changed", and onPostExecute redraws the list only when it is true. The task writes
     * through the cache service from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The service is copied into a local. onStop can null the field while the loop is
            // running, and the local keeps a single reference for the whole run.
            final AudioCacheService cacheService = Podcast39819.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Storage readability and the resume-downloads preference are read once for the
                // whole pass, not once per item.
                boolean cacheReadable = CachePrefs.isStorageReadable();
                boolean canDownload = CachePrefs.shouldResumeDownloads();

                if (audioService != null) {
                    // When the service is playing another list, a placeholder item stands in for
                    // the current item. The isSameAs comparisons below then need no null check.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item. onStop calls cancel(true), and
                        // the loop ends at the next item boundary.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // An entry marked as present is kept only while storage can be
                                // read and its file still exists. Otherwise the flag is cleared so
                                // the row stops showing a download that is gone.
                                if (cacheItem.entryFlag) {
                                    if (!cacheReadable || !isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheReadable && isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the cacheItem fetched above, not fetched
                                // again after the setters above.
                                CacheItem.CacheItemStatus next = cacheItem.status;
                                // Queued downloads resume only when the preference allows. Local
                                // items and live streams are never requested, since there is no
                                // fixed file to fetch.
                                if (canDownload && next == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                } else if (next == CacheItem.CacheItemStatus.PLAYING || next == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item is left over, so it becomes STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        // Not actually playing, so mark it as stopped.
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status then comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, unchanged otherwise.
                            // While the service plays, every pass reports a change, so the list
                            // redraws each time.
                            if (isCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same as above, but without a current track to check.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.entryFlag) {
                                    // A valid entry skips the item with no change recorded. Only a
                                    // stale entry falls through to clear the flag and set changed.
                                    if (cacheReadable && isCachedFile(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setEntryFlag(fromUri, false);
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheReadable && isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    // Any other status is left as it is and does not count as a
                                    // change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, so onPostExecute's cast always receives a non-null value.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task never redraws, because onStop may already have torn the screen
            // down.
            if (!isCancelled() && changed && recyclerView != null) {
                // Refresh the list items to show the correct cache status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Static, so every instance of this screen shares a single checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Check if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the title of the activity to be used when the activity is logged in
     * analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39819_activity_title);
    }

    /**
     * Get the type of this activity, used in the analytics buckets.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, because onStart registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39819_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row size does not depend on the adapter's contents, so RecyclerView can skip
        // measuring itself again when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Found once per instance and used as the fallback title for share text.
        if (appLabelIndex == -1) {
            appLabelIndex = ActivityLookup.findActivityIndex(this);
        }

        // Set when a track-info request was interrupted by recreation. It makes the playlist load
        // below accept no cached copy.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // The key matches the one written in onSaveInstanceState, so the last stored status
            // URL survives rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If there was a pending track info request when rotation occurred,
            // restart it.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored item means a track-info fetch was under way. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts a new fetch from pendingItem.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setStatusText also puts the text back into the track title view when the layout has
            // one.
            if (statusText != null) setStatusText(statusText);

            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation. After recreation autoPlayTrack keeps its
        // initial -1, so rotating the screen does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        startPlaybackPending = false;

        // If the manager is still loading or expanding for an earlier instance, nothing new is
        // started. The outcome arrives later through PlaylistManagerReceiver.
        if (!Podcast39819_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39819_track_types,
                    R.array.Podcast39819_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age is 0 ms while track info is shown or being fetched, and
                // otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, a day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000L);

            } else {
                // A list that cannot be expanded is built at once from the four parallel resource
                // arrays. The builder settings copy those in expandPlaylist so both paths give the
                // same kind of playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must equal the id used in expandPlaylist, since isSamePlaylist decides whether the
                // service is playing this screen's list.
                builder.path = "Podcast39819/podcast_playlist_6";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Podcast39819_track_files,
                        R.array.Podcast39819_track_titles,
                        R.array.Podcast39819_track_descriptions,
                        R.array.Podcast39819_track_types);
                loaded.trigger = Playlist.PlaylistTrigger.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39819_Episode";
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle. Only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39819_track_types,
                        R.array.Podcast39819_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation sets refreshPending, and
            // onCreateOptionsMenu starts the animation once the refresh item exists.
            if (Podcast39819_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream that playback uses while this screen is
        // in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The current rotation is read from the default display when one is available. It stays -1
        // otherwise.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a change made in PodcastPreferences applies when the user
        // comes back.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindPending blocks a second bindService while the first is still connecting. onStop
        // clears both flags with a single unbindService.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 2 is the same value this screen writes to audioService.playerType and
            // puts in every play intent.
            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds; onStop leaves stopping it to AudioCacheService.requestSaveCache. BIND_IMPORTANT
        // raises the service's priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39819_cache.dat");
        }

        // A null field means the receiver is not registered. onStop unregisters each receiver and
        // nulls it, so every start registers exactly once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to receive status updates.
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to receive status updates.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to receive status updates.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to receive status updates.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists synchronise again after the screen was stopped. EXPANDED leads to
        // a new expansion, SAVED to a load that accepts a copy up to a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Podcast39819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bundle keys for instance state. The stored values must stay the same, or state saved under
     * the old strings is no longer found on restore.
     */
    static final String STATE_STATUS_TEXT = "StatusText";
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Called when the activity is no longer visible to the user because another
     * activity is being resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback index are stored here, not in onStop, so they are kept
        // even if the process dies after pause.
        saveListPosition();

        // Set to true again by onRetainCustomNonConfigurationInstance when the activity is
        // recreated for a configuration change.
        configRetained = false;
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

        // An expansion saves by itself, so an explicit save happens only when the manager is
        // neither saving nor expanding.
        if (playlistExpandable && !Podcast39819_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker, and the task also stops at its next isCancelled
        // check. Nulling the field lets the next start create a fresh task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is called even when the connection was still pending, which undoes the
        // bindService call that onStart made.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // The adapter lets go of the cache store before cacheService is nulled below, so rows
        // never query a service this screen has unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Saving is requested while cacheService is still set, because it is cleared right after.
        // The argument can be null if the service never connected.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding does not call cacheConnection.onServiceDisconnected, so the flags and the
        // field are reset here by hand.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are nulled so that setStatusText and setTimeText look them up again after a
        // restart.
        trackTitleView = null;

        progressBar = null;

        // This also clears refreshPending, so a menu rebuilt later does not restart the animation
        // unless onCreate sees an expansion running.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled so its callback cannot post dialogs to a
        // destroyed activity. When the activity is recreated, onSaveInstanceState has already
        // stored pendingItem.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The parcel is stored only when a fetch is pending. On restore, getParcelable then yields
        // null and no fetch restarts.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. Otherwise the bundle
        // keeps no offset and the default of 0 applies on restore.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
        savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        /* Save the status text. */
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }


    /**
     * Seeds the manager with an empty playlist that has this screen's path, modes and detail
     * activity. It then passes the resource array ids for the manager to fill it from, and asks
     * the manager to save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39819_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39819/podcast_playlist_6";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39819_Episode";
        Podcast39819_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39819_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39819_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39819_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39819_track_types);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39819_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist and
     * cache store. It then restores the saved scroll position and starts any pending automatic
     * playback.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        /***** Create or update the RecyclerView. */
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this,
                    this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast39819));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    // A null cache service is not passed on, so a swap never detaches a store that
                    // is already attached.
                    adapter.setCacheStore(cacheService);
                }
            }
        }
        // Runs on every update, so a reload or refresh jumps back to the position stored by
        // saveListPosition.
        restoreListPosition();

        // Without a bound service, autoPlayTrack stays set and audioConnection plays it once the
        // service connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another screen's
                // list. Example: autoPlayTrack 3 with the service paused on a different list calls
                // playTrack(3), while an active playback is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, it returns before the reset below.
                return;
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // RecyclerView.NO_POSITION is -1, so clicks on rows that are being removed or not yet
        // bound are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP reuses an existing episode screen instead of stacking a new one on top of it.
        Intent intent = new Intent(this, Podcast39819_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the manager's static current playlist, so it
        // must be set before the launch.
        Podcast39819_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.launchWithAd(this, new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist's current index, gives the service this playlist, and sends a play intent
     * with the track index. If the cache service has a non-negative value for the item's URI, that
     * value goes along as SEEK_TO. The item is read through the adapter, so the index must be
     * valid for the adapter's list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setControlsEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", index);
            // If the track has a saved position, resume from there.
            if (cacheService != null) {
                int seekTo = cacheService.indexOf(item.uri);
                // A negative result from indexOf sends no SEEK_TO extra, and the service then
                // plays with no seek extra.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Nulled so that setStatusText looks up the title view again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // audioConnection finishes the connection.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A single Toast is reused, so rapid repeat-mode taps replace the message instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and the playlist, stores it as the enum name under
     * PREF_KEY_REPEAT_MODE with a synchronous commit, and shows message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev413647.app1067694.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // The order of precedence is this screen's playlist, then the service, then SEQUENTIAL
        // when neither exists.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Always OFF. Lists that are loaded or built start without repeat whatever was chosen
        // before.
        return Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, so the saved index does not mix
        // with other screens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // With no row fully visible, for example an empty list, NO_POSITION becomes 0 and the
            // list restores to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the playlist's
                        // current index.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when enabled and removed otherwise. The
        // refresh item is kept only for lists that can be expanded again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshNeeded) {
            // refreshItem is kept so startRefreshAnimation can expand its action view. A start
            // that was deferred before the menu existed runs now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu so it can add its own items. The third
        // argument is passed as true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private boolean isCurrentPlaylist() {
        // True only when a service is bound, this screen has a playlist, and the service is
        // playing that same list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only while the service plays this list and the list has a current index, -1
        // meaning none.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(isCurrent && trackIndex != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // With no current track on this list, the user gets a toast instead, and the
                    // item still counts as handled.
                    if (isCurrent && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast39819_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast39819_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, because the expansion ends in updateAdapter, which
                // scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left unhandled and fall through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share text is chosen in order: the service's now-playing title plus URI, then
                // the description of this list's current item, then the app's own title.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingTitle();
                    // The no_track placeholder is not a real title, so it is never shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, appLabelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the menu for one row. Remote, non-live items without a cache entry get download and
     * stream choices. Every other item gets play, pause, stop, rewind and delete choices. Each
     * item is added with the row index as its id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentItem = true;
                // A remote episode that is not a live stream and has no cached entry leads to the
                // download and stream menu.
                if (item != null && item.isRemote() && !item.isLiveStream()
                        && !cacheService.hasEntry(item.uri)) {

                    if (downloadEnabled) {
                        String fromUri = item.uri;
                        CacheItem.CacheItemStatus status;
                        // status is assigned inside the condition. Download is offered unless the
                        // item is queued, downloading, downloaded or playing. For STREAMING, the
                        // plain download appears but download-and-play does not.
                        boolean addDownloadOption = cacheService != null
                                && (status = cacheService.getItem(fromUri)) != CacheItem.CacheItemStatus.QUEUED
                                && status != CacheItem.CacheItemStatus.DOWNLOADING
                                && status != CacheItem.CacheItemStatus.DOWNLOADED
                                && status != CacheItem.CacheItemStatus.PLAYING;
                        if (addDownloadOption) {
                            if (cacheService.getItem(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(GRP_DOWNLOAD_PLAY_CONTEXT_MENU, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GRP_DOWNLOAD_CONTEXT_MENU, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel = cacheService != null
                            && cacheService.getItem(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if (canCancel) {
                        menu.add(GRP_CANCEL_DOWNLOAD_CONTEXT_MENU, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheItemStatus streamStatus;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing. A QUEUED item can still be streamed.
                    boolean addStreamOption = cacheService != null
                            && (streamStatus = cacheService.getItem(item.uri)) != CacheItem.CacheItemStatus.STREAMING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheItemStatus.PLAYING;
                    if (addStreamOption) {
                        menu.add(GRP_STREAM_CONTEXT_MENU, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentItem stays true only when the service plays this list and index is
                    // its current track.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentItem = false;
                    }

                    // In this branch, pause and stop follow the live service state. The else
                    // branch uses playlist.playbackState instead.
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(GRP_PAUSE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GRP_STOP_CONTEXT_MENU, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GRP_REWIND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.indexOf(item.uri) > 0) {
                        menu.add(GRP_REWIND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentItem = false;
                    }

                    // This branch reads the state stored in the playlist, which
                    // applyPlaylistToService copies from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(GRP_PLAY_CONTEXT_MENU, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(GRP_PAUSE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GRP_STOP_CONTEXT_MENU, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GRP_REWIND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.indexOf(item.uri) > 0) {
                        menu.add(GRP_REWIND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items that have a cached entry.
                    if (item != null && cacheService.hasEntry(item.uri)) {
                        menu.add(GRP_DELETE_FILE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, in both branches, whenever the share option is
            // enabled.
            if (shareOptionEnabled) {
                menu.add(GRP_SHARE_TRACK_INFO_CONTEXT_MENU, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, as set by the menu.add calls in
        // onCreateItemMenu.
        int index = item.getItemId();

        // NO_POSITION (-1) marks items that did not come from onCreateItemMenu, so they go to the
        // base class.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Setting pendingItem before showDialog matters, because onPrepareDialog reads it to start
        // the metadata fetch.
        if (groupId == GRP_TRACK_INFO_CONTEXT_MENU) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case GRP_RINGTONE:
                if (ringtoneOptionEnabled) {
                    // Setting a system sound needs WRITE_SETTINGS first. Without it, the user is
                    // sent to the system screen, and onActivityResult retries through
                    // setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GRP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GRP_RINGTONE, index);
                    }
                }
                break;

            case GRP_NOTIFICATION:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GRP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(GRP_NOTIFICATION, index);
                    }
                }
                break;

            case GRP_ALARM:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GRP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(GRP_ALARM, index);
                    }
                }
                break;

            case GRP_SHARE_TRACK_INFO_CONTEXT_MENU:
                if (shareOptionEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String shareText = getTrackDescription(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, appLabelIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case GRP_DOWNLOAD_PLAY_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from replacing another one
                        // whose intent would otherwise match.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this, playlist, index, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // A bound service is called directly. Otherwise the same request is
                            // sent as a DOWNLOAD intent that starts the service, with AUTOPLAY and
                            // the play intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GRP_DOWNLOAD_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case GRP_CANCEL_DOWNLOAD_CONTEXT_MENU:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GRP_STREAM_CONTEXT_MENU:
                // Streaming and playing both go through playTrack, which hands the list to the
                // service and sends the play intent.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GRP_PLAY_CONTEXT_MENU:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GRP_PAUSE_CONTEXT_MENU:
                // Pause and stop act only when the row is the service's current track on this
                // list, so a stale menu cannot pause another screen's playback.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case GRP_STOP_CONTEXT_MENU:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case GRP_REWIND_CONTEXT_MENU:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current track the player seeks to 0 and the cache service's progress
                    // resets. For any other track only the stored progress resets. Either way the
                    // list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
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

            case GRP_DELETE_FILE_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deleting goes through the bound service when it is there, or
                            // otherwise through a DELETE intent that starts it.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Context-menu group ids. They share one switch with GRP_RINGTONE, GRP_NOTIFICATION and
     * GRP_ALARM (1 to 3), so all values must stay distinct.
     */
    final static int GRP_SHARE_TRACK_INFO_CONTEXT_MENU = 4;
    final static int GRP_TRACK_INFO_CONTEXT_MENU = 6;
    final static int GRP_DOWNLOAD_PLAY_CONTEXT_MENU = 11;
    final static int GRP_DOWNLOAD_CONTEXT_MENU = 12;
    final static int GRP_CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
    final static int GRP_STREAM_CONTEXT_MENU = 14;
    final static int GRP_PLAY_CONTEXT_MENU = 15;
    final static int GRP_PAUSE_CONTEXT_MENU = 16;
    final static int GRP_STOP_CONTEXT_MENU = 17;
    final static int GRP_REWIND_CONTEXT_MENU = 18;
    final static int GRP_DELETE_FILE_CONTEXT_MENU = 19;

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        // The request code keeps separate play requests from overwriting each other.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play intent for AudioService: track index, player type 2, playlist id, the
     * manager's action prefix and an optional title. It also nests a PendingIntent that loads the
     * saved playlist JSON, so the service can rebuild the list itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39819_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
        }

        Intent loadIntent = Podcast39819_PlaylistManager.createLoadIntent(context, "Podcast39819_playlist.json");

        // Intent the service can use to reload the playlist when needed.
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Stores the pending action and track, then checks the storage permission. group doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back to
     * ringtone, notification or alarm. When permission is already granted, the sound is set at
     * once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int group, int trackIndex) {
        pendingPermissionAction = group;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionAction still holds group here, so the
                                        // request code equals the one used when no explanation is
                                        // shown.
                                        ActivityCompat.requestPermissions(Podcast39819.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending pair, so a later permission
                                        // result cannot act on a stale track.
                                        pendingPermissionAction = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
            return;
        }
        // Else, permission is granted, so proceed.

        switch (group) {
            case GRP_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GRP_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GRP_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // A single listener serves both buttons and tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // requestCode is the group passed to requestPermissions. Other codes go to the base class.
        switch (requestCode) {
            case GRP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GRP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GRP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending action and track, then explains the need for WRITE_SETTINGS. OK opens the
     * system screen, and its result comes back to onActivityResult under PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int group, int trackIndex) {
        pendingPermissionAction = group;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system screen for granting the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the permission is granted at install time, so the check
        // always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private View trackInfoView;

    /**
     * The fetch task in flight. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    private BackgroundTask infoTask;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;

    /**
     * May be called from a fetch callback off the main thread. The fields are cleared at once, and
     * the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    isNewStatusText(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, DownloadResult metadata) {
        // The placeholder from DownloadResult.empty() is compared by reference and counts as
        // having no metadata.
        if (metadata != null && metadata != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a song title the two are joined by a blank line. Example: "Episode 1" and
                // "Song A" give "Episode 1", an empty line, then "Song A".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The listener block is built only for live streams. A streamStatus of 0 picks the
            // offline text and any other value the online text, followed by listener counts, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : getString((metadata.streamStatus == 0) ?
                    R.string.metadata_status_offline : R.string.metadata_status_online) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for this
        // kind of result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Saved and restored with instance state and compared in isNewStatusText.
     */
    volatile String lastBadHtml;

    private boolean isNewStatusText(String url) {
        // With lastBadHtml still null, any non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id. onPrepareDialog fills them in again every time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from reopening the
                                // info dialog after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch and forgets the pending
                        // item. With no task running, nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Each optional section (artist, album, year, listener block, description) is shown with
        // its heading and divider only when its text is non-empty, and is removed with GONE
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_AUDIO_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Restore the saved scroll position once laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                // With no pending item there is nothing to fetch. The removal is posted so it runs
                // after the current prepare step has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams get server metadata only when isNewStatusText accepts their URL.
                // Otherwise the dialog shows the basic info straight away.
                if (item.trackType.isLiveStream()) {
                    if (isNewStatusText(item.uri)) {
                        pendingItem = item;
                        DownloadCallback callback = new DownloadCallback() {
                            @Override
                            public void downloaded(DownloadResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    break;
                }

                pendingItem = item;
                // Applies tag metadata on the main thread. An empty or missing tag title falls
                // back to the playlist item's title.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo info) {
                        final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist folder when one is set. Example:
                // folder "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3".
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    MetadataLoadTask task = new MetadataLoadTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // When the user returns from the system screen, the permission is checked again
                // and the pending action retried. If it is still denied, the pending pair is
                // cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionAction != -1 &&
                            pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionAction,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as able to make calls, so ringtone setting is not
        // blocked.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the track is
     * not a live stream, and that a ringtone is only set on a phone. Only then does it hand the
     * item, its folder and the sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackPos, int type) {
        // Check if external storage is available.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackPos)) {
                item = playlist.getItem(trackPos);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check input parameters.
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Save the selected track as a sound.
        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", type);
        startService(startIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three handled constants.
     */
    private String getSoundTypeName(int type) {
        String soundType = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, date) uri" with only the parts present, and wraps it in the
     * listening_to string. Example: "Ep 1" by "Host" with no album or date becomes "Ep 1 (Host) "
     * followed by the URI.
     */
    private String getTrackDescription(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        // The date string is parsed and formatted as an abbreviated date for the
                        // current locale.
                        if (hasYear) title += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasYear) { // !hasArtist && !hasAlbum
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty here, so a single space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                shareText = title + item.uri;
            } else {
                // There may be no title but a URI anyway.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int muted) {
        // -1 marks a missing vibrant colour, which keeps the previous swatch.
        if (vibrant != -1) {
            toolbarSwatch = vibrant;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The service is told to play the playlist's current index, or index 0 when this
                // screen has no playlist.
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, the previous and next requests go to the service.
            // Otherwise only the local index moves and the rows are redrawn.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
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
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Switch the repeat mode and show a message.
            Playlist.RepeatMode mode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new
            // mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that it sets
     * refreshPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Start the animation when refreshItem is found.
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to load the saved JSON list. maxAgeMillis limits how old a saved copy may
     * be, 0 on some paths and one day on others. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        /* Start loading the playlist. */
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.action.LOAD", null,
                this, Podcast39819_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39819_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        /* Start saving the playlist. */
        Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39819.PlaylistManager.action.SAVE", null,
                this, Podcast39819_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39819_playlist.json");
        // The manager saves its static current playlist, so this list is placed there before the
        // service starts.
        Podcast39819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SeekBar progressBar;
    private TextView timeCurrentView;

    /**
     * The view is looked up lazily and cached. onStop never clears it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private TextView trackTitleView;

    private void setStatusText(String text) {
        // The text is stored even when there is no view, so onSaveInstanceState still carries it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startCacheTask() {
        // Each call replaces cacheTask with a new task, and onStop cancels the one held at that
        // time.
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean isCachedFile(AudioCacheService cacheService, String filename) {
        // True only for a non-empty file name whose path from the cache service exists on disk.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Makes the service hold pm without losing its place. If the service's list does not match the
     * playlist field and has a different identity from pm, the service is left alone. Otherwise
     * its current track is found in pm, by item and then by URI, and becomes pm's index. Example:
     * a service on index 5 whose item sits at 2 in the reloaded list moves pm to index 2.
     */
    private void applyPlaylistToService(Playlist pm) {
        if (audioService != null && pm != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getEqualsPredicate();
                // Callers assign playlist = pm first, so this compares the service's list with the
                // new list.
                if (!serviceList.matches((Object) playlist)) {
                    // The service is playing a different playlist than this one.
                    if (!serviceList.isSamePlaylist(pm)) {
                        // Don't change the service.
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is searched in pm.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = pm.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = pm.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves pm's current index as
                    // it was.
                    if (pm.isValidIndex(trackIndex)) {
                        pm.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state, so menus built from playlist.playbackState reflect
                // what is actually playing.
                pm.playbackState = audioService.getPlaybackState();
            }
            // When the service has no list at all, pm is handed over directly without matching an
            // index.
            audioService.setPlaylist(pm);
            audioService.playerType = 2;
        }
    }

    private Playlist playlist;
    private CacheStore cacheSource;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * On connect, this screen adopts the service's copy of the same list, which carries the live
     * current item. If the service has no list or an empty one, it is given this screen's list.
     * Then the cache pass and any pending autoplay run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's reference, and the result is null-checked
            // below.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Showing the same playlist. Use the service version, which
                        // has the current item.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setControlsEnabled(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service's playlist was never set up, so do it now.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setControlsEnabled(true);
                }

                // With both playlist and service present, the cache and playback status can be
                // checked against the real current track.
                startCacheTask();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Runs on every connect, so the "go to current track" visibility reflects the service
            // even without a playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheStatusTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * On connect, selects and merges this screen's cache files, attaches the service to the
     * adapter and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39819_cache.dat");

            // If a track is currently playing, update the cache for that track.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setControlsEnabled(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is not nulled here. The adapter is detached so rows stop reading
            // from a lost service.
            cacheSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };
    /**
     * Each run flips the time text between visible and invisible. blinkOn decides which state
     * comes next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time text.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Shows the service's position and posts itself again every 1000 ms while the service is
     * playing. A position of -1 shows "0:00", and a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.formatDurationMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    private String statusText;

    private boolean playlistExpandable;
    private boolean startPlaybackPending;

    private boolean configRetained;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    final static int DIALOG_AUDIO_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    final static String KEY_LIST_INDEX = "listIndex";
    final static String KEY_PLAYER_STATE = "playerState";
    final static String KEY_CURRENT_TRACK = "currentTrack";

    int appLabelIndex = -1;

    /**
     * -1 marks no pending sound request. Every path that finishes or abandons a request puts both
     * fields back to -1.
     */
    private int pendingPermissionAction = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the WRITE_SETTINGS screen. It is kept apart from the group codes 1 to 3
     * that runtime permission requests use.
     */
    static final int PERMISSION_REQUEST_CODE = 50;

    private boolean audioBound = false;
    private boolean audioBindPending = false;

    final static int GRP_RINGTONE = 1;
    final static int GRP_NOTIFICATION = 2;
    final static int GRP_ALARM = 3;

    /**
     * The initial value is replaced in onStart by the preference from PodcastPreferences.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * These flags gate the ringtone, notification, alarm and share actions in both the menu
     * builder and the handler.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkOn = false;

    private int toolbarSwatch;

    private int displayRotation = -1;

    /**
     * A non-negative value is a track index waiting to play once the list and the service are both
     * ready.
     */
    private int autoPlayTrack = -1;

    private int unsetValueW = -536870913;
    private int unsetValueX = -536870913;

    /**
     * Static, so it is shared by all instances, and it gates the download entries in
     * onCreateItemMenu.
     */
    private static boolean downloadEnabled;

}
