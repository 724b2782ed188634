/*
 * Shows a podcast's playlist in a list and connects it to a playback service and a download cache
 * service. onCreate either builds the playlist from resource arrays or asks the playlist manager
 * service to load a saved JSON copy. onStart binds both services and registers local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. Each service connection
 * hands over the playlist or cache and starts a CacheSyncTask, which matches cache entries against
 * files on disk and the player's state. Row taps open an episode screen, and context menu groups
 * map to play, download, rewind, delete, share, ringtone and track-info actions, the last driving
 * a progress dialog and an asynchronous metadata fetch.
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
import android.graphics.Bitmap;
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

public class Podcast39814 extends MivorioActivity implements View.OnClickListener,
		PodcastListAdapter.ItemClickListener,
		PodcastListAdapter.ContextMenuListener {

// ------ DECLARATIONS ------

	private static boolean downloadMenuEnabled;

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	/**
	 * Index of this screen from ActivityLookup; -1 until onCreate resolves it. The share paths
	 * pass it to ActivityLookup.getActivityTitle for their fallback text.
	 */
	int appId = -1;
	/**
	 * Ringtone request in flight: the code (1, 2 or 3) and the row it targets. Both survive the
	 * write-settings screen and the permission dialogs, and -1 in either means nothing is pending;
	 * every outcome resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private int lastRotation = -1;

	/**
	 * The list's playlist. It may be swapped for the service's own instance when both describe the
	 * same playlist, or for the manager's copy after a load or expand broadcast.
	 */
	private Playlist playlist;

	private CacheStore cacheSource;

	/**
	 * Only the most recently started sync; onStop cancels this one.
	 */
	private Podcast39814.CacheSyncTask cacheSyncTask;

	/**
	 * Set by the connection callbacks; null until the bind completes and again after onStop or
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCache;
	private LocalBroadcastManager broadcastManager;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Last message put in the title view; saved with the instance state so onCreate can show it
	 * again after recreation.
	 */
	private String statusText;

	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the message
	 * instead of queueing new ones.
	 */
	private Toast toast = null;

	private int toolbarColor;
	private int unsetFlagsA2 = -536870913;
	private int unsetFlagsB2 = -536870913;

	/**
	 * Flipped by the blinker on each run; it decides whether the next run shows or hides the time
	 * view.
	 */
	private boolean blinkOn = false;

	/**
	 * serviceBound is true only once the player connection has arrived; serviceBinding marks a
	 * bind that is requested or live, and both are cleared together in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Same pairing for the cache service: audioCacheStarted is set when start and bind are
	 * requested, audioCacheBound once the connection arrives.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;

	/**
	 * Each gates one of the ringtone context groups 1, 2 and 3 in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Gates the per-row share entry (group 4), both when building the menu and when it is picked.
	 */
	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	private AudioServiceReceiver audioServiceReceiver;
	private Podcast39814.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast39814.SetRingtoneReceiver setRingtoneReceiver;
	private Podcast39814.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread; the
	 * metadata callbacks use it to close dialogs and to show results.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row index from the "AutoPlayTrack" extra, read on first launch only; -1 means none.
	 * Whichever of onServiceConnected or updateList first finds both the playlist and the service
	 * consumes it and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's once the player binds. An empty
	 * service gets ours; a service already on the same playlist keeps its instance, which the
	 * activity and adapter then adopt so the current index and state agree; a service busy with
	 * another playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through its reference field.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				// A null or empty service playlist counts as free, so this activity takes over the
				// player.
				if (playlist1 == null || playlist1.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(playlist1)) {
					// Use the service's instance, not the freshly built or loaded one, so the list
					// reflects the live current index and playback state.
					playlist = playlist1;

					audioService.playerType = 2;
					audioService.setActive(true);

					PodcastListAdapter adapter1 = (PodcastListAdapter) recyclerView.getAdapter();
					if (adapter1 != null) {
						adapter1.setPlaylist(playlist1);
					}
				}

				// Runs after the playlist is settled, so the sync compares cache rows with the
				// right current item.
				startCacheSync();

				// An explicit autoplay index takes precedence over a pending start from the first
				// track; either flag is consumed once here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The menu's go-to-current-track entry depends on the service, so the menu is rebuilt
			// now that it exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache binds, it loads its files, gives the adapter the store for row status, and
	 * starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).reference.get();
			audioCacheBound = true;

			// The shared file becomes the current one and this podcast's file is merged into it;
			// the LOADED branch of the cache receiver matches these same two names.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast39814_cache.dat");

			// Only marks the player active when it is already playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PodcastListAdapter adapter1 = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter1 != null) {
				adapter1.setCacheStore(audioCache);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Drops the adapter's store reference once the cache service has gone, so rows stop
			// reading from it.
			audioCacheBound = false;
			cacheSource = null;

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Each run toggles the elapsed-time view between visible and invisible; it does nothing until
	 * that view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, track 0 starts once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
	 * configuration change in progress.
	 */
	private boolean retainingConfig;
	/**
	 * The inflated info dialog layout and the dialog itself, kept so onSaveInstanceState can read
	 * its scroll position and refreshTrackInfoViews can refill it.
	 */
	private View trackInfoView;
	private Dialog trackInfoDialog;

	/**
	 * refreshMenuItem exists only when refreshNeeded put the refresh entry in the menu.
	 * refreshAnimating records an animation asked for before that item existed. playlistExpandable
	 * says the resource arrays need the manager to expand them.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Moves the seek bar and time text to the service's position, then re-posts itself every 1000
	 * ms while the service reports playing; the loop ends by itself once playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatDurationMillis(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Track-info dialog state, saved and restored with the instance state so a recreated activity
	 * reopens the dialog with the same text.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; the fetch callbacks compare its uri with theirs and drop
	 * results that no longer match.
	 */
	AudioItem pendingTrack;

	/**
	 * Last metadata html from a fetch, or null after a failure; isNewMetadata compares a uri
	 * against this string to choose between fetching and showing an empty result.
	 */
	volatile String lastMetadataHtml;
	/**
	 * Running info fetch; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	BackgroundTask metadataTask;

	/**
	 * Vertical scroll of the info dialog's scroll view, restored with a post after the description
	 * is set.
	 */
	int trackInfoScrollY;

// ------ METHODS ------

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast39814_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, and picks the playlist's source. When
	 * the manager is idle, expandable resources go through a load of the saved JSON, and the rest
	 * build a fixed playlist at once. While the manager is already busy, only the expandable and
	 * refresh flags are set and any expansion's animation restarted; the result arrives later by
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast39814_activity_title);

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);

		this.recyclerView.setLayoutManager(this.layoutManager);

		// Resolved once; a value already set is kept.
		if (this.appId == -1) {
			this.appId = ActivityLookup.findActivityIndex(this);
		}

		boolean gettingTrack = false;
		// Restores the dialog and refresh flags saved by onSaveInstanceState; an info request
		// still in flight is recovered from "GettingTrackInfo".
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrack = pendingTrack != null;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.showStatus(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Only a fresh launch reads autoplay, so a recreated activity does not restart the track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.startPlaybackPending = false;

		// Skipped while the manager is loading or expanding; its broadcast will deliver the
		// playlist instead.
		if (!Podcast39814_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast39814_track_types, R.array.Podcast39814_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Passes a maximum save age of 86400000 ms (24 hours) on a normal start, and 0
				// when the info dialog was open or its data was still being fetched.
				loadPlaylist(!this.showingTrackInfo && !gettingTrack ? 86400000L : 0L);
			} else {
				// Fixed playlist from the four resource arrays. During onCreate the playlist and
				// service are both null, so getShuffleMode yields SEQUENTIAL; repeat starts OFF
				// and the detail screen is Podcast39814_Episode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast39814/podcast_playlist_1";

				Playlist.PlaylistBuilder builder1 = builder.addTracks(this,
						R.array.Podcast39814_track_files,
						R.array.Podcast39814_track_titles,
						R.array.Podcast39814_track_descriptions,
						R.array.Podcast39814_track_types);

				builder1.trigger = Playlist.PlaylistTrigger.MANUAL;
				builder1.shuffleMode = getShuffleMode();
				builder1.repeatMode = Playlist.RepeatMode.OFF;
				builder1.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39814_Episode";

				this.playlist = builder1.build();
				// Creates the adapter now, as no manager broadcast will arrive for a fixed
				// playlist.
				updateList();
			}
		} else {

			// On a fresh launch while the manager is busy, the flags are still derived from the
			// resources; a restored state keeps the saved ones.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast39814_track_types, R.array.Podcast39814_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			// Shows the spinner for an expansion already running, or defers it until the menu
			// exists.
			if (Podcast39814_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(3);

		AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		if (mainColor != -1) {
			this.toolbarColor = mainColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Lowercases the prefix and appends "_event": "Podcast" becomes "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		String prefix = "Podcast";
		return prefix.toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the player and the cache and registers the four local receivers. The guards let a
	 * repeated onStart skip work that is still bound or registered from before.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding blocks a second bindService while the first connection is still pending.
		// It is cleared again only in onStop, when the connection is released.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			Intent svcIntent = new Intent(
					"com.mivorio.dev413647.app1067694.audio.action.START",
					null, this, AudioService.class);

			svcIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

			this.bindService(svcIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		// audioCacheStarted plays the same guard role for the cache as serviceBinding does for the
		// player.
		if (!this.audioCacheBound && !this.audioCacheStarted) {
			this.audioCacheStarted = true;

			// Built on the application context, so the started cache service is not tied to this
			// activity.
			Intent audioCacheIntent = new Intent(
					"com.mivorio.dev413647.app1067694.AudioCache.action.START",
					null,
					this.getApplicationContext(),
					AudioCacheService.class);

			// The cache service is started before binding so it keeps running after onStop
			// unbinds.
			this.startService(audioCacheIntent);
			this.bindService(audioCacheIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (this.audioCacheBound && this.audioCache != null) {
			this.audioCache.setCurrentFile("audio_cache.dat");
			this.audioCache.loadAndMerge("Podcast39814_cache.dat");
		}

		// Each receiver is created and registered with the local broadcast manager only while its
		// field is null; onStop unregisters it and clears the field, so the next onStart registers
		// a fresh one. Only broadcasts sent inside this app reach them.
		if (this.audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction(
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheReceiver = new Podcast39814.AudioCacheServiceReceiver();

			if (this.audioCacheReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioCacheReceiver, audioCacheFilter);
			}
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
					"com.mivorio.dev413647.app1067694.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new Podcast39814.AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new Podcast39814.SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new Podcast39814.PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	/**
	 * Runs only when returning from stopped. An expandable playlist re-checks the manager: after
	 * an expansion it expands again, and after a save it reloads with the 24-hour age limit; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refreshAds();

			PlaylistStatus playlistStatus = Podcast39814_PlaylistManager.getStatus(this);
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

	/**
	 * Stores the list position and playback state before the activity leaves the foreground; a
	 * configuration change is no longer pending after this.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Teardown in order: save the playlist, cancel the sync, unbind the player, detach the cache
	 * from the adapter, save and unbind the cache, unregister every receiver, then forget cached
	 * views and stop the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// A save is skipped while the manager is already saving or expanding.
			if (!Podcast39814_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Checks serviceBinding too, so a bind requested but not yet connected is released as
		// well.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}

		// Runs before audioCache is cleared below, so the save request gets the instance still
		// held.
		AudioCacheService.requestSaveCache(this, this.audioCache);
		if (this.audioCacheBound || this.audioCacheStarted) {
			this.unbindService(this.cacheConnection);
			this.audioCacheBound = false;
			audioCacheStarted = false;
			this.audioCache = null;
		}

		if (this.audioCacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Both views are looked up again when needed; showStatus and showCurrentTime find their
		// views lazily.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels an info fetch still running, so its callbacks do not act on this activity once it is
	 * gone.
	 */
	@Override
	public void onDestroy() {

		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks the recreation as a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the keys read in onCreate. The scroll position is written only while the info dialog
	 * shows, so otherwise a restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to expand the resource arrays into a full playlist, save it to the JSON
	 * file, and report back. The builder gives it an empty playlist with this screen's path,
	 * trigger, shuffle, repeat and detail screen through the manager's static slot. The
	 * PLAYLIST_EXPANDED or ERROR broadcast ends the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Podcast39814_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast39814/podcast_playlist_1";
		builder.trigger = Playlist.PlaylistTrigger.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39814_Episode";

		Podcast39814_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39814_track_files);
		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39814_track_titles);
		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39814_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39814_track_types);
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME",
				"Podcast39814_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list, restores the scroll position and starts any pending
	 * playback. The adapter is created on the first call and only refreshed on later ones.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PodcastListAdapter(this,
					this,
					this,
					playlist, audioCache, R.layout.podcast_list_row_podcast39814);

			recyclerView.setAdapter(adapter);
		} else {
			PodcastListAdapter listAdapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
				// A null cache leaves the adapter's current store in place.
				if (audioCache != null) {
					listAdapter.setCacheStore(audioCache);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the track only if the service is stopped, or is paused on a different
				// playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Autoplay is consumed even when the service was left alone, so a later call does
				// not start it.
				autoPlayTrack = -1;
			} else if (!startPlaybackPending) {
				// Nothing is pending, so the flag reset below is not needed.
				return;
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Runs off the UI thread and compares each playlist row's cache entry with what is on disk and
	 * with the player's state. doInBackground returns true when it changed any entry, and
	 * onPostExecute then redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onPostExecute(Object success) {
			// Nothing is redrawn after a cancel from onStop or when no entry changed.
			if (!this.isCancelled() && ((Boolean) success).booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the field once; onStop may clear it while this runs.
			final AudioCacheService audioCache = Podcast39814.this.audioCache;
			boolean success = false;

			if (playlist != null && audioCache != null) {
				// The first flag must hold for a cached file to count as present; the second
				// allows queued downloads to be requested again.
				boolean isCleanupEnabled = CachePrefs.isStorageReadable();
				boolean isQueueEnabled = CachePrefs.shouldResumeDownloads();

				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current,
					// so no row matches it.
					AudioItem curItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							boolean urisMatch = item.isSameAs(curItem);

							// A flagged entry whose file is missing, or whose check is disabled,
							// loses the flag. An unflagged DOWNLOADED entry gains it when its file
							// exists and otherwise drops to NONE. For example, a DOWNLOADED row
							// whose file was deleted becomes NONE, and the list is redrawn.
							if (audioCache.isCached(sourceUri)) {
								CacheItem cacheEntry = audioCache.getCacheItem(sourceUri);
								if (cacheEntry.entryFlag) {
									if (!(isCleanupEnabled && isCachedFilePresent(audioCache, cacheEntry.fileName))) {
										audioCache.setEntryFlag(sourceUri, false);
										success = true;
									}
								} else if (cacheEntry.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (isCleanupEnabled && isCachedFilePresent(audioCache, cacheEntry.fileName)) {
										audioCache.setEntryFlag(sourceUri, true);
									} else {
										audioCache.setStatus(sourceUri, CacheItem.CacheItemStatus.NONE);
									}
									success = true;
								}

								CacheItem.CacheItemStatus status = cacheEntry.status;

								// Queued items are requested again only when remote and not live;
								// rows marked PLAYING or STREAMING that are no longer the
								// service's current item become STOPPED.
								if (isQueueEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCache.requestDownload(item.uri, false);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING
										|| status == CacheItem.CacheItemStatus.STREAMING)
										&& (!isSamePlaylist || !urisMatch)) {
									// playing track no longer current
									audioCache.setStatus(sourceUri, CacheItem.CacheItemStatus.STOPPED);
									success = true;
								}
							}

							// The service's current row gets STREAMING, PLAYING or PAUSED to match
							// the player. A stopped player leaves the row's status as it was and
							// does not count as a change.
							if (isSamePlaylist && urisMatch) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCache.setStatus(sourceUri, CacheItem.CacheItemStatus.STREAMING);
									} else {
										audioCache.setStatus(sourceUri, CacheItem.CacheItemStatus.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									audioCache.setStatus(sourceUri, CacheItem.CacheItemStatus.PAUSED);
								}

								success = true;
							}
						}
					}

				} else {
					// Without a player only the file checks run; playback statuses are left
					// unchanged.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCache.isCached(uri)) {
								CacheItem cacheEntry = audioCache.getCacheItem(uri);
								if (cacheEntry.entryFlag) {
									if (isCleanupEnabled && isCachedFilePresent(audioCache, cacheEntry.fileName)) {
										continue;
									}
									audioCache.setEntryFlag(uri, false);
								} else {
									if (cacheEntry.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (isCleanupEnabled && isCachedFilePresent(audioCache, cacheEntry.fileName)) {
										audioCache.setEntryFlag(uri, true);
									} else {
										audioCache.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								success = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService audioCache1 = audioCache;
			}

			return success;
		}
	}

	/**
	 * A negative position is ignored. Otherwise the episode screen opens at that index; the
	 * playlist travels through the manager's static slot, and the launch goes through
	 * AdHelper.launchWithAd.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent trackIntent = new Intent(this, Podcast39814_Episode.class);
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", position);
		Podcast39814_PlaylistManager.setCurrentPlaylist(playlist);

		AdHelper.launchWithAd(this, new ActivityLauncher(this, trackIntent));
	}

	/**
	 * Sets the current index, then hands the playlist to the service and sends its play action
	 * with the index. The item comes from the adapter, so without an adapter, item or service
	 * nothing beyond the index changes.
	 */
	private void playTrack(int pos) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(pos);
		}

		AudioItem track = null;
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(pos);
		}

		if (track != null && this.audioService != null) {

			this.audioService.setPlaylist(playlist);

			audioService.playerType = 2;

			this.audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", pos);
			if (this.audioCache != null) {
				// A non-negative value from the cache's indexOf for the track's uri is sent as
				// SEEK_TO; a negative one sends no seek.
				int savedPosition = this.audioCache.indexOf(track.uri);
				if (savedPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", savedPosition);
				}
			}

			this.startService(playIntent);
			// Cleared so the next showStatus looks the title view up again.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceBinding = true;
				// Binding here covers a play request made before onStart's bind had connected.
				this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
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

	/**
	 * Acts only while the service plays this activity's playlist. State changes redraw the list,
	 * position changes move the seek bar and time text, and errors with a message go to the title
	 * area.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			boolean haveManagedPlaylist = Podcast39814.this.isManagedPlaylist();
			if (!haveManagedPlaylist) {
				return;
			}

			if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if (adapter1 != null) {
					adapter1.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatDurationMillis(position));
				}
			} else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatus(message);
				}
			}

		}
	}

	/**
	 * Reacts to cache service events. STATUS_CHANGE redraws the list. DELETED shows a toast only
	 * for a uri in this playlist. LOADED for either of this screen's cache files starts a sync and
	 * redraws. An ERROR with a non-empty message shows it as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if (adapter1 != null) {
					adapter1.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && Podcast39814.this.playlist != null) {
					Podcast39814.this.playlist.indexOf(fromUri);
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && Podcast39814.this.playlist != null
						&& Podcast39814.this.playlist.indexOf(fromUri) != -1) {
					Toast.makeText(
							Podcast39814.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {

				String fileName = intent.getStringExtra(
						"com.mivorio.dev413647.app1067694.extra.FILENAME");

				// The same two names that onStart and the cache connection load.
				if (fileName != null && (
						fileName.equals("audio_cache.dat")
								|| fileName.equals("Podcast39814_cache.dat"))) {

					startCacheSync();

					RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(
							Podcast39814.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Preferences file written by setRepeatMode; the repeat mode is stored under the REPEAT_MODE
	 * key as its enum name.
	 */
	private static final String playPrefsFileName = "com.mivorio.dev413647.app1067694.SoundBoardActivity";
	private static final String playPrefsRepeatMode = "REPEAT_MODE";

	/**
	 * Applies the mode to the service and the playlist, persists it, and shows the message when it
	 * is non-empty. The menu entries pass null and change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(playPrefsFileName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(playPrefsRepeatMode, repeatMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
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

	/**
	 * Takes the shuffle mode from the playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * Scrolls to the row saved under "listIndex", or to the top when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's playback state name and its current index.
	 * When no row is fully visible, findFirstCompletelyVisibleItemPosition gives -1, which is
	 * stored as 0.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int currentVisPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentVisPosition == -1) {
				currentVisPosition = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentVisPosition);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this activity.
	 */
	private boolean isManagedPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Forces the share entry into the bar with its icon, or removes it. The refresh entry stays
	 * only when refreshNeeded is set, and an animation requested earlier starts here now that the
	 * item exists. The base class then finishes the menu through its three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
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
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to-current-track entry shows only when the service plays this playlist and the
	 * playlist has a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;

			if (this.playlist != null && this.audioService != null) {
				Playlist playlist1 = this.audioService.getPlaylist();
				enabled = this.playlist.isSamePlaylist(playlist1);

				int current = this.playlist.getCurrentIndex();
				enabled = enabled && current != -1;
			}
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled marks the entries answered here; every other id goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				handled = true;
				Intent preferencesIntent = new Intent(
						this,
						PodcastPreferences.class);

				this.startActivity(preferencesIntent);
				break;

			case R.id.refresh:
				handled = true;

				// Stores the scroll position first, so the expanded list can return to it.
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;

			// Opens the episode screen at the current index when the service plays this playlist;
			// otherwise shows a toast saying there is no current track.
			case R.id.goto_current_track: {
				handled = true;
				boolean gotoFailed = true;

				if (this.playlist != null && this.audioService != null) {
					Playlist servicePlaylist = this.audioService.getPlaylist();
					boolean isManaged = this.playlist.isSamePlaylist(servicePlaylist);
					int current = this.playlist.getCurrentIndex();

					if (isManaged && current != -1) {
						gotoFailed = false;

						Intent trackIntent = new Intent(this, Podcast39814_Episode.class);
						trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						trackIntent.putExtra("TRACK_INDEX", current);
						Podcast39814_PlaylistManager.setCurrentPlaylist(this.playlist);

						startActivity(trackIntent);
					}
				}

				if (gotoFailed) {
					Toast.makeText(
							Podcast39814.this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.stop:
				handled = true;

				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
				}
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;

			// The repeat entries are handled only when a playlist exists; without one they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share text is "listening to" the service's title followed by the item's uri,
			// skipping the placeholder no_track title. Without a current service track it
			// describes the playlist's current item, and when the text is still empty it names
			// this screen's title.
			case R.id.share: {
				handled = true;

				String trackDescription = "";

				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingTitle();

					if (title != null && title.length() > 0) {
						if (!title.equals(this.getString(R.string.no_track))) {
							trackDescription = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					trackDescription = this.describeTrack(this.playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
							ActivityLookup.getActivityTitle(this, this.appId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

				startActivity(shareIntent);
			}
			break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The row index is used as the item id and the group id picks the action in
	 * onContextItemSelected. A remote, non-local track with no cache entry gets download, cancel,
	 * stream, pause, stop and rewind entries; any other track gets play, pause, stop, rewind and
	 * delete, based on the playlist's playback state. Except for share, entries are added only
	 * while the cache is bound.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu contextMenu, int viewId) {
		if (this.playlist != null && this.playlist.isValidIndex(viewId)) {
			AudioItem audioItem = this.playlist.getItem(viewId);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCache != null) {
				if (audioItem != null && audioItem.isNetworkTrack() && !audioItem.isLocalFile()
						&& !this.audioCache.hasEntry(audioItem.uri)) {

					if (downloadMenuEnabled) {
						boolean downloadable = false;
						if (this.audioCache != null) {
							CacheItem.CacheItemStatus cacheStatus = this.audioCache.getItem(audioItem.uri);
							// Downloading is offered only when the track is not queued,
							// downloading, downloaded or playing; download-and-play is also left
							// out while it is streaming.
							downloadable = cacheStatus != CacheItem.CacheItemStatus.QUEUED
									&& cacheStatus != CacheItem.CacheItemStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheItemStatus.DOWNLOADED
									&& cacheStatus != CacheItem.CacheItemStatus.PLAYING;
						}
						if (downloadable) {
							if (this.audioCache.getItem(audioItem.uri) != CacheItem.CacheItemStatus.STREAMING) {
								contextMenu.add(11, viewId, 0,
										R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, viewId, 0,
									R.string.audio_context_menu_download);
						}
					}

					if (this.audioCache != null
							&& this.audioCache.getItem(audioItem.uri) == CacheItem.CacheItemStatus.DOWNLOADING) {
						contextMenu.add(13, viewId, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean streamable = false;
					if (this.audioCache != null) {
						CacheItem.CacheItemStatus cacheStatus = this.audioCache.getItem(audioItem.uri);
						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded or playing.
						streamable = cacheStatus != CacheItem.CacheItemStatus.STREAMING
								&& cacheStatus != CacheItem.CacheItemStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheItemStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheItemStatus.PLAYING;
					}
					if (streamable) {
						contextMenu.add(14, viewId, 0,
								R.string.audio_context_menu_stream);
					}

					// managed playlist and current track
					boolean currentTrack1 = this.audioService != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(viewId);

					// Pause is offered only while the service is playing this row.
					if (currentTrack1 && this.audioService.isPlaying()) {
						contextMenu.add(16, viewId, 0,
								R.string.audio_context_menu_pause);
					}

					// For the current row, stop appears while playing or paused, and rewind only
					// when the position is past 0. For any other row, rewind appears when the
					// cache's indexOf for its uri is above 0.
					if (currentTrack1
							&& (this.audioService.isPlaying() || this.audioService.isPaused())) {
						contextMenu.add(17, viewId, 0,
								R.string.audio_context_menu_stop);

						if (this.audioService != null) {
							if (this.audioService.getCurrentPosition() > 0) {
								contextMenu.add(18, viewId, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (this.audioCache.indexOf(audioItem.uri) > 0) {
							contextMenu.add(18, viewId, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// managed playlist and current track
					boolean currentTrack1 = this.audioService != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(viewId);

					// This branch reads the playlist's stored playback state rather than asking
					// the service.
					AudioService.PlaybackState playerState1 = this.playlist.playbackState;

					// Play is hidden only when this row is current and already playing.
					if (!currentTrack1 || playerState1 != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, viewId, 0,
								R.string.audio_context_menu_play);
					}

					if (currentTrack1) {
						if (playerState1 == AudioService.PlaybackState.Playing
								|| playerState1 == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, viewId, 0,
									R.string.audio_context_menu_pause);
						}

						if (playerState1 != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, viewId, 0,
									R.string.audio_context_menu_stop);
						}

						if (this.audioService != null) {
							if (this.audioService.getCurrentPosition() > 0) {
								contextMenu.add(18, viewId, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (this.audioCache.indexOf(audioItem.uri) > 0) {
							contextMenu.add(18, viewId, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					if (audioItem != null) {
						// Delete appears only when the cache has an entry for the uri.
						if (this.audioCache.hasEntry(audioItem.uri)) {
							contextMenu.add(19, viewId, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
			}

			if (this.shareAllowed) {
				contextMenu.add(4, viewId, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id is the row index. Group 6 stores the row in pendingTrack and shows the progress
	 * dialog, whose onPrepareDialog starts the info fetch. Groups 1 to 4 and 11 to 19 are handled
	 * in the switch and return true even when their checks do nothing; other groups and an id of
	 * -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		int pos = menuItem.getItemId();
		if (pos != -1) {

			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				AudioItem audioItem;
				boolean singlePlaylist;

				switch (groupId) {
					case 1:
						// With system settings already writable it goes straight to the storage
						// permission; otherwise it first asks for write-settings access and
						// continues from onActivityResult. The same code (1, 2 or 3) is carried
						// through both steps.
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								requestStoragePermission(1, pos);
							} else {
								requestSettingsPermission(1, pos);
							}
						}
						break;

					case 2:
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								requestStoragePermission(2, pos);
							} else {
								requestSettingsPermission(2, pos);
							}
						}
						break;

					case 3:
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								requestStoragePermission(3, pos);
							} else {
								requestSettingsPermission(3, pos);
							}
						}
						break;

					case 4:
						if (this.shareAllowed) {
							Intent shareIntent = null;

							if (this.playlist != null) {
								AudioItem audioItem1 = this.playlist.getItem(pos);

								if (audioItem1 != null) {

									String description = this.describeTrack(audioItem1);
									if (description.length() == 0) {
										description = getString(R.string.listening_to,
												ActivityLookup.getActivityTitle(this, this.appId));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

					case 11:
						if (this.playlist != null) {

							AudioItem audioItem1 = this.playlist.getItem(pos);
							// Download-and-play only applies to remote, non-live items. A fresh
							// request code from RequestCodes.next keeps this PendingIntent
							// distinct from others built for different tracks, since
							// PendingIntents differing only in extras would be treated as the same
							// one.
							if (audioItem1 != null && audioItem1.isRemote() && !audioItem1.trackType.isLiveStream()) {
								int notificationId = RequestCodes.next();

								PendingIntent autoPlayPending = buildPlayPendingIntent(
										this,
										this.playlist,
										pos,
										audioItem1.title,
										notificationId);

								if (autoPlayPending != null) {

									// Download and autoplay this track.

									if (this.audioCache != null) {
										// A bound cache takes the request directly; otherwise the
										// same request is sent to the cache service as a DOWNLOAD
										// intent carrying the autoplay PendingIntent.
										this.audioCache.startDownload(
												audioItem1.uri, false, true, autoPlayPending);
									} else {
										Intent audioCacheIntent = new Intent(
												"com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);

										audioCacheIntent.putExtra(
												"com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem1.uri);
										audioCacheIntent.putExtra(
												"com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
										audioCacheIntent.putExtra(
												"com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", autoPlayPending);

										this.startService(audioCacheIntent);
									}

									getAnalyticsEventName();
									this.getActivityTitleForAnalytics();
								} else {
									// No PendingIntent means the play request could not be built,
									// so no download starts and a toast reports it.
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}

							}
						}
						break;

					case 12:
						if (this.playlist != null) {

							AudioItem audioItem1 = this.playlist.getItem(pos);
							// Plain download: the same remote, non-live check, with autoplay off.
							if (audioItem1 != null && audioItem1.isRemote() && !audioItem1.trackType.isLiveStream()) {
								if (this.audioCache != null) {
									this.audioCache.requestDownload(audioItem1.uri, false);
								} else {
									Intent audioCacheIntent = new Intent(
											"com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);

									audioCacheIntent.putExtra(
											"com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem1.uri);
									audioCacheIntent.putExtra(
											"com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);

									this.startService(audioCacheIntent);
								}
							}
						}

						break;

					case 13:
						if (this.playlist != null && this.audioCache != null) {
							audioItem = this.playlist.getItem(pos);
							if (audioItem != null) {
								this.audioCache.cancelDownload(audioItem.uri);
							}
						}
						break;

					case 14:
						this.playTrack(pos);

						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						break;

					case 15: {
						this.playTrack(pos);

						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
					break;

					// Pause and stop act only on the service's current row of this playlist; the
					// player is marked active first.
					case 16:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(pos)) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							this.startService(new Intent(this.audioService.getPauseAction(),
									null, this, this.audioService.getClass()));
						}
						break;

					case 17:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(pos)) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							this.startService(new Intent(this.audioService.getStopAction(),
									null, this, this.audioService.getClass()));
						}
						break;

					// For the current row the player seeks to 0 and the saved progress is zeroed.
					// For another row only the saved progress is zeroed, which needs the cache
					// bound. The list is redrawn only when one of these ran.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean didRewind = false;

							singlePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
							if (singlePlaylist && this.playlist.isCurrentIndex(pos)) {

								this.audioService.playerType = 2;

								this.audioService.setActive(true);
								this.audioService.seekTo(0);

								if (this.audioCache != null) {
									this.audioCache.setProgress(this.playlist.getUri(pos), 0);
								}

								didRewind = true;
							} else if (this.audioCache != null) {
								// set cached progress for track
								this.audioCache.setProgress(this.playlist.getUri(pos), 0);
								didRewind = true;
							}

							if (didRewind) {
								RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
								if (adapter1 != null) {
									adapter1.notifyDataSetChanged();
								}
							}
						}
						break;

					// Deletes the cached file directly when the cache is bound, or through a
					// DELETE intent to the cache service otherwise.
					case 19:
						if (this.playlist != null) {

							audioItem = this.playlist.getItem(pos);
							if (audioItem != null) {
								if (this.audioCache != null) {
									this.audioCache.deleteCachedFile(audioItem.uri);
								} else {
									Intent audioCacheIntent = new Intent(
											"com.mivorio.dev413647.app1067694.AudioCache.action.DELETE",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);

									audioCacheIntent.putExtra(
											"com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);

									this.startService(audioCacheIntent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				// show track info
				AudioItem audioItem1 = this.playlist.getItem(pos);
				if (audioItem1 != null) {
					this.pendingTrack = audioItem1;
					showDialog(ProgressDialogID);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Wraps the play intent in a service PendingIntent; the caller's request code keeps it apart
	 * from other tracks' intents.
	 */
	static PendingIntent buildPlayPendingIntent(
			Context context, Playlist playlist, int trackIndex, String itemTitle, int notificationId) {

		PendingIntent autoPlayPending = PendingIntent.getService(
				context, notificationId,
				buildPlayIntent(context, playlist, trackIndex, itemTitle),
				0);

		return autoPlayPending;
	}

	/**
	 * Builds the player's PLAY intent for one track: index, player type, the playlist's id when
	 * there is a playlist, the manager's action prefix and a non-empty title. A second
	 * PendingIntent for the manager's load of the saved JSON file is embedded under
	 * PLAYLIST_LOAD_INTENT, with a request code of its own.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String itemTitle) {

		Intent playIntent = new Intent(
				"com.mivorio.dev413647.app1067694.audio.action.PLAY",
				null,
				context,
				AudioService.class);

		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39814_PlaylistManager.getActionPrefix());
		if (itemTitle != null && !itemTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", itemTitle);
		}

		Intent loadIntent = Podcast39814_PlaylistManager.createLoadIntent(
				context,
				"Podcast39814_playlist.json");

		PendingIntent loadPending = PendingIntent.getService(
				context,
				RequestCodes.next(),
				loadIntent,
				0);

		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT", loadPending);

		return playIntent;
	}

	/**
	 * Second step of the ringtone flow. It records the request and asks for WRITE_EXTERNAL_STORAGE
	 * when missing, with an explanation first when the system asks for one; the answer arrives in
	 * onRequestPermissionsResult under the same code. With the permission held it sets the sound
	 * now: code 1 uses type 1, code 2 type 2 and code 3 type 4.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {

		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// permission is not granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain first, then request the permission

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK requests the permission and keeps the pending request for the
								// result; cancel or any other button drops it.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast39814.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, 1);
					break;

				case 2:
					setRingtone(trackIndex, 2);
					break;

				case 3:
					setRingtone(trackIndex, 4);
					break;

				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}

	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission; a grant sets the sound for the stored row,
	 * mapping code 3 to type 4. Each call clears the pending request afterwards, whether the
	 * permission was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionTrackIndex, 1);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionTrackIndex, 2);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionTrackIndex, 4);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * First step of the ringtone flow when settings are not writable. OK opens the system's
	 * write-settings screen for this package with request code 50, and the pending request stays
	 * stored until onActivityResult.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {

		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
								startActivityForResult(intent, 50);
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API level 23 (M) there is no runtime write-settings check, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		} else {
			return true;
		}
	}

	/**
	 * Called when a fetch finishes, and directly for a live stream whose metadata is not new. It
	 * clears the fetch state and posts the rest to the UI thread, where it closes the progress
	 * dialog, fills the info fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem requestedItem, final DownloadResult metadata) {
		this.metadataTask = null;
		this.pendingTrack = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(ProgressDialogID);

					if (metadata == null || metadata == DownloadResult.empty()) {
						trackInfoTitle = requestedItem.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");

						// A non-empty song title is appended after two line breaks: title "Show"
						// and song "Tune" give "Show", a blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = requestedItem.title
									+ separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = requestedItem.title;
						}

						// Only live streams get the status block: online or offline, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = !requestedItem.trackType.isLiveStream() ? "" : getString(
								metadata.streamStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator

								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners)
								+ separator

								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ separator

								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ separator

								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = requestedItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Podcast39814.this.showDialog(TrackInfoID);

					isNewMetadata(requestedItem.uri);
				}
			});
		}
	}

	private boolean isNewMetadata(String sourceUri) {
		return sourceUri != null && !sourceUri.equals(this.lastMetadataHtml);
	}

	/**
	 * The fetch has ended, so no request is pending any more.
	 */
	void clearTrackInfo() {
		this.metadataTask = null;
		this.pendingTrack = null;
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields while it is showing, as
	 * onPrepareDialog does before it opens.
	 */
	void refreshTrackInfoViews() {
		if (this.trackInfoDialog != null) {
			onPrepareDialog(TrackInfoID, this.trackInfoDialog);
		}
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TrackInfoID = 2;
	private static final int ProgressDialogID = 3;

	/**
	 * The info dialog is inflated once and its views kept in fields; showDialog reuses it until
	 * removeDialog, and onPrepareDialog refills it on every show. Its OK button and cancel both
	 * clear showingTrackInfo, so a recreated activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TrackInfoID:
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = this.trackInfoDialog = new AlertDialog.Builder(this)
						.setView(this.trackInfoView)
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

			case ProgressDialogID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingTrack = null;
							removeDialog(ProgressDialogID);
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

	/**
	 * Runs before each show. For the info dialog it fills every section from the trackInfo fields.
	 * For the progress dialog it starts the fetch that will later call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TrackInfoID) {
			// Left untouched once the user has dismissed it.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// artist

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				// Each section's heading, divider line and text show together only when its text
				// is non-empty, and all three hide otherwise.
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				// album

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				// year

				View dateHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View dateLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView dateText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (dateHeading != null) {
						dateHeading.setVisibility(View.VISIBLE);
					}
					if (dateLine != null) {
						dateLine.setVisibility(View.VISIBLE);
					}
					if (dateText != null) {
						dateText.setText(this.trackInfoYear);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateHeading != null) {
						dateHeading.setVisibility(View.GONE);
					}
					if (dateLine != null) {
						dateLine.setVisibility(View.GONE);
					}
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// ShoutCast

				View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scText != null) {
						scText.setText(this.trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				// description

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier could be cut short by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == ProgressDialogID) {
			final AudioItem requestedItem = this.pendingTrack;
			if (requestedItem != null) {
				// Live streams fetch only when isNewMetadata says so and otherwise show an empty
				// result at once. Other items load from assets or from their remote uri.
				if (requestedItem.trackType.isLiveStream()) {
					if (isNewMetadata(requestedItem.uri)) {
						this.pendingTrack = requestedItem;

						MetadataFetchCallback callback = new MetadataFetchCallback(requestedItem.uri) {
							@Override
							public final void onArtworkLoaded(Uri resultUri, Bitmap bitmap) {

							}

							@Override
							public final void onMetadataLoaded(String sourceUri, DownloadResult metadata) {
								// A live fetch stores the new html, or null for an empty or failed
								// result, before the staleness check, so even an ignored result
								// updates it.
								if (metadata == null || metadata == DownloadResult.empty()) {
									lastMetadataHtml = null;
								} else {
									lastMetadataHtml = metadata.html;
								}

								// The fetch is ignored when pendingTrack was cleared by a cancel
								// or now holds another track.
								if (pendingTrack == null
										|| !pendingTrack.uri.equals(sourceUri)) {
									// if this metadata is out of sync, ignore it
									return;
								}

								showTrackInfo(requestedItem, metadata);
							}

							@Override
							public final void onMetadataFailed(String sourceUri) {
								lastMetadataHtml = null;

								if (pendingTrack == null
										|| !pendingTrack.uri.equals(sourceUri)) {
									// if this metadata is out of sync, ignore it
									return;
								}

								metadataTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(ProgressDialogID);
										}
									});
								}
							}
						};

						// fetch metadata asynchronously
						MetadataFetchTask mmdTask = new MetadataFetchTask(callback);
						this.metadataTask = mmdTask;
						mmdTask.execute(new String[]{requestedItem.uri});
					} else {
						this.showTrackInfo(requestedItem, DownloadResult.empty());
					}
				} else {
					this.pendingTrack = requestedItem;

					MetadataFetchCallback callback = new MetadataFetchCallback(requestedItem.uri) {
						@Override
						public final void onArtworkLoaded(Uri resultUri, Bitmap bitmap) {

						}

						@Override
						public final void onMetadataLoaded(String sourceUri, DownloadResult metadata) {
							// Unlike the live callback, an empty result here keeps the previous
							// html.
							if (metadata != null && metadata != DownloadResult.empty()) {
								lastMetadataHtml = metadata.html;
							}

							if (pendingTrack == null
									|| !pendingTrack.uri.equals(sourceUri)) {
								// if this metadata is out of sync, ignore it
								return;
							}
							showTrackInfo(requestedItem, metadata);
						}

						@Override
						public final void onMetadataFailed(String sourceUri) {

							if (pendingTrack == null
									|| !pendingTrack.uri.equals(sourceUri)) {
								// if this metadata is out of sync, ignore it
								return;
							}

							metadataTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(ProgressDialogID);
									}
								});
							}
						}
					};
					if (requestedItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						this.metadataTask = assetTask;

						try {
							String assetName = requestedItem.uri;
							// A non-empty folder is prefixed to the uri: folder "f" and uri
							// "a.mp3" open asset "f/a.mp3".
							String assetFolder = this.playlist != null ? this.playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();

							this.metadataTask = null;
							this.pendingTrack = null;

							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(ProgressDialogID);
									}
								});
							}
						}
					} else {
						// found remote URI
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						this.metadataTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{requestedItem.uri});
					}
				}

			} else {
				// With no pending track there is nothing to fetch, so the progress dialog is
				// closed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(ProgressDialogID);
						}
					});
				}
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If
	 * settings are now writable and a request is still stored, the flow continues to the storage
	 * permission; otherwise the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50:
				boolean allowed = canWriteSettings();
				if (allowed) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		boolean hasCellular = telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasCellular;
	}

	/**
	 * Checks mounted storage, a playlist, a valid row and a track that is not live, then starts
	 * SetRingtoneService with the item, the playlist's folder and the type. Type 1 also needs
	 * telephony. Each failed check shows a toast, some naming the sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean available = isExternalStorageMounted();
		if (available) {
			if (this.playlist != null) {
				AudioItem audioItem = null;

				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}

				if (audioItem != null) {

					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										this.ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {

						boolean canSetRingtone = this.hasTelephony() || ringtoneType != 1;
						if (canSetRingtone) {

							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							setIntent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							this.startService(setIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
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
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							this.ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the types used by setRingtone (1, 2, 4) to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case 1:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return ringtoneTypeName;
	}

	private static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Formats "title (artist, album, date) uri", leaving out the parts that are empty and the
	 * brackets when all three are; the date is parsed by DateParser and shown with an abbreviated
	 * month. Title "T" with only artist "A" gives "T (A) " followed by the uri. An item without a
	 * title gives just its uri, and the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {

		String trackDescription = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackDate = audioItem.date;

				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveDate = trackDate != null && trackDate.length() > 0;

				if (haveArtist || haveAlbum || haveDate) {
					trackTitle += " (";

					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveDate) {
							String dateText2 = DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

							trackTitle += ", " + dateText2;
						}
					} else if (haveAlbum) {
						trackTitle += trackAlbum;

						if (haveDate) {
							String dateText2 = DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

							trackTitle += ", " + dateText2;
						}
					} else if (haveDate) {
						String dateText2 = DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

						trackTitle += dateText2;
					}

					trackTitle += ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}

				trackTitle += audioItem.uri;

				trackDescription = trackTitle;
			} else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					trackDescription = audioItem.uri;
				}
			}
		}

		trackDescription = getString(R.string.listening_to, trackDescription);

		return trackDescription;
	}

	/**
	 * Handles the player buttons. Play sends the service the playlist's current index, or 0
	 * without a playlist. Previous and next go through the service when it plays this playlist and
	 * otherwise move only the local index and redraw. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, with a toast each step.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewID = view.getId();
			if (viewID == R.id.play) {

				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);

					audioService.playerType = 2;
					Intent playIntent = new Intent(
							this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());

					playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX",
							(this.playlist != null ? this.playlist.getCurrentIndex() : 0));

					playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
					this.startService(playIntent);

					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewID == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
				}
			} else if (viewID == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
				}
			} else if (viewID == R.id.prev) {
				if (this.isManagedPlaylist()) {

					this.startService(new Intent(
							this.audioService.getPrevAction(),
							null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Podcast39814.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.next) {
				if (this.isManagedPlaylist()) {

					this.startService(new Intent(
							this.audioService.getNextAction(),
							null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceTrigger.MANUAL);

					RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Podcast39814.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.indicator_shuffle) {
				boolean shuffleOn = false;

				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				shuffleOn = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;

				if (shuffleOn) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewID == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.playlist != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}

		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			// start once the refresh menu item exists
			this.refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears the pending request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than the given age. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxSaveAgeInMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.action.LOAD",
				null, this, Podcast39814_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME",
				"Podcast39814_playlist.json");
		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxSaveAgeInMillis);

		this.startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
	 * manager has it when it handles the request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.action.SAVE",
				null, this, Podcast39814_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME",
				"Podcast39814_playlist.json");

		Podcast39814_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}

	/**
	 * Starts a new task on every call without cancelling the previous one; the field keeps only
	 * the latest, and that is the one onStop cancels.
	 */
	private void startCacheSync() {
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * True only for a non-empty file name whose path, as resolved by the cache, exists on disk.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCache, String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the time view up on first use, since onCreate does not keep it.
	 */
	private void showCurrentTime(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	// Hands the new playlist to the service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist matches the activity's exactly, only the playback state is
		// copied. When it is a different playlist, nothing is handed over. Otherwise the service's
		// current item is looked up in the new playlist, first as an item and then by uri, and
		// that index is set if valid. A service with no playlist just receives the new one.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getEqualsPredicate();

				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist becomes the activity's, with
	 * repeat forced to OFF and shuffle kept, goes to the service and refills the list. A load also
	 * saves it back, and an expand stops the spinner. PLAYLIST_NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist also counts.
				final boolean haveManagedPlaylist = Podcast39814.this.audioService != null
						&& (Podcast39814.this.audioService.getPlaylist() == null
						|| Podcast39814.this.audioService.getPlaylist().isSamePlaylist(Podcast39814.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the old playlist's shuffle mode carries
				// over to the new one.
				Playlist.ShuffleMode shuffleMode = Podcast39814.this.getShuffleMode();

				Playlist playlist1 = Podcast39814_PlaylistManager.getCurrentPlaylist();

				if (playlist1 != null) {
					Podcast39814.this.playlist = playlist1;
					Podcast39814.this.playlist.repeatMode = repeatMode;
					Podcast39814.this.playlist.shuffleMode = shuffleMode;

					Podcast39814.this.syncServicePlaylist(Podcast39814.this.playlist);
					Podcast39814.this.updateList();
					Podcast39814.this.savePlaylist();

					if (haveManagedPlaylist) {
						Podcast39814.this.audioService.setPlaylist(Podcast39814.this.playlist);
						Podcast39814.this.audioService.playerType = 2;
					}

					Podcast39814.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Podcast39814.this.expandPlaylist();
			} else if ("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				final boolean haveManagedPlaylist = Podcast39814.this.audioService != null
						&& (Podcast39814.this.audioService.getPlaylist() == null
						|| Podcast39814.this.audioService.getPlaylist().isSamePlaylist(Podcast39814.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast39814.this.getShuffleMode();

				Playlist playlist1 = Podcast39814_PlaylistManager.getCurrentPlaylist();

				if (playlist1 != null) {
					Podcast39814.this.playlist = playlist1;
					Podcast39814.this.playlist.repeatMode = repeatMode;
					Podcast39814.this.playlist.shuffleMode = shuffleMode;

					Podcast39814.this.syncServicePlaylist(Podcast39814.this.playlist);
					Podcast39814.this.updateList();

					if (haveManagedPlaylist) {
						Podcast39814.this.audioService.setPlaylist(Podcast39814.this.playlist);
						Podcast39814.this.audioService.playerType = 2;
					}

					Podcast39814.this.supportInvalidateOptionsMenu();
				}

				Podcast39814.this.stopRefreshAnimation();
			} else if ("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
				if (statusName != null) {

					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only an expansion error stops the spinner; save and
					// load errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING: {
							// ignored
						}
						break;

						case ERROR_LOADING: {
							// ignored
						}
						break;

						case ERROR_EXPANDING: {
							Podcast39814.this.stopRefreshAnimation();
						}
						break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Stores the message so onSaveInstanceState keeps it, and looks the title view up again
	 * whenever its field has been cleared.
	 */
	private void showStatus(String message) {
		this.statusText = message;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(message);
		}
	}

}
