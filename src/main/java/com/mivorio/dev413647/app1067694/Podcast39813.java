/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. In onCreate the playlist is either built
 * straight from resource arrays or, when it is expandable, requested from
 * Podcast39813_PlaylistManager, whose reply arrives as a local broadcast; PlaylistManagerReceiver
 * then swaps the playlist in, syncs it into the player and rebinds the adapter. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters them again. Each service connection starts a CacheRefreshTask that reconciles cache
 * entries with files on disk and with the player state. Row context menus dispatch through
 * onContextItemSelected to play, download, rewind, delete, share or ringtone actions; the ringtone
 * actions pass through a permission chain that keeps its state in pendingRequestCode and
 * pendingRingtoneType.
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
 * Acts as its own click listener for the transport buttons, as the adapter's row-click listener,
 * which opens the episode detail screen, and as the adapter's context-menu builder for each row.
 */
public class Podcast39813 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39813_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Static and false, so while it stays so onCreateItemMenu adds neither the download nor the
	 * download-and-play entries; streaming, cancel and the other entries do not depend on it.
	 */
	private static boolean downloadEnabled = false;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * audioService is set only by audioConnection and cleared in onDestroy. audioBinding marks a
	 * bindService call in flight and audioBound a live connection; onStart binds only when both
	 * are false, and onStop unbinds when either is true.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * cacheStarted is set once the cache service has been started and bound, cacheBound once it is
	 * connected. Together they keep onStart from binding twice, and onStop unbinds when either is
	 * set.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheStore cacheStatus;
	private CacheRefreshTask cacheTask;
	/**
	 * URI of a live stream whose metadata fetch produced no usable result. isNewHtml compares
	 * against it so that the same stream is not fetched again. It survives recreation under the
	 * bundle key "LastBad7Html".
	 */
	private volatile String lastBadHtml;
	/**
	 * Cleared in onCreate; when true, playback starts at track 0 once both the service and the
	 * playlist are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, where -1 means none.
	 * onServiceConnected and bindAdapter each consume it once and then reset it to -1.
	 */
	private int autoPlayTrack = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private Toast toast = null;
	/**
	 * Carry a ringtone request across the dialogs, the system settings screen and the permission
	 * callback. The first holds one of the PERMISSION_REQUEST_* codes and the second holds the
	 * playlist index of the chosen track. A value of -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playbackSource = PlaybackMode.STREAM;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; task callbacks use
	 * it to run their dialog work there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * True when the track arrays need expanding by the playlist manager. It decides between the
	 * load/expand path and the direct build, and it is saved in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean titleVisible = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	private int displayRotation = -1;

	private int windowColor = -536870913;
	private int accentColor = -536870913;

	private MenuItem refreshMenuItem;

	/**
	 * Records a startRefresh call made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the animation once the item is created, and the flag survives recreation in the
	 * bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean refreshNeeded;

	/**
	 * The playlist the list shows. It is replaced wholesale by the service's instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code should not
	 * cache the reference.
	 */
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;

	int colorIndex = -1;

	/*
	 * Track info dialog
	 */
	boolean showingTrackInfo;
	/**
	 * Created when dialog 2 is built. onPrepareDialog fills its sections, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched while dialog 3 is up. It is saved as a Parcelable under
	 * "GettingTrackInfo" so that a recreated activity can tell that a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * Info task started from onPrepareDialog(3). It is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and it is cleared when showTrackInfo runs.
	 */
	BackgroundTask runningTask;

	private TextView trackTitleView;
	private TextView timeView;
	private SeekBar seekBar;

	/*
	 * Current playback state
	 */
	private String statusText;

	private int toolbarColor;

	/*
	 * RecycleView etc
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Receives the AudioService instance through the binder's reference and merges the two
	 * playlists. When the service already holds the same playlist, the service's instance wins, so
	 * its current index and state carry over.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			Podcast39813.this.audioService = (AudioService)binder.reference.get();
			Podcast39813.this.audioBound = true;

			/*
			 * Set player up with updated playlist
			 */
			if (Podcast39813.this.playlist != null && Podcast39813.this.audioService != null)
			{
				// An empty service playlist is treated like having none, so the activity's
				// playlist is handed over.
				Playlist newPlaylist = Podcast39813.this.audioService.getPlaylist();

				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					/*
					 * Service already has a playlist
					 */
					if (Podcast39813.this.playlist.isSamePlaylist(newPlaylist))
					{
						// Same playlist; use the service's instance
						Podcast39813.this.playlist = newPlaylist;

						// Only in the same-playlist case is the player claimed; a different
						// playlist held by the service is left playing untouched.
						audioService.playerType = 2;
						audioService.setControlsEnabled(true);

						PodcastListAdapter adapter = (PodcastListAdapter)Podcast39813.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					/*
					 * Service has no playlist
					 */
					audioService.setPlaylist(Podcast39813.this.playlist);

					// Player type 2 is the same value that every play path in this class writes.
					audioService.playerType = 2;
					audioService.setControlsEnabled(true);
				}

				// Runs after the player is known, so the cache rows can be marked as playing,
				// streaming or paused.
				startCacheRefresh();

				// An explicit track index takes priority over the generic request, which starts
				// track 0.
				if (Podcast39813.this.autoPlayTrack >= 0)
				{
					playTrack(Podcast39813.this.autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Forces onPrepareOptionsMenu to run again, which shows goto_current_track now that
			// the player can be queried.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. The audioService reference stays until onDestroy, so null
			// checks on it do not prove that a connection is live.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Same binder pattern as audioConnection; the service instance comes from
			// binder.reference.
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheBound = true;

			// Load cache
			audioCacheService.setCurrentFile("audio_cache.dat");
			// setCurrentFile comes first, and the per-screen cache file is then merged into it.
			// onStart repeats the same pair when it is already bound.
			audioCacheService.loadAndMerge("Podcast39813_cache.dat");

			// Player controls are enabled only when the player is on this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setControlsEnabled(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				// Gives the adapter the store it reads each row's download and progress state
				// from; onStop and a disconnect set it back to null.
				adapter.setCacheStore(audioCacheService);
			}

			// Check cache status and service/player status
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Also detaches the adapter from the lost cache store, so rows stop reading a dead
			// service.
			cacheBound = false;
			cacheStatus = null;

			// Clear cache
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Each tick applies the current flag and then flips it. Starting from false, the first tick
	 * hides timeView, the second shows it, and so on, which makes the elapsed time blink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				// Does nothing until timeView has been looked up by positionUpdater or by the
				// position broadcast.
				if (titleVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and the time label. It posts itself again every
	 * 1000 ms while the player is playing, and it stops once playback ends or onStop sets seekBar
	 * to null.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 means the player has no position. The bar still receives -1 and the label
					// shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);

						if (timeView == null)
						{
							timeView = (TextView)findViewById(R.id.time_current);
						}

						if (timeView != null)
						{
							timeView.setText(TimeFormatter.formatDurationMillis(position));
						}
					}
					else
					{
						seekBar.setProgress(position);

						if (timeView == null)
						{
							timeView = (TextView)findViewById(R.id.time_current);
						}

						if (timeView != null)
						{
							timeView.setText("0:00");
						}
					}

					// The chain continues only while playing, so a paused or stopped player ends
					// the updates until something posts the runnable again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets up the list, restores the track-info and refresh state from the bundle, reads the
	 * auto-play extra, and then either builds the playlist or asks the manager for it. It finishes
	 * with the volume stream, the banner ad and the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39813_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an index not yet looked up.
		if (colorIndex == -1)
		{
			colorIndex = ActivityLookup.findActivityIndex(this);
		}

		// Restore state
		boolean gettingTrackInfo = false;

		// Every key is read with its default, so a missing key gives null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was running when the activity went away; that
			// forces a fresh playlist load further down.
			if (pendingItem != null)
			{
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

			// Re-applies the restored status to the title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The default of -1 means no auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		/*
		 * Playlist setup
		 */
		if (!Podcast39813_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Runs only when the manager is idle, so it never starts a second load on top of one
			// already in flight; this path decides from the track type and file arrays whether
			// expansion is needed.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39813_track_types, R.array.Podcast39813_track_files);

			if (playlistExpandable)
			{
				// Flag that a refresh is needed
				refreshNeeded = true;

				// A max age of 0 accepts no saved copy. 86400000 ms is 24 × 60 × 60 × 1000, so a
				// saved playlist up to one day old is accepted unless the track-info dialog needs
				// a reload.
				long maxAge;
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0; // force reload of saved playlist
				}
				else
				{
					maxAge = 86400000L; // 24 hours
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Create playlist and adapter
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The path becomes "Podcast39813/podcast_playlist_0". reloadPlaylist builds the
				// same path, which lets isSamePlaylist treat the two forms as one playlist.
				playlistBuilder.path = "Podcast39813";
				playlistBuilder.path += "/podcast_playlist_0";

				playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast39813_track_files, R.array.Podcast39813_track_titles, R.array.Podcast39813_track_descriptions, R.array.Podcast39813_track_types);

				playlistBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39813_Episode";

				// This non-expandable playlist goes to the adapter immediately, with no manager
				// round trip.
				playlist = playlistBuilder.build();

				bindAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are derived here. After recreation they already came from
			// the bundle, and the manager's broadcast delivers the playlist either way.
			if (savedInstanceState == null)
			{
				// We'll pick up the expanded playlist when it's ready
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39813_track_types, R.array.Podcast39813_track_files);

				refreshNeeded = playlistExpandable;
			}

			// If expansion is still running, the refresh spinner is restarted, deferred through
			// progressWhenReady when the menu does not exist yet.
			boolean isExpanding = Podcast39813_PlaylistManager.isExpanding(this);
			if (isExpanding)
			{
				startRefresh();  // make sure refresh icon is rotating
			}
		}

		// Make volume control affect audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// Stores the rotation at creation time in displayRotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds both services and registers the receivers. onStop mirrors each step, clearing the
		// flags and receiver fields so that the next onStart repeats them.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		/*
		 * Bind Player Service
		 */
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			// The START action carries player type 2 as an extra. BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		/*
		 * Bind Cache Service
		 */
		if (!cacheBound && !cacheStarted)
		{
			// startService runs before bindService, so the cache service counts as started and
			// keeps running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Load cache
			audioCacheService.setCurrentFile("audio_cache.dat");
			// This is the already-bound branch, where the cache files are reloaded just as
			// onServiceConnected does on a first bind.
			audioCacheService.loadAndMerge("Podcast39813_cache.dat");
		}

		/*
		 * Register Cache Service Broadcast Receiver
		 */
		if (cacheReceiver == null)
		{
			// Each receiver is registered with LocalBroadcastManager, so only in-process
			// broadcasts reach it. The null checks keep it to one registration between onStart and
			// onStop.
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		/*
		 * Register Audio Broadcasts
		 */
		if (audioServiceReceiver == null)
		{
			IntentFilter commandFilter;
			commandFilter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, commandFilter);
			}
		}

		/*
		 * Register Set Ringtone Broadcasts
		 */
		if (ringtoneReceiver == null)
		{
			IntentFilter commandFilter;
			commandFilter = new IntentFilter("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, commandFilter);
			}
		}

		/*
		 * Register Playlist Manager Broadcasts
		 */
		if (playlistReceiver == null)
		{
			IntentFilter commandFilter;
			commandFilter = new IntentFilter("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			commandFilter.addAction("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, commandFilter);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
		// SAVED triggers a load with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refreshAds();

			// Ask Playlist Manager if it has expanded playlist freshly loaded or if we need to request one
			PlaylistStatus status = Podcast39813_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause, and bindAdapter restores it when the
		// playlist is rebound.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save playlist
		if (playlistExpandable)
		{
			// Skips saving while the manager is already saving or expanding, so two writes of the
			// playlist file are not started at once.
			boolean isChanging = Podcast39813_PlaylistManager.isSavingOrExpanding(this);
			if (!isChanging)
			{
				savePlaylist();
			}
		}

		// Cancelling lets the worker loop stop at its next isCancelled check; onPostExecute then
		// skips the redraw.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Also unbinds a connection that is still pending, since bindService was already called.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// Release cache
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheStore(null);
		}

		// Runs before the cache unbind below, while audioCacheService still holds the instance; it
		// is null if the connection never completed.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Dropping audioCacheService here makes every later cache action fall back to sending
		// intents to AudioCacheService.
		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the view references makes later code look them up again. With seekBar null,
		// positionUpdater stops rescheduling itself.
		trackTitleView = null;

		seekBar = null;

		stopRefresh();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track-info fetch so that its callback does not post dialog work for a
		// destroyed activity.
		if (runningTask != null)
		{
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is written only when a fetch is running, so a null on restore means no fetch
		// was in progress.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing and its view exists;
		// otherwise the key is left out and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void reloadPlaylist()
	{
		// Asks the manager to build the playlist from the resource arrays. It is given a playlist
		// with the same path and settings but no tracks added here, and the result comes back as
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39813_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.path = "Podcast39813";
		playlistBuilder.path += "/podcast_playlist_0";

		playlistBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067694.Podcast39813_Episode";

		Playlist playlist = playlistBuilder.build();
		// The playlist object goes to the manager through its static setter, because the intent
		// carries only resource ids and the file name.
		Podcast39813_PlaylistManager.setPlaylist(playlist);

		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39813_track_files);
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39813_track_titles);
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39813_track_descriptions);
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39813_track_types);
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39813_playlist.json");
		// Makes the manager write the expanded playlist to Podcast39813_playlist.json, which is
		// why the EXPANDED handler does not save it again.
		intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();  // make sure menu animates
	}

	/**
	 * Creates the adapter once and afterwards swaps the playlist into it. It then restores the
	 * scroll position and consumes any pending auto-play.
	 */
	private void bindAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// A null audioCacheService is passed through; the cache connection sets the store later.
		if (recyclerView.getAdapter() == null)
		{
			PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39813);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache service does not overwrite a store the adapter already has.
				if (audioCacheService != null)
				{
					adapter.setCacheStore(audioCacheService);
				}
			}
		}

		restoreListPosition();

		// The auto-play request starts only when the player is stopped, or paused on another
		// playlist. For example, with the player paused on this playlist and autoPlayTrack = 3,
		// nothing plays and autoPlayTrack still becomes -1.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && !isPlayingPlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method returns before touching the flags.
				if (!autoPlayPending)
				{
					return;
				}

				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused() && !isPlayingPlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Opens the episode detail screen for the tapped row. The playlist is passed through the
	 * manager's static setter, and the intent carries only the index.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		Intent intent;

		intent = new Intent(this, Podcast39813_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra(EXTRA_TRACK_INDEX, position);
		// Set before the launch, so the detail screen finds this playlist when it starts.
		Podcast39813_PlaylistManager.setPlaylist(playlist);

		AdHelper.launchWithAd(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Moves the playlist cursor to index and, when the adapter has an item there and the player
	 * exists, hands the playlist to the player and starts that track.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set first, so the playlist given to the player already points at the
			// chosen track.
			playlist.setCurrentIndex(index);
		}

		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null)
		{
			// The item comes from the adapter. With no adapter the method stops after moving the
			// cursor.
			item = (AudioItem)adapter.getItem(index);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setControlsEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				// The cached value for the URI is sent as SEEK_TO when it is non-negative. Rewind
				// sets that same value to 0 through setProgress, and onCreateItemMenu offers
				// rewind when it is above 0.
				int seekTo = audioCacheService.indexOf(item.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			trackTitleView = null;

			// Binds with the play intent when no connection is marked, and sets audioBinding so
			// that onStop releases it.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		// Dispatches on the view id. Views with other ids fall through and do nothing.
		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Use current playlist or last playlist
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
				startService(intent);

				getEventPrefix();

				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the player is on this playlist, PREV goes to the service; otherwise only the
			// local cursor moves and the list is redrawn. With no playlist a toast is shown.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts as OFF,
			// so the first press selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Copies the field into a local before the null check and the call.
	 */
	private boolean isPlayingPlaylist()
	{
		AudioService as = audioService;
		if ((as != null) && (playlist != null))
		{
			return (playlist.isSamePlaylist(as.getPlaylist()));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Applies the mode to the player and the playlist, stores its enum name in preferences, and
	 * shows a toast when there is a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Uses the named preferences file under PREF_REPEAT_MODE; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only the button path shows a toast.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// A single Toast is reused, so rapid presses replace its text instead of stacking
				// new toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Prefers the playlist's mode, then the player's, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences and scrolls there; the default is
	 * 0, the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Preferences that come from getPreferences belong to this activity only, so other
			// screens' positions do not collide with it.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, together with the playback state name and current track
	 * index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and it is stored as
			// 0.
			int tmpTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (tmpTopIndex == -1)
			{
				tmpTopIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", tmpTopIndex);
					if (playlist != null)
					{
						// Stored as the enum name.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is shown as a toolbar action or removed entirely. The refresh item is kept only when
	 * refreshNeeded is set, and a spinner deferred by startRefresh starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is the handle that startRefresh and stopRefresh act on; it is null
		// whenever the item was removed.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is visible only when the player is on this playlist and the playlist has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean isPlayingPlaylist = false;
			boolean gotCurrentPosition = false;

			if (playlist != null && audioService != null)
			{
				isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int position = playlist.getCurrentIndex();
				gotCurrentPosition = position != -1;
			}

			item.setVisible(isPlayingPlaylist && gotCurrentPosition);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int triggerItemId;
		triggerItemId = item.getItemId();

		switch (triggerItemId)
		{
			// Builds the shared text. It takes the "listening to" text with the now-playing title
			// (skipped when it equals no_track), then a space and the current URI. Without a
			// player track it describes the playlist's current item, and as a last resort it uses
			// the activity title.
			case R.id.share:
			{
				String currentTrackTitle = "";

				// Title T with URI U gives the formatted listening_to text for T, then " U".
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle =  audioService.getNowPlayingTitle();

					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							currentTrackTitle = getString(R.string.listening_to, trackTitle);
						}
					}

					// Also append the current URI
					AudioItem currentItem =  audioService.getCurrentItem();
					// The URI is appended even when the title was empty or skipped; in that case
					// no space comes before it.
					if (currentItem != null)
					{
						if (currentTrackTitle.length() > 0)
						{
							currentTrackTitle += " ";
						}
						currentTrackTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// describeTrack already wraps its text in listening_to.
					currentTrackTitle =  describeTrack(playlist.getCurrentItem());
				}

				// Checks the built text and falls back to the activity title when it is empty.
				if (currentTrackTitle.length() == 0)
				{
					currentTrackTitle = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, colorIndex));
				}

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackTitle);

				startActivity(emailIntent);

				handled = true;

				break;
			}
			// The scroll position is saved before the list is re-expanded, so bindAdapter can
			// return to it when the new playlist arrives.
			case R.id.refresh:
			{
				// Save list scroll position
				saveListPosition();

				// Starts a fresh expansion, which also starts the refresh spinner.
				reloadPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}
			// Opens the detail screen for the player's current track, the same way onItemClick
			// does, but without the ad wrapper.
			case R.id.goto_current_track:
			{
				handled = true;

				if (playlist != null && audioService != null)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();

					if (isPlayingPlaylist && position != -1)
					{
						Intent intent = new Intent(this, Podcast39813_Episode.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra(EXTRA_TRACK_INDEX, position);
						Podcast39813_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}

			// The three repeat items count as handled only when a playlist exists; otherwise they
			// fall through to super.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			// The stop item is handled even when there is no player.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		// Items not handled here are passed to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a row's menu, using the track index as every item's id and the action as the group.
	 * Remote tracks that are not cached get download/cancel/stream entries; other tracks get
	 * play/pause/stop/rewind/delete entries. Without a cache service only share can appear.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			// Invalid indexes get an empty menu with no header.
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// All the playback and download entries depend on cache state, so they are added
				// only with a connected cache service.
				if (audioCacheService != null)
				{
					// This branch is for network tracks that are not local files and have no cache
					// entry.
					if ((item != null) && item.isNetworkTrack() && !item.isLocalFile() && !audioCacheService.hasEntry(item.uri))
					{
						// Remote track that is not in the cache
						if (downloadEnabled)
						{
							boolean canStartDownload = false;
							if (audioCacheService != null)
							{
								CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri);
								// A download can start unless the track is queued, downloading,
								// downloaded or playing.
								canStartDownload = (status != CacheItem.CacheItemStatus.QUEUED) && (status != CacheItem.CacheItemStatus.DOWNLOADING) && (status != CacheItem.CacheItemStatus.DOWNLOADED) && (status != CacheItem.CacheItemStatus.PLAYING);
							}
							if (canStartDownload)
							{
								// Download-and-play is left out while the track is already
								// streaming.
								if (audioCacheService.getItem(item.uri) != CacheItem.CacheItemStatus.STREAMING)
								{
									menu.add(MNU_GRP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(MNU_GRP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
							}
						}

						// Cancel is offered only during an active download.
						boolean canCancelDownload = false;

						if (audioCacheService != null)
						{
							CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri);
							canCancelDownload = status == CacheItem.CacheItemStatus.DOWNLOADING;
						}

						if (canCancelDownload)
						{
							menu.add(MNU_GRP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
						}

						boolean canStream = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri);
							// Stream is offered unless the track is already streaming,
							// downloading, downloaded or playing.
							canStream = (status != CacheItem.CacheItemStatus.STREAMING) && (status != CacheItem.CacheItemStatus.DOWNLOADING) && (status != CacheItem.CacheItemStatus.DOWNLOADED) && (status != CacheItem.CacheItemStatus.PLAYING);
						}
						if (canStream)
						{
							menu.add(MNU_GRP_STREAM, index, 0, R.string.audio_context_menu_stream);
						}

						// The row is controllable only when the player holds this playlist and the
						// row is its current index.
						boolean isPlayingPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						// canControlPlaylist is false when audioService is null, so the
						// audioService calls below are reached only with a player.
						boolean canControlPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(index);

						if (canControlPlaylist && audioService.isPlaying())
						{
							menu.add(MNU_GRP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}

						if (canControlPlaylist && (audioService.isPlaying() || audioService.isPaused()))
						{
							menu.add(MNU_GRP_STOP, index, 0, R.string.audio_context_menu_stop);

							// On the current row, rewind needs a player position above 0. Other
							// rows rely on the cached value in the else branch.
							if (audioService != null && audioService.getCurrentPosition() > 0)
							{
								menu.add(MNU_GRP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (audioCacheService.indexOf(item.uri) > 0)
						{
							// A stored value above 0 on a row that is not current still allows a
							// rewind that resets it.
							menu.add(MNU_GRP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						boolean isPlayingPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean canControlPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(index);
						// These entries use the state recorded on the playlist, not a live query
						// of the player.
						AudioService.PlaybackState state = playlist.playbackState;

						// Play is offered unless this row is the player's current track and that
						// track is Playing.
						if (!canControlPlaylist || (state != AudioService.PlaybackState.Playing))
						{
							menu.add(MNU_GRP_PLAY, index, 0, R.string.audio_context_menu_play);
						}

						if (canControlPlaylist)
						{
							if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
							{
								menu.add(MNU_GRP_PAUSE, index, 0, R.string.audio_context_menu_pause);
							}

							// Any state other than Stopped, Paused included, gets a stop entry.
							if (state != AudioService.PlaybackState.Stopped)
							{
								menu.add(MNU_GRP_STOP, index, 0, R.string.audio_context_menu_stop);
							}

							if ((audioService != null) && (audioService.getCurrentPosition() > 0))
							{
								menu.add(MNU_GRP_REWIND, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (audioCacheService.indexOf(item.uri) > 0)
						{
							menu.add(MNU_GRP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}

						// Delete appears only when the cache holds an entry for the URI.
						if ((item != null) && audioCacheService.hasEntry(item.uri))
						{
							menu.add(MNU_GRP_DELETE, index, 0, R.string.audio_context_menu_delete);
						}
					}
				}

				// Share is added whenever the index is valid, whether or not a cache service
				// exists.
				if (shareEnabled)
				{
					menu.add(MNU_GRP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reads the track index back from the item id and dispatches on the group. An id of -1 or an
	 * unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// onCreateItemMenu stores the row index as the item id for this lookup.
		int index = item.getItemId();
		if (index != -1)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case MNU_GRP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							// Showing dialog 3 makes onPrepareDialog start the fetch for
							// pendingItem.
							showDialog(3);
						}
					}
					break;
				}

				case MNU_GRP_SET_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// With write-settings access the storage-permission step comes next;
						// otherwise the user is sent to grant it first, and onActivityResult
						// resumes the request.
						if (canWriteSettings())
						{
							handlePermissionRequest(PERMISSION_REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					break;
				}

				case MNU_GRP_SET_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionRequest(PERMISSION_REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}

					break;
				}

				case MNU_GRP_SET_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionRequest(PERMISSION_REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}

					break;
				}

				case MNU_GRP_SHARE:
				{
					// shareIntent stays null on every error path, so no chooser opens after a
					// toast.
					Intent shareIntent = null;

					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								String currentTrackTitle =  describeTrack(audioItem);
								if (currentTrackTitle.length() == 0)
								{
									currentTrackTitle = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, colorIndex));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				// Queues a download that plays the track once it finishes. Live streams and
				// non-network tracks are skipped.
				case MNU_GRP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if ((audioItem != null) && audioItem.isNetworkTrack() && !audioItem.trackType.isLiveStream())
						{
							// Each PendingIntent gets its own request code so that the
							// PendingIntents of different tracks stay separate.
							int requestCode = RequestCodes.next();

							PendingIntent pendingIntent = buildDownloadPendingIntent(this, playlist, index, audioItem.title, requestCode);

							if (pendingIntent != null)
							{
								// With a bound cache service the call goes directly; otherwise the
								// same request is sent as a DOWNLOAD intent carrying the
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MNU_GRP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isNetworkTrack())
						{
							if (!audioItem.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
									// A plain download without autoplay, sent through the bound
									// service or, failing that, as an intent.
									audioCacheService.requestDownload(audioItem.uri, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case MNU_GRP_CANCEL_DOWNLOAD:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Cancelling needs a bound cache service; without one the
								// selection does nothing.
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Stream and play both go through playTrack. The cache lookup there adds SEEK_TO,
				// so playback resumes at the stored value.
				case MNU_GRP_STREAM:
				{
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();

					break;
				}
				case MNU_GRP_PLAY:
				{
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}
				case MNU_GRP_PAUSE:
				{
					boolean canControlPlaylist = false;
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop are sent only when the row is still the player's current
						// track, since that can change while the menu is open.
						canControlPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					}
					if (canControlPlaylist)
					{
						audioService.playerType = 2;
						audioService.setControlsEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case MNU_GRP_STOP:
				{
					boolean canControlPlaylist = false;
					if ((audioService != null) && (playlist != null))
					{
						canControlPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					}
					if (canControlPlaylist)
					{
						audioService.playerType = 2;
						audioService.setControlsEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// On the player's current track this seeks to 0 and also clears the stored value.
				// On other rows it only clears the stored value. Either way the list is redrawn.
				case MNU_GRP_REWIND:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean rewound = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setControlsEnabled(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							rewound = true;
						}

						// Redraws only when something was reset. Without a cache service and a
						// current-track match, nothing happens.
						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				// Deletes the cached file through the bound service, or else with a DELETE intent
				// to AudioCacheService.
				case MNU_GRP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Menu group ids that onCreateItemMenu assigns and onContextItemSelected dispatches on; they
	 * must stay distinct from one another.
	 */
	private static final int MNU_GRP_SET_RINGTONE = 1;
	private static final int MNU_GRP_SET_NOTIFICATION = 2;
	private static final int MNU_GRP_SET_ALARM = 3;
	private static final int MNU_GRP_SHARE = 4;
	private static final int MNU_GRP_TRACK_INFO = 6;
	private static final int MNU_GRP_DOWNLOAD_AND_PLAY = 11;
	private static final int MNU_GRP_DOWNLOAD = 12;
	private static final int MNU_GRP_CANCEL_DOWNLOAD = 13;
	private static final int MNU_GRP_STREAM = 14;
	private static final int MNU_GRP_PLAY = 15;
	private static final int MNU_GRP_PAUSE = 16;
	private static final int MNU_GRP_STOP = 17;
	private static final int MNU_GRP_REWIND = 18;
	private static final int MNU_GRP_DELETE = 19;

	/**
	 * Extra key under which the detail screen receives the track index.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Preference key that holds the repeat mode's enum name.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Wraps buildPlayIntent in an immutable service PendingIntent for the cache service to fire
	 * after a download.
	 */
	static PendingIntent buildDownloadPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);

		// The request code passed in keeps this PendingIntent apart from those of other tracks.
		PendingIntent pendingPlayIntent = PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

		return pendingPlayIntent;
	}

	/**
	 * The play intent names the track index, player type, playlist id and manager prefix, and the
	 * title when it is non-empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_MANAGER_PREFIX", Podcast39813_PlaylistManager.getActionPrefix());

		// Null or empty titles are left out of the intent.
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TITLE", title);
		}

		// Include a pending intent to recover the playlist in case it disappears
		Intent recoverIntent = Podcast39813_PlaylistManager.createLoadIntent(context, "Podcast39813_playlist.json");
		// The recovery intent gets a fresh request code so it does not collide with the play
		// PendingIntent's code.
		PendingIntent pendingRecoverIntent = PendingIntent.getService(context, RequestCodes.next(), recoverIntent, PendingIntent.FLAG_IMMUTABLE);

		playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT", pendingRecoverIntent);

		return playIntent;
	}

	/**
	 * Records the request, then asks for storage permission if it is not granted. When it is
	 * granted, it sets the sound at once and clears the pending values.
	 */
	private void handlePermissionRequest(int requestCode, int index)
	{
		// Stored first, because the rationale dialog and the permission callback read the request
		// from these fields and not from the arguments.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		// If the permission is not granted, the rationale dialog shows when the platform says so;
		// otherwise permission is requested directly, and onRequestPermissionsResult continues.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the stored code, which the cancel and negative paths reset
								// to -1.
								ActivityCompat.requestPermissions(Podcast39813.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining clears the pending request, so a later result has
								// nothing to act on.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		}
		else
		{
			// Codes other than the three ringtone ones fall through, and only the pending values
			// are cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION:
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_ALARM:
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Grant results can be empty when a request is interrupted, so each case checks the length
	 * before reading index 0.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// Uses the stored index, since the callback carries only the request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared for every code, the default case included.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package.
	 * onActivityResult checks the outcome.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// 50 must match the local constant in onActivityResult, which resumes the
						// request.
						final int REQUEST_PERMISSION_SYSTEM = 50;
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the settings page for this app's package.
						intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067694"));
						startActivityForResult(intent, REQUEST_PERMISSION_SYSTEM);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};

		// Backing out of the dialog clears the pending request, as the negative button does.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M). Earlier releases grant this access at
	 * install, so it is treated as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Called from a fetch task's callback. It clears the task fields at once and posts the dialog
	 * switch to the main thread through uiHandler.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		runningTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removing dialog 3 also discards it, so the next showDialog(3) creates a new
					// progress dialog.
					Podcast39813.this.removeDialog(3);

					// Compared by reference with DownloadResult.empty(), so only that exact
					// instance counts as no result.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String separator = System.getProperty("line.separator");

						// Title T with song S gives "T", two line separators, then "S".
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Non-live tracks get an empty stream block, which hides that section.
						// Live streams get five lines: status, current/unique listeners, peak, max
						// and bitrate.
						trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ separator +
								getString(R.string.metadata_max_listeners, result.maxListeners)
								+ separator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";

						// A live stream that returned nothing is remembered in lastBadHtml, so the
						// next info request skips the fetch.
						if (item.trackType.isLiveStream() && isNewHtml(item.uri))
						{
							lastBadHtml = item.uri;
						}
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog(2) fills the view.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. With lastBadHtml = U, the call for U
	 * gives false and the call for V gives true.
	 */
	private boolean isNewHtml(String currentHtml)
	{
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/*
	 * Dialogs
	 */

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the fetch progress dialog. Every other id goes to
		// super.
		Dialog dialog;
		switch(id)
		{
			case 2: // track info
			{
				// The view is created here and kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dlg, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: // progress while fetching track info
			{
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the fetch and removes the dialog so that a later request
				// builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dlg)
					{
						// Only a running task is cancelled and cleared.
						if (runningTask != null)
						{
							runningTask.cancel(true);
							runningTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For id 2 it fills the info view, hiding the heading, rule and text of every empty field. For
	 * id 3 it starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		switch(id)
		{
			case 2: // track info
			{
				// Nothing is filled unless showingTrackInfo is set, and it stays set until OK or
				// cancel.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// The artist, album, year, stream and description sections follow the same
					// rule: a non-empty value shows all three views, and null or empty hides them
					// with GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearRule != null)
						{
							yearRule.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearRule != null)
						{
							yearRule.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.GONE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so that it runs after the description
							// text has been applied.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: // progress while fetching track info
			{
				// Each path below either starts a task or posts removal of the progress dialog, so
				// the dialog does not stay up with nothing running.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams fetch metadata unless their URI is the remembered bad one, in
					// which case the empty result shows at once.
					if (item.trackType.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;

							DownloadCallback callbacks = new DownloadCallback()
							{
								@Override
								public void downloaded(DownloadResult result)
								{
									showTrackInfo(item, result);
								}
							};

							// The task's callback calls showTrackInfo, which posts the dialog
							// switch to the main thread.
							MetadataFetchTask task = new MetadataFetchTask(callbacks);
							runningTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						pendingItem = item;

						DownloadCallback callbacks = new DownloadCallback()
						{
							@Override
							public void downloaded(DownloadResult result)
							{
								showTrackInfo(item, result);
							}
						};

						// Assets are opened through AssetManager. Other items are fetched by URI
						// with RemoteInfoTask.
						if (item.isAsset())
						{
							AssetLoadTask task = new AssetLoadTask(callbacks);
							runningTask = task;

							try
							{
								String path = item.uri;
								// A playlist folder is put in front of the URI. Folder "audio"
								// with URI "ep1.mp3" gives "audio/ep1.mp3"; a null or empty folder
								// leaves the URI as it is.
								String dir = playlist != null ? playlist.folder : null;
								if (dir != null && !"".equals(dir))
								{
									path = dir + "/" + path;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// openFd throws IOException when the asset cannot be opened, for
								// example when it is stored compressed. The fetch is then dropped
								// and the progress dialog removed.
								e.printStackTrace();

								runningTask = null;
								pendingItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callbacks);
							runningTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No pending item: the progress dialog is removed without starting a fetch.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles the return from the write-settings screen and passes every result on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Must match the code used in requestWriteSettingsPermission.
		final int REQUEST_PERMISSION_SYSTEM = 50;

		switch (requestCode)
		{
			case REQUEST_PERMISSION_SYSTEM:
			{
				if (canWriteSettings())
				{
					// Once access is granted, a pending request resumes with the
					// storage-permission step.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						handlePermissionRequest(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					// Access was refused, so the request is dropped.
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony. Otherwise
	 * PHONE_TYPE_NONE means it does not.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasTelephony = true;

		if (manager != null)
		{
			int phoneType = manager.getPhoneType();

			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Validates storage, index, track type and telephony, then asks SetRingtoneService to install
	 * the track as the given sound type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		// Checks that external storage is mounted; this check comes before any playlist check.
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}

			if (item != null)
			{
				// Live streams cannot become a sound, so a toast names the requested type instead.
				if (!item.trackType.isLiveStream())
				{
					// Only the phone ringtone needs telephony; notification and alarm sounds do
					// not.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, its playlist folder and the type go to SetRingtoneService,
						// which answers through SetRingtoneReceiver's actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			default:
			{
				// Any other type throws, so callers must pass one of the three types above.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * Permission request codes. They share values with some menu group ids, but the two sets are
	 * used in separate callbacks.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, date) uri" with whichever details exist, uses the bare URI
	 * when there is no title, and wraps the result in listening_to.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String currentTrackDescription = "";

		// A null item leaves the description empty, and it is still formatted through
		// listening_to.
		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// The parenthesised details keep album, artist, date order. Title T with album A
				// and date D, but no artist, gives "T (A, formatted D)".
				if (haveAlbum || haveArtist || haveYear)
				{
					String details = title + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
						{
							details += ", " + artist;
						}

						if (haveYear)
						{
							details += ", " + formatYear(year);
						}
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
						{
							details += ", " + formatYear(year);
						}
					}
					else if (haveYear)
					{
						details += formatYear(year);
					}

					title = details + ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}
				// A single space separates the title part from the URI.
				currentTrackDescription = title + audioItem.uri;
			}
			else
			{
				// A titleless item with a null or empty URI leaves the description empty.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					currentTrackDescription = audioItem.uri;
				}
			}
		}

		// Every path returns the listening_to format, not the bare description.
		String result = getString(R.string.listening_to, currentTrackDescription);

		return result;
	}

	/**
	 * The stored date string is parsed by DateParser.parse and shown as an abbreviated date.
	 */
	private String formatYear(String year)
	{
		return DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	/**
	 * False for a null service or a null or empty file name; otherwise it checks that the file at
	 * the service's path exists. This runs on CacheRefreshTask's worker thread.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each call replaces cacheTask with a new task, and onStop cancels only the one stored there.
	 */
	private void startCacheRefresh()
	{
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null)
		{
			cacheTask.execute(new Void[0]);
		}
	}

	// Bring the service's playlist state (current track, playback state) over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a player or a new playlist. When the player has no playlist, it
		// simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist existingPlaylist = audioService.getPlaylist();
			// The receivers have already set the playlist field to newPlaylist before this call,
			// so the matches test below compares the player's playlist with the new one.
			if (existingPlaylist != null)
			{
				Playlist.getEqualsPredicate();

				if (!existingPlaylist.matches((Object)playlist))
				{
					// A player playlist that neither matches nor is the same as the new one is
					// left alone, and the method returns before setPlaylist.
					if (!existingPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The player's index is kept when it still points at the player's current
					// item; otherwise the item is looked up in the new playlist.
					int newCurrentIndex = existingPlaylist.getCurrentIndex();
					if (newCurrentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// The lookup is by item first and by URI second. If the player is on
							// item X at index 4 of its old list and X sits at index 6 in the new
							// one, the new playlist's current index becomes 6.
							newCurrentIndex = newPlaylist.indexOf(currentItem);
							if (newCurrentIndex == -1)
							{
								newCurrentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							newCurrentIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(newCurrentIndex))
					{
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}

				// The playback state is copied in all cases where the player had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Hands the new playlist to the player and sets player type 2 on it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Registered in onStart for the player's broadcasts. It acts only when the player is on this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcast unless current playlist is playing
			if (!isPlayingPlaylist())
			{
				// Broadcasts about other playlists are dropped before any action is read.
				return;
			}

			// A state change redraws every row, so their play/pause indicators follow the player.
			if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts update the seek bar and elapsed time only while seekBar is
				// set, that is, between a lookup and onStop.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);

					if (timeView == null)
					{
						timeView = (TextView)findViewById(R.id.time_current);
					}

					if (timeView != null)
					{
						timeView.setText(TimeFormatter.formatDurationMillis(seekPos));
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action))
			{
				// Player errors with a message are shown in the title view through setStatusText,
				// which also stores the text for the instance state.
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067694.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev413647.app1067694.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * falls back to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so it compares against the old
				// playlist.
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// Unbound service has no playlist
					isPlayingPlaylist = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
				}

				// Repeat is reset to OFF. Shuffle is read before the assignment below, so it comes
				// from the previous playlist when there was one.
				Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode s = getShuffleMode();
				Playlist loadedPlaylist = Podcast39813_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					// Replaces the playlist the adapter and menus use; the old instance is no
					// longer referenced here.
					playlist = loadedPlaylist;

					playlist.repeatMode = r;
					playlist.shuffleMode = s;

					// Syncing comes before bindAdapter, so the list draws with the player's
					// current index already applied.
					syncServicePlaylist(playlist);

					bindAdapter();
					// A loaded playlist is saved straight back to the file.
					savePlaylist();

					// isPlayingPlaylist can be true only when audioService was non-null above.
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved copy was accepted, the playlist is expanded from the resource
				// arrays instead.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, except that the playlist is not saved here, because
				// reloadPlaylist told the manager to save after expanding.
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// Unbound service has no playlist
					isPlayingPlaylist = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode s = getShuffleMode();
				Playlist loadedPlaylist = Podcast39813_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = r;
					playlist.shuffleMode = s;

					syncServicePlaylist(playlist);

					bindAdapter();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Stops the spinner even when the manager returned no playlist.
				stopRefresh();
			}
			else if ("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						// Only an expansion error needs handling here, since it leaves the refresh
						// spinner running.
						case ERROR_EXPANDING:
						{
							stopRefresh();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/*
	 * Checks the cache entries of the playlist against the files on disk and the player state
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Runs on the main thread with doInBackground's Boolean result.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;

			// Unboxes the result. The list is redrawn only when the task was not cancelled and
			// something changed.
			if (!isCancelled() && result && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Runs on a worker thread and reads playlist and audioService straight from the activity,
		 * so those fields can change while it runs; audioCacheService is read once at the start.
		 * The loop checks isCancelled() for each track, so the cancel in onStop ends it early. It
		 * returns true when any cache status or flag changed, and onPostExecute then redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Becomes true whenever a cache flag or status changes.
			boolean refresh = false;
			// Read once, so a disconnect during the run does not swap the instance mid-loop.
			AudioCacheService audioCacheService = Podcast39813.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				// When storage is unreadable every file check fails, so flagged entries are
				// cleared and downloaded entries drop to NONE.
				boolean addToCacheWhenFound = CachePrefs.isStorageReadable();
				// When set, queued downloads are requested again during the scan.
				boolean resumeDownloads = CachePrefs.shouldResumeDownloads();

				// With a player the scan also reconciles playing and streaming marks; without one
				// it checks only files.
				if (audioService != null)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem currentItem;
					if (isPlayingPlaylist)
					{
						currentItem = audioService.getCurrentItem();
					}
					else
					{
						// When the player is on another playlist, the current item is a
						// placeholder, and isPlayingPlaylist being false keeps the current-track
						// block from running.
						currentItem = AudioItem.empty();
					}

					int length = playlist.size();

					// A cancel from onStop ends the loop at the next track.
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);

						if (currentTrack != null)
						{
							String uri = currentTrack.uri;

							// Marks the one row the player is on, provided the player holds this
							// playlist.
							boolean isCurrentTrack = currentTrack.matches(currentItem);

							if (audioCacheService.isCached(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								// A flagged entry whose file cannot be found on disk loses its
								// flag.
								if (item.entryFlag)
								{
									boolean okay = addToCacheWhenFound && cachedFileExists(audioCacheService, item.fileName);
									if (!okay)
									{
										audioCacheService.setEntryFlag(uri, false);
										refresh = true;
									}
								}
								else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									// A DOWNLOADED entry without a flag gains one when its file
									// exists, and is reset to NONE when it does not.
									boolean okay = addToCacheWhenFound && cachedFileExists(audioCacheService, item.fileName);
									if (okay)
									{
										audioCacheService.setEntryFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}

									refresh = true;
								}

								// Reads the status captured before the flag and status updates
								// above.
								CacheItem.CacheItemStatus status = item.status;

								// Queued network tracks that are not live streams are requested
								// again.
								if (resumeDownloads && status == CacheItem.CacheItemStatus.QUEUED)
								{
									if (currentTrack.isNetworkTrack() && !currentTrack.trackType.isLiveStream())
									{
										audioCacheService.requestDownload(currentTrack.uri, false);
									}
								}
								else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// player's current track becomes STOPPED. For example, if
									// track 2 was PLAYING but the player moved to track 4, track 2
									// becomes STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									refresh = true;
								}
							}

							// The current row is marked STREAMING or PLAYING while the player is
							// playing, PAUSED while it is paused, and left alone when it is
							// stopped, which also skips the refresh.
							if (isPlayingPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
									}
								}
								else
								{
									// A stopped player skips the row without setting refresh.
									if (!audioService.isPaused())
									{
										continue;
									}
									audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
								}
								refresh = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run. An entry that is already
					// consistent skips via continue and does not trigger a redraw.
					int length = playlist.size();

					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);

						if (currentTrack != null)
						{
							String uri = currentTrack.uri;

							if (audioCacheService.isCached(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								// Flagged with an existing file: nothing changes. Flagged without
								// one: the flag is cleared.
								if (item.entryFlag)
								{
									if (addToCacheWhenFound && cachedFileExists(audioCacheService, item.fileName))
									{
										continue;
									}
									audioCacheService.setEntryFlag(uri, false);
								}
								else
								{
									// Entries that are not DOWNLOADED are left as they are.
									if (item.status != CacheItem.CacheItemStatus.DOWNLOADED)
									{
										continue;
									}
									if (addToCacheWhenFound && cachedFileExists(audioCacheService, item.fileName))
									{
										audioCacheService.setEntryFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								// Reached only after a flag or status was changed.
								refresh = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return refresh;
		}
	}

	/**
	 * Registered in onStart for the cache service's broadcasts. It redraws the list, shows toasts,
	 * or reruns the cache scan, depending on the action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Any status change redraws every row from the cache store.
			if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOf(uri);
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deletion toast appears only when the URI belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOf(uri);
						if (index != -1)
						{
							Toast.makeText(Podcast39813.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action))
			{
				// Reacts only to the two cache files this screen loads, the shared one and its
				// own.
				String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
				if (filename != null)
				{
					// The loaded entries may point to files already on disk, so the scan runs
					// again and the list is redrawn.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39813_cache.dat"))
					{
						// Refresh cache status in case we have downloaded files
						startCacheRefresh();

						// Refresh the View
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors with a non-empty message are shown as a long toast.
				String message = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast39813.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Podcast39813_playlist.json if it is within the given age in
	 * milliseconds. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		final String action = "com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.action.LOAD";
		// The intent targets the manager class directly with this screen's LOAD action.
		Intent commandIntent = new Intent(action, null, this, Podcast39813_PlaylistManager.class);
		commandIntent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39813_playlist.json");
		commandIntent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(commandIntent);
	}

	/**
	 * Has the manager write the current playlist to Podcast39813_playlist.json, the file that
	 * loadPlaylist and the recovery intent read.
	 */
	private void savePlaylist()
	{
		Intent commandIntent = new Intent("com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.action.SAVE", null, this, Podcast39813_PlaylistManager.class);
		commandIntent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", "Podcast39813_playlist.json");
		// Set before the intent is sent, so the manager finds this playlist when it handles SAVE.
		Podcast39813_PlaylistManager.setPlaylist(playlist);
		startService(commandIntent);
	}

	/**
	 * Expands the refresh item's action view to show the spinner, or defers this until
	 * onCreateOptionsMenu creates the item.
	 */
	private void startRefresh()
	{
		// Expanding the action view clears the deferred request.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// No menu item yet, so the request waits in progressWhenReady.
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred request, so a later
	 * menu creation does not restart it.
	 */
	private void stopRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Shows a status line in the track title view and remembers it for the instance state.
	 */
	private void setStatusText(String text)
	{
		// Stored before the view lookup, so the text is saved even when the view cannot be found.
		statusText = text;

		// Looked up lazily; onStop clears the reference so the next call finds the view again.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Keeps the toolbar colour the base class reports.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		// A colour of -1 leaves toolbarColor unchanged.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}
}
