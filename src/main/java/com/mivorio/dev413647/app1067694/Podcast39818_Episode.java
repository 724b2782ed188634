/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind,
 * stream, download, cancel, delete or share it. The screen keeps two pieces of shared state:
 * `playlist` and `trackIndex`. It also talks to two services, `AudioService` for playback and
 * `AudioCacheService` for downloads and saved positions. `onStart` binds both services and
 * registers three local broadcast receivers, and `onStop` undoes all of this. Service references
 * arrive later through the connection callbacks, so most methods check them for null and work with
 * whatever is present. Broadcasts from the services drive UI refreshes, and each receiver ignores
 * events whose URI is not the shown episode's.
 */
package com.mivorio.dev413647.app1067694;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast39818_Episode extends MivorioActivity {

    /**
     * Stays -1 until `onCreate` looks it up. `showTrack` passes it to
     * `ActivityLookup.getActivityTitle`.
     */
    int analyticsIndex = -1;
	/**
	 * Can be swapped for the service's own copy in `onServiceConnected` when both describe the
	 * same playlist, or adopted from the service when this screen has none.
	 */
	private Playlist playlist;
    /**
     * Index of the shown episode within `playlist`. It is -1 until `showTrack` finds an item, and
     * only `showTrack` changes it. It is saved under "Track" so a recreated activity returns to
     * the same episode.
     */
    private int trackIndex = -1;
    private AudioServiceReceiver audioStateReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
	private AudioService audioService;
    /**
     * `serviceStarted` is set before the asynchronous bind, and `serviceBound` is set once the
     * connection arrives. `onStart` checks both flags, so a second start before the connection
     * completes does not bind again.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean cacheBound;
    private boolean cacheStarted;
	/**
	 * Flipped on every tick of the blink runnable, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean statusBlinkOn;
    private boolean showShareItem = true;
	/**
	 * Gates the download, cancel and delete options-menu items and the context menu's download
	 * entries. When it is false, those options-menu items are hidden.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Starts as STREAM and is replaced in every `onStart` by the saved preference. `playTrack`
	 * uses it when the user presses play.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created with the activity, so the delayed status restore after a cache deletion runs on the
	 * thread that owns the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and colour for the header texts. `applyThemeColor`
	 * overwrites it from the theme or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	/**
	 * Last non-white swatch colour, used as the background of the controls and header.
	 */
	private int toolbarColor;

    // UI Fields
    private ImageButton playButton;
    private ImageButton pauseButton;
	private View buttonsView;
    /**
     * These stay null until `onCreateOptionsMenu` runs, so every method that touches them checks
     * for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private MenuItem gotoCurrentItem;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39818_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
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
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the play and pause buttons, works out which track to show,
        // loads the content ad and applies the default theme colours. Service work is left to
        // `onStart`.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39818_activity_title);
		// The control bar is a stub filled with `episode_controls`. Passing -1 as the inflated id
		// lets the inflated root keep its own id from the layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View contentView = stub.inflate();
			if (contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Views are looked up only when the field is still null. `setPlayPauseVisible` uses the
		// same pattern and can fill these fields later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing play, pause or the button row opens the menu built in
			// `onCreateContextMenu`.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
        if (analyticsIndex == -1) {
            analyticsIndex = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39818");
        }
		if (savedInstanceState != null) {
			// Restores the index written by `onSaveInstanceState`, so `onStart` shows that track
			// instead of the one in the launch intent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {		
			Intent intent = getIntent();
			if (intent != null) {
				// The launch intent chooses the track through the "TRACK_INDEX" extra. -1 means
				// none was given.
				int trackId = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39818_PlaylistManager.getCurrentPlaylist();
				showTrack(trackId);
			}
		}
		
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Set Volume Control Stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// White is treated as "no swatch colour yet", so the theme's toolbar text colour is used
		// instead.
		applyThemeColor(Color.WHITE);
	}

	/**
	 * Resolves the accent colour and applies it to the controls. White means: take the text colour
	 * of the `toolbar_theme` attribute, made translucent by `applyTextAlpha`. Any other value is
	 * used as it is. For example, a swatch text colour of black tints the icons and labels black,
	 * while white falls back to the theme.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == Color.WHITE) {
			int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			// A zero resource id means the attribute did not resolve, so `accentColor` keeps its
			// earlier value.
			if (themeId != 0) {
				accentColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, themeId));
			}
		}
		else {
			accentColor = themeColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView cTime = (TextView) findViewById(R.id.time_current);
		if (cTime != null) {
			cTime.setTextColor(accentColor);
		}
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
		TextView tTime = (TextView) findViewById(R.id.time_total);
		if (tTime != null) {
			tTime.setTextColor(accentColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
		// A white swatch leaves the backgrounds unchanged. The text colour is applied in either
		// case.
		if (swatchRgb != Color.WHITE) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Fetches the shared current playlist on the first start, or again if none was available
		// earlier.
		if (playlist == null) {
			playlist = Podcast39818_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track index already held, from saved state or an earlier `showTrack`, takes
			// priority over the intent extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackId = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackId != -1) {
						showTrack(trackId);
					}
				}
			}
		}
		// Read on every start, so a mode changed on the preferences screen takes effect when the
		// user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started. Starting it happens in
        // `startAndBind` when the user plays something.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this screen writes to the service in `playTrack` and
            // looks for in state broadcasts.
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after `onStop`
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Loads the same cache files as `cacheConnection` does, for the case where the service
            // is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39818_cache.dat");
        }

        // Register audio player broadcast receivers
        if (audioStateReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, statusFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, statusFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, statusFilter);
            }
        }

        // Normally `audioService` is not yet connected at this point, so this mostly finds the
        // seek bar. `onServiceConnected` calls `updateSeekBar` again once the service exists.
        updateSeekBar();
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the new intent so a later `onStart` reads its "TRACK_INDEX" rather than the
			// old one.
			setIntent(intent);
			Playlist newPlaylist = Podcast39818_PlaylistManager.getCurrentPlaylist();
			// Keeps the existing playlist when the manager currently has none.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackId = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackId != -1) {
				showTrack(trackId);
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
        // Saves the cache before the service reference is cleared a few lines below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Unbinding here pairs with the binds in `onStart`. Resetting the flags lets the next
        // `onStart` bind again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		
		// With `seekBar` null, the one-second `progressTask` stops rescheduling itself. The lazy
		// lookups fill both fields again when they are next needed.
		statusView = null;
		seekBar = null;
    }
	
	@Override
    public void onDestroy() {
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
        // Loads the content ad into the same layout used in `onCreate`.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Items are kept in fields so `updateGotoItem` and `updateDownloadItems` can change their
		// visibility between menu preparations.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// "Go to current" is shown only when the service plays this same playlist, the
			// playlist has a current index, and that index differs from the shown track. For
			// example, if the service is on track 3 while this screen shows track 5, the item is
			// visible.
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// An episode is downloadable when it is remote and the cache has no entry for its URI.
			// Delete instead depends only on whether such an entry exists.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && canCancelDownload(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasEntry(getCurrentUri()));
			}
		}
        else {
			// Without downloads enabled, or without the cache service or a playlist, all three
			// download-related items are hidden.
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
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.preferences: {
				// Opens the preferences screen. `onStart` rereads the play mode on return.
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						// Jumps the screen to the playlist's current index rather than to the
						// service's track index.
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					// If the cache service is bound, the download is requested directly. Otherwise
					// the same request is sent to the service as a DOWNLOAD action intent, with
					// autoplay off.
					audioCacheService.requestDownload(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					// Cancelling needs a bound cache service. Without one the item does nothing.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			case R.id.stop: {
				// Stop is sent only when the service holds this same playlist, whatever track it
				// is on.
				if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.share: {
					// The message falls back to the activity title when there is no playlist. If
					// the playlist exists but has no item at `trackIndex`, it becomes empty.
					String message = getTitle().toString();
					if (playlist != null) {
						message = "";
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							message = currentItem.title;

							String icon = currentItem.artist;
							String album = currentItem.album;
							String date = currentItem.date;
							boolean haveIcon = icon != null && icon.length() > 0;
							boolean haveAlbum = album != null && album.length() > 0;
							boolean haveDate = date != null && date.length() > 0;
							// Builds "title (artist, album, date) uri", dropping the parts that
							// are empty. For example, artist "A", no album and a date that parses
							// give "Ep (A, <formatted date>) uri". If the date cannot be parsed,
							// that part is skipped, giving "Ep (A) uri".
							if (haveIcon || haveAlbum || haveDate) {
								message = message + " (";
								if (haveIcon) {
									message = message + icon;
									if (haveAlbum) {
										message = message + ", " + album;
									}
									if (haveDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											message = message + ", " + DateUtils.formatDateTime(Podcast39818_Episode.this,
													itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (haveAlbum) {
									message = message + album;
									if (haveDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											message = message + ", " + DateUtils.formatDateTime(Podcast39818_Episode.this,
													itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (haveDate) {
									Date itemDate = DateParser.parse(date);
									if (itemDate != null) {
										message = message + DateUtils.formatDateTime(Podcast39818_Episode.this,
												itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								message = message + ")";
							}

							message = message + " ";
							message = message + currentItem.uri;
						}
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The message is placed inside the `listening_to` format string and handed to
					// whichever app accepts plain-text sends.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
					startActivity(shareIntent);
				return true;
			}
            case R.id.rewind: {
                if (isPlayingPlaylist()) {
                    // Rewinds the service to 0 and stores progress 0 for the playlist's current
                    // item. The seek bar and label are reset only when the shown track is the one
                    // the service is on.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemToPlay = playlist.getCurrentItem();
                        if (itemToPlay != null) {
                            audioCacheService.setProgress(itemToPlay.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds an item only when that id is not already present, so repeated calls or items added by
	 * the superclass never produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Ids for items built in `onCreateContextMenu` and matched in `onContextItemSelected`. They
	 * must stay distinct from each other.
	 */
	final static int MENU_ITEM_DOWNLOAD_AND_PLAY = 11; 
	final static int MENU_ITEM_DOWNLOAD = 12; 
	final static int MENU_ITEM_CANCEL_DOWNLOAD = 13; 
	final static int MENU_ITEM_STREAM = 14; 
	final static int MENU_ITEM_PLAY = 15; 
	final static int MENU_ITEM_PAUSE = 16; 
	final static int MENU_ITEM_STOP = 17;
    final static int MENU_ITEM_REWIND = 18;
	final static int MENU_ITEM_DELETE = 19;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View views, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, views, menuInfo);
		// Without both the cache service and a playlist, the menu gets only its header.
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(getCurrentUri());

			// Allow other Play options if current track not downloadable or already in cache
			if (!downloadable) {
				if (audioService != null) {
					// Play is offered unless this track is the service's track and is actively
					// playing. Pause is offered only in that case, and Stop while it is playing or
					// paused.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			else {
				// For a remote, uncached episode, the download entries appear only when downloads
				// are enabled and the URI is not already queued, downloading, downloaded or
				// playing.
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (canCancelDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
                CacheItem.CacheItemStatus cacheStatus = getCacheStatus(getCurrentUri());
                // Streaming is offered only when the cache status is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. NONE, QUEUED and CANCELLED still
                // allow it.
                boolean canStream = audioCacheService != null
                        && cacheStatus != CacheItem.CacheItemStatus.STREAMING
                        && cacheStatus != CacheItem.CacheItemStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheItemStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheItemStatus.PLAYING
                        && cacheStatus != CacheItem.CacheItemStatus.PAUSED;
                if (canStream) {
					addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}

            // Rewind appears only once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the cache has an entry for the shown episode, whichever
            // branch ran above.
            if (audioCacheService.hasEntry(getCurrentUri())) {
				addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(trackIndex);
					if (itemToPlay != null) {
						// A fresh request code keeps this pending intent distinct from earlier
						// play pending intents, because pending intents that differ only in extras
						// would otherwise be treated as the same.
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast39818.createPlayPendingIntent(Podcast39818_Episode.this,
								playlist, trackIndex, itemToPlay.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, intent);
						} else {
							// When the cache service is unbound, the same download is requested by
							// intent, with autoplay on and the play pending intent attached.
							Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
							serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", intent);
							startService(serviceIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case MENU_ITEM_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentUri(), false);
				} else {
					Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case MENU_ITEM_STREAM: {
				// Forces streaming whatever the saved play mode is.
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ITEM_PLAY: {
				// Uses the preferred mode. For a remote, uncached episode in a non-stream mode,
				// this downloads the file rather than playing it.
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ITEM_PAUSE: {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case MENU_ITEM_STOP: {
				if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
            case MENU_ITEM_REWIND: {
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemToPlay = playlist.getCurrentItem();
                        if (itemToPlay != null) {
                            audioCacheService.setProgress(itemToPlay.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
			case MENU_ITEM_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Lazily finds the seek bar. `onStop` clears the field, so the lookup runs again afterwards.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's own current index with the shown track. The service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist and sits on the shown track. Its play state is not
	 * checked, so this is also true while paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Returns false without a cache service. Otherwise a download is allowed unless the URI is
	 * queued, downloading, downloaded or playing.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
		return status != CacheItem.CacheItemStatus.QUEUED
				&& status != CacheItem.CacheItemStatus.DOWNLOADING
				&& status != CacheItem.CacheItemStatus.DOWNLOADED
				&& status != CacheItem.CacheItemStatus.PLAYING;
	}

	/**
	 * Only the DOWNLOADING status counts here. QUEUED does not.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
		return status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	/**
	 * Cancelling applies to both queued and running downloads.
	 */
	private boolean canCancelDownload(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
		return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	private void pausePlayback() {
		// Acts only when the service is on this playlist and track. The cache is marked PAUSED
		// before the PAUSE action is sent.
		if (audioService != null && playlist != null) {
			boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
			if (isAudioPlaying) {
				String uri = getCurrentUri();
				if (audioCacheService != null) {
					audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
				}
                Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}


	/**
	 * Progress is in milliseconds, matching the max set from duration * 1000. It is 0 when
	 * the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void playTrack(PlaybackMode playMode) {
		// Does nothing without a playlist or with an out-of-range index. Before any play intent,
		// the service is given this playlist and marked active, so the TRACK_INDEX extra refers to
		// this list.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem itemToPlay = playlist.getItem(trackIndex);
			if (itemToPlay != null) {
				// Resources and local files play directly. They start from the seek bar's
				// position, and that position is also saved to the cache.
				if (itemToPlay.isResource() || itemToPlay.isLocalFile()) {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(itemToPlay.uri, seekPos);
					}
					setStatus(CacheItem.CacheItemStatus.PLAYING);
					startAndBind(intent);
				} else {
					// Live streams and items that are neither remote, resources nor local files
					// are left alone.
					if (itemToPlay.isLiveStream() || !itemToPlay.isRemote()) {
						// Do nothing
					} else {
						if (audioCacheService != null) {
							// A cached remote episode plays from its cached copy. The status reads
							// STREAMING only if the service is already streaming this same URI,
							// and PLAYING otherwise.
							if (audioCacheService.hasEntry(itemToPlay.uri)) {
                                Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPos);
								audioCacheService.setProgress(itemToPlay.uri, seekPos);
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setStatus(CacheItem.CacheItemStatus.STREAMING);
								} else {
									setStatus(CacheItem.CacheItemStatus.PLAYING);
								}
								startAndBind(intent);
							} else {
								// An uncached episode in STREAM mode plays over the network. The
								// status reads PLAYING only if the service is already playing this
								// URI locally, and STREAMING otherwise.
								if (playMode == PlaybackMode.STREAM) {
                                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
									int seekPos = getSeekPosition();
									intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPos);
									audioCacheService.setProgress(itemToPlay.uri, seekPos);
									if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
										setStatus(CacheItem.CacheItemStatus.PLAYING);
									} else {
										setStatus(CacheItem.CacheItemStatus.STREAMING);
									}
									startAndBind(intent);
								} else {
									// In any other mode the episode is downloaded instead. The
									// `canDownload` check skips URIs that are already queued,
									// downloading, downloaded or playing.
									if (canDownload(getCurrentUri())) {
										// Check file not already downloaded or in process of download
										String uri = getCurrentUri();

										if (uri != null && uri.length() > 0) {
											if (CachePrefs.isExternalStorageAvailable()) {
												// The seek position is saved before the download
												// request, which is made with autoplay on.
												audioCacheService.setProgress(itemToPlay.uri, getSeekPosition());
												// A false result from `requestDownload` means the
												// download was not started, and the user is told.
												if (!audioCacheService.requestDownload(uri, true)) {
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
	 * Returns an empty string when there is no playlist or no item at `trackIndex`.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentUri(String uri) {
		// Empty and null URIs never match, so broadcasts without a file are ignored.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

    private void setStatus(CacheItem.CacheItemStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
            // STOPPED and READY clear the status line. Every other status shows its display text.
            if (status == CacheItem.CacheItemStatus.STOPPED || status == CacheItem.CacheItemStatus.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.toDisplayString(this));
			}
		}
	}
	
	private CacheItem.CacheItemStatus getCacheStatus(String uri) {
		if (audioCacheService != null) {
            return audioCacheService.getItem(uri);
        }
		// NONE stands in for "unknown" while the cache service is unbound.
		return CacheItem.CacheItemStatus.NONE;
	}

	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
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
	 * Ignores indices with no item, leaving `trackIndex` unchanged. Otherwise it fills the header
	 * and description, then refreshes status, times, progress and menus for the new track.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
		
			if (trackItem != null) {
				this.trackIndex = trackIndex;
				String name = trackItem.title;
				String info = trackItem.description;
				// `instructor` stays empty in this method, so the artist heading, line and text
				// are always hidden.
				String instructor = "";
                String date = "";
                if (trackItem.date != null && trackItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(trackItem.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // A parsable date is shown relative to now at minute resolution. An
                        // unparsable one is shown as stored.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = trackItem.date;
                    }
                }
				TextView nameView = (TextView) findViewById(R.id.title_text);
				if (nameView != null) {
					nameView.setText(name);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The track line is 1-based. For example, index 0 in a 12-item playlist gives
					// `x_of_y` with 1 and 12.
					String trackLine = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackLine);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (info != null) {
						descriptionView.setText(info);
					} else {
						// A null description shows the placeholder string, while an empty one is
						// shown as empty.
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				if (instructor.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(instructor);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				refreshStatus(trackItem.uri);

				CacheItem.CacheItemStatus cacheStatus = getCacheStatus(trackItem.uri);
				// Keeps the download bar only while this episode is downloading.
				if (cacheStatus != CacheItem.CacheItemStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The duration is in seconds and the bar works in milliseconds. For example, 90
				// gives a maximum of 90000. A duration of zero or less leaves the previous maximum
				// and total time in place.
				if (trackItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(trackItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(trackItem.duration * 1000);
					}
				}
				// Runs after `setMax`, so a saved position fits the new range.
				restoreProgress(trackItem.uri);

				updateGotoItem();
				updateDownloadItems();
				syncWithService();

				getActivityTitleForAnalytics();
				// Builds a label from the activity title found through `analyticsIndex`.
				new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, analyticsIndex)).append(")");
			}
		}
	}
			
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean vis = gotoCurrentItem.isVisible();
			// Visible when the service plays this playlist and its current index is not the shown
			// track. The menu is invalidated only when the visibility actually changes.
			boolean newVis = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (vis != newVis) {
				gotoCurrentItem.setVisible(newVis);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadItems() {
		// Changes each item only when its visibility differs, then invalidates the menu once if
		// anything changed.
		boolean needsRedraw = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasEntry(uri);
			if (downloadItem != null) {
				boolean itemVis = downloadItem.isVisible();
				boolean itemNewVis = downloadable && canDownload(uri);
				if (itemVis != itemNewVis) {
					downloadItem.setVisible(itemNewVis);
					needsRedraw = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemVis = cancelDownloadItem.isVisible();
				// Here the cancel item shows only for DOWNLOADING, while `onPrepareOptionsMenu`
				// also shows it for QUEUED.
				boolean itemNewVis = downloadable && isDownloading(uri);
				if (itemVis != itemNewVis) {
					cancelDownloadItem.setVisible(itemNewVis);
					needsRedraw = true;
				}
			}
			if (deleteItem != null) {
				boolean itemVis = deleteItem.isVisible();
				boolean itemNewVis = audioCacheService.hasEntry(getCurrentUri());
				if (itemVis != itemNewVis) {
					deleteItem.setVisible(itemNewVis);
					needsRedraw = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRedraw = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRedraw = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRedraw = true;
			}
		}
		if (needsRedraw) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The cache status wins unless it is NONE or there is no cache service. For example, if the
	 * cache says DOWNLOADED while the service plays, the status line reads DOWNLOADED.
	 */
	private CacheItem.CacheItemStatus resolveStatus(String fileName, CacheItem.CacheItemStatus defaultStatus) {
        CacheItem.CacheItemStatus status = audioCacheService != null ? audioCacheService.getItem(fileName) : CacheItem.CacheItemStatus.NONE;
        return status != CacheItem.CacheItemStatus.NONE ? status : defaultStatus;
    }

	private void syncWithService() {
		if (audioService != null) {
			// The buttons follow `isPlaying()`, and the branches below mirror `applyPlaybackState`
			// using the service's own state.
			setPlayPauseVisible(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
                setStatus(CacheItem.CacheItemStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				// "Buffering" is shown only for a remote episode with no cache entry. Other items
				// keep their current status text while preparing.
				stopBlink();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(trackItem.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void refreshStatus(String uri) {
		if (audioCacheService != null) {
			// Skipped entirely while the cache service is unbound.
			CacheItem.CacheItemStatus status = audioCacheService.getItem(uri);
			setStatus(status);
		}
	}
	
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			// The value is used as a position in milliseconds. Zero or less resets the bar.
			int progress = audioCacheService.indexOf(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					// The maximum is raised if needed so the saved position is not clamped. For
					// example, a maximum of 60000 and a saved value of 75000 give a maximum of
					// 75000.
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatDurationMillis(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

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
		// The bar is always looked up again, which refills the field cleared in `onStop`.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isAudioPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;

			// When the service has prepared this track, the range and position come from the
			// service, replacing the maximum of duration × 1000 set by `showTrack`.
			if (audioService.isPrepared() && isAudioPlaying) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatDurationMillis(pos));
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
				if (audioService.isPlaying()) {
					// Starts one-second polling through `progressTask`, only while playing.
					seekBar.postDelayed(progressTask, 1000);
				}
			}
			else {
				// Otherwise the bar shows the position saved in the cache. With no cache service
				// or item, the bar is zeroed and the time label is left as it is.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.indexOf(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is installed each time this runs and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. When the service is absent nothing happens, and the
					// service is told to seek only if it is on this track, although the label and
					// saved progress still update.
					if (fromUser) {
						if (audioService != null) {
							boolean isAudioPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex;
							if (isAudioPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatDurationMillis(progress));

							// Set progress
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause shows only when the service is playing this exact track. Otherwise play shows.
			setPlayPauseVisible(audioService.isPlaying() && isAudioPlaying);
		}
	}

	private void setPlayPauseVisible(boolean isPlaying) {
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
			// Tapping the button row does the opposite of the current state: pause while playing,
			// play otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	private void startAndBind(Intent intent) {
		// Starting keeps playback running after `onStop` unbinds. Binding happens only when not
		// yet bound. When already bound, the seek bar is refreshed at once because no connection
		// callback will follow.
		startService(intent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	private void startBlink() {
		// The timer exists from construction, so the null check guards only against a field that
		// is not yet initialised.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Forces the label back to visible so it never stays hidden in the middle of a blink.
		// Nothing happens while `currentTimeView` is still null.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setDownloadProgress(int value, int maxValue) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxValue);
			downloadProgress.setProgress(value);
			// The bar hides once the value reaches the maximum. For example, 500 of 1000 shows it,
			// and 1000 of 1000 hides it.
			downloadProgress.setVisibility(value < maxValue ? View.VISIBLE : View.GONE);
		}
	}

	//----------------------------------------------------------------------------------------------
	//region Listeners

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the preferred play mode, as the Play context entry does.
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Field initialisers run at construction, before `onCreate` attaches this listener.
	 */
	private PlayClickListener playListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	//endregion

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// INVISIBLE keeps the label's layout space, so neighbouring views do not shift while
			// it blinks.
			if (currentTimeView != null) {
				if (statusBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Stores the service position with the status when the service is on this track; -1 marks
	 * that no position is available, and then only the status is stored.
	 */
	private void persistStatus(String uri, CacheItem.CacheItemStatus status) {
		// Does nothing without a URI, a cache service and a playlist.
		if (uri != null && audioCacheService != null && playlist != null) {
			int progress = -1;
			if (isCurrentTrackPlaying()) {
				progress = audioService.getCurrentPosition();
			}
			if (progress != -1) {
				audioCacheService.setProgressAndStatus(uri, progress, status);
			} else {
				audioCacheService.setStatus(uri, status);
			}
		}
	}

	private void applyPlaybackState(AudioService.PlaybackState state) {
		// Called with the state from a STATE_CHANGED broadcast. Only Playing shows the pause
		// button.
		setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			// While paused, the current time blinks and the status line reads PAUSED.
			startBlink();
			setStatus(CacheItem.CacheItemStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			// A stopped track returns the bar and label to zero.
			resetProgress();
			stopBlink();
			setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.hasEntry(trackItem.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Reconciles the playlist of the screen with that of the service once the connection is made,
	 * without disturbing other playback in progress.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder holds a reference that can yield null. In that case the connection is
			// treated as not established.
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
			if (audioService != null) {
				serviceBound = true;
				updateSeekBar();
		
				if (playlist != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist == null || newPlaylist.size() == 0) {
						// Service has no playlist so just copy what we have
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(newPlaylist)) {
						// Service has the same playlist so use its copy
						playlist = newPlaylist;
					} else if (newPlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| newPlaylist.playbackState == AudioService.PlaybackState.Playing
							|| newPlaylist.playbackState == AudioService.PlaybackState.Paused) {
						// Service is doing something with a different playlist so don't disrupt it
					} else {
						// Service is idle with a different playlist so replace it with the one we have
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Lets `onPrepareOptionsMenu` re-evaluate "go to current" now that
					// `audioService` is set.
					supportInvalidateOptionsMenu();
					// When the service is paused on this track's item, the time starts blinking
					// straight away rather than waiting for a state broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem playItem = playlist.getCurrentItem();
						// Blink the time if paused on this same item
						if (playItem != null && playItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					Playlist newPlaylist = audioService.getPlaylist();
					// A screen with no playlist adopts the service's one only if it is non-empty,
					// has player type 2 and is owned by this class. For example, an
					// `ownerClassName` equal to this class's name takes the playlist and shows its
					// current index.
					if (newPlaylist != null && newPlaylist.size() > 0 && audioService.playerType == 2) {
						String activityName = Podcast39818_Episode.this.getClass().getName();
						if (activityName.equals(newPlaylist.ownerClassName) || activityName.contains(newPlaylist.ownerName)) {
							playlist = newPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference makes every service-dependent path fall back to its null
			// branch.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// `cacheBound` is set even when the reference is null, so `onStop` still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39818_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						boolean isAudioPlaying = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						// The saved position is restored only when the service is not on this
						// track. Otherwise the live position set by `updateSeekBar` would be
						// overwritten.
						if (audioService == null || !isAudioPlaying) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	//region Runnables

	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while playing. It stops once the service pauses, the service
			// is gone, or `onStop` clears `seekBar`.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isAudioPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;
				// Ticks for other tracks still reschedule but leave the bar untouched.
				if (isAudioPlaying) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatDurationMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000);
				}
			}
		}
	};

	//endregion

	//----------------------------------------------------------------------------------------------
	//region Broadcast-receivers


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
				// Handles only player type 2 with an item attached. Anything else returns the
				// controls to idle.
				if (playerType == 2 && playlist != null && currentItem != null) {
					// "Playing here" means the playlist's current index is the shown track and the
					// broadcast item is the same as that current item.
					boolean isAudioPlaying = playlist.getCurrentIndex() == trackIndex
							&& currentItem.isSameAs(playlist.getCurrentItem());
					if (isAudioPlaying) {
						applyPlaybackState(AudioService.PlaybackState.valueOf(state));
						if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
							// The "go to current" item is updated only when playback starts.
							updateGotoItem();
						}
					} else {
						resetProgress();
						setPlayPauseVisible(false);
						stopBlink();
					}
				} else {
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				// Position events for other files are ignored. A matching one moves the bar and
				// label and saves the position to the cache.
				if (isCurrentUri(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatDurationMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown on this screen
            } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index changed.
                if (trackIndex != Podcast39818_Episode.this.trackIndex && isPlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shown only while the playback service is bound.
                    setStatus(CacheItem.CacheItemStatus.ERROR);
                }
            }
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long downloadProgress = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
						// With a known total, the byte counts are converted to ints for the
						// ProgressBar. With an unknown total, only the downloaded byte count is
						// shown as text.
						if (totalSize > 0) {
							// For example, 500 of 1000 bytes shows the formatted "x of y" text and
							// fills half of the download bar.
							String status = TimeFormatter.formatByteProgress(context, downloadProgress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(status);

							int progress = TimeFormatter.toIntExact(downloadProgress);
							int max = TimeFormatter.toIntExact(totalSize);
							setDownloadProgress(progress, max);
						} else {
							String status = TimeFormatter.formatByteSize(context, downloadProgress, context.getString(R.string.downloading_x_bytesize));
							setStatusText(status);
						}
						// Refreshed after every progress event, so the menu tracks status changes
						// during the download.
						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatus(CacheItem.CacheItemStatus.CANCELLED);
						// The download bar is hidden, and the menu then offers download again if
						// `canDownload` allows it.
						hideDownloadProgress();

						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A non-empty message from the downloader is shown. Otherwise the
							// generic ERROR status is used.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheItem.CacheItemStatus.ERROR);
						}

						hideDownloadProgress();
						updateDownloadItems();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
				if (file != null) {
					// Reacts only to the two cache files this screen loads.
					if (file.equals("audio_cache.dat")
							|| file.equals("Podcast39818_cache.dat")) {
						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// A finished or already-cached file hides the bar and marks the episode
						// DOWNLOADED. `persistStatus` stores the playback position with the status
						// when the service is on this track.
						hideDownloadProgress();
						updateDownloadItems();
						setStatus(CacheItem.CacheItemStatus.DOWNLOADED);
						persistStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// The "deleted" text stays for 4500 ms before the real status replaces it.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// After the delay, the status line reflects what is happening
									// then: playing, paused, or the cache's status.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheItem.CacheItemStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheItem.CacheItemStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												CacheItem.CacheItemStatus status = audioCacheService.getItem(getCurrentUri());
                                                setStatus(status);
											}
                                        }
									} else {
										if (audioCacheService != null) {
											CacheItem.CacheItemStatus status = audioCacheService.getItem(getCurrentUri());
                                            setStatus(status);
										}
									}
									// Runs after the delay, so the download and delete items
									// reflect the removed cache entry.
									updateDownloadItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast39818_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// Unlike the downloader's CANCELLED event, this one leaves the download
						// bar as it is.
						setStatus(CacheItem.CacheItemStatus.CANCELLED);
						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// A non-empty message from the cache service is shown. Otherwise the
							// generic ERROR status is used.
							setStatusText(context.getString(R.string.error_message, error));
						} else {
							setStatus(CacheItem.CacheItemStatus.ERROR);
						}
						updateDownloadItems();
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String statusName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
						if (statusName != null) {
							// The extra carries a status enum name, which is turned back into the
							// enum for display.
							CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusName);
							setStatus(status);
                            updateDownloadItems();
						}
					}
				}
            }
        }
    }

    //endregion Broadcast-receivers

}
