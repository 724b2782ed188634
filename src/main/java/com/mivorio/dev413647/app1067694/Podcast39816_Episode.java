/*
 * Shows one podcast episode from a shared playlist and drives its playback through a bound
 * AudioService and its download and cache state through a bound AudioCacheService. onStart picks
 * up the playlist, loads the episode index from saved state or the launching intent, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them. loadTrack fills the views for one index, and the service callbacks, broadcasts
 * and the once-a-second progressUpdater keep the status text, seek bar, play and pause buttons and
 * menu items in step. The state they share is playlist, trackIndex, audioService and cacheService,
 * and each may be null at any time because the services connect asynchronously and are dropped in
 * onStop. The playlist handed to the audio service is marked with player type 2, and state
 * broadcasts for any other type reset this screen to its idle look.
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
 * Detail screen for a single episode; the fields below hold the bound services, the playlist and
 * shown index, cached view references and the menu items whose visibility is recomputed as cache
 * and playback state change.
 */
public class Podcast39816_Episode extends MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * The ids 11 to 19 only need to be distinct from each other inside the context menu;
	 * addMenuItem uses them to avoid adding the same entry twice and onContextItemSelected
	 * switches on them.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Set in onServiceConnected from the binder's reference and cleared on disconnect and in
	 * onStop, so every use in this class checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * True only once the connection callback has delivered a service, whereas audioBindRequested
	 * is set as soon as bindService is called; onStart needs both false before binding, so a
	 * pending bind is not repeated.
	 */
	private boolean audioBound;
	/**
	 * Lets onStop unbind a connection whose callback has not arrived yet; both flags are cleared
	 * together there.
	 */
	private boolean audioBindRequested;

	private AudioCacheService cacheService;
	/**
	 * Set on connection even if the binder's reference yields null, so onStart then goes to its
	 * else-if branch and only touches the service when cacheService is non-null.
	 */
	private boolean cacheBound;
	/**
	 * Marks that startService and bindService were issued for the cache; onStop clears it so the
	 * next onStart binds again.
	 */
	private boolean cacheStarted;

	/**
	 * Taken from Podcast39816_PlaylistManager or adopted from the audio service; when the service
	 * holds an equivalent list, its own instance replaces this one so getCurrentIndex follows the
	 * service.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode, -1 while none is loaded; loadTrack changes it only for an index
	 * whose item exists, and it is saved under the key "Track".
	 */
	private int trackIndex = -1;

	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Static, so shared by all instances of this screen; gates the download entries in both the
	 * options menu and the context menu.
	 */
	private static boolean downloadsEnabled;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is overwritten in onStart from PodcastPreferences; the play button and
	 * MENU_PLAY use it, while MENU_STREAM forces STREAM.
	 */
	private PlaybackMode activityPlayMode = PlaybackMode.STREAM;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists, which is
	 * why every updater checks them.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Created on the thread that builds the activity, so the delayed status restore after a delete
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on every blink tick; the next tick applies the opposite visibility.
     */
    private boolean blinkVisible;
	/**
	 * Each tick toggles the current-time text between visible and invisible; the tick is skipped
	 * until that view has been looked up, and onDestroy stops the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
        }
	});

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks up this activity's index; loadTrack passes it to
     * ActivityLookup.getActivityTitle.
     */
    int analyticsId = -1;
    /**
     * ARGB colour, mostly opaque white by default, used to tint the play and pause icons and the
     * header texts; applyToolbarColor replaces it with a theme text colour or an accent swatch.
     */
    private int progressUpdaterColor = 0xdfffffff;

	/**
	 * Reconciles playlists on connect: if the service holds an equivalent list this screen adopts
	 * the service's instance, if the service is empty or idle it receives this list, and if it is
	 * preparing, playing or paused another list it is left alone so this screen does not interrupt
	 * that playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the service instance is read from its reference
			// and may come back null.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			// Returning here leaves audioBound false, so the next onStart binds again.
			if (audioService == null) {
				return;
			}
			audioBound = true;
			// Runs before the playlist checks, so the seek bar reflects the service's live
			// position only when it already holds an equivalent list on the same track; otherwise
			// it falls back to the cached position.
			refreshPlayback();
			if (playlist != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					// Taking the service's instance keeps getCurrentIndex in step with what the
					// service plays.
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
					} else if (current.playbackState != AudioService.PlaybackState.Preparing
							&& current.playbackState != AudioService.PlaybackState.Playing
							&& current.playbackState != AudioService.PlaybackState.Paused) {
						// Only reached when the service's list is not preparing, playing or
						// paused, so no running playback is replaced.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to recompute the goto item now that the service's
				// list is known.
				supportInvalidateOptionsMenu();
				// When the service's current item is the one shown and it is paused, blinking
				// stops so the paused time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
				// Returning here skips the adoption branch below, which is only for a screen that
				// has no playlist yet.
				return;
			}
			// No playlist yet: adopt the service's playlist if it belongs to this podcast
			Playlist current = audioService.getPlaylist();
			// Adoption needs a non-empty list of player type 2 whose owner matches this class
			// either by exact class name or by the owner name appearing anywhere inside this
			// class's fully qualified name.
			if (current != null && current.size() > 0 && audioService.playerType == 2) {
				String className = getClass().getName();
				if (className.equals(current.ownerClassName) || className.contains(current.ownerName)) {
					playlist = current;
					// Shows the episode the service is on, which also sets trackIndex.
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the connection is lost, not on unbindService, so onStop
			// clears the same fields itself.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect it selects the cache files, then shows the cached status and, unless the audio
	 * service is already on this track, the saved position for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			// Set even when the reference is empty, so onStart then only re-selects files when
			// cacheService is non-null.
			cacheBound = true;
			if (cacheService != null) {
				// The same two calls are repeated in onStart when the service is already bound,
				// and the LOADED broadcast is accepted for either of these file names, so keep all
				// three in step.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39816_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						if (audioService != null) {
							// When the audio service is on this exact track its live position
							// wins, so the cached progress is not applied over it.
							if (!(playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex)) {
								updateProgressFor(item.uri);
							}
						} else {
							updateProgressFor(item.uri);
						}
					}
					// Menu entries depend on cache state that was unknown before the connection.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	protected boolean isParentReachable() {
		// The string argument is passed through to the checker unchanged.
		return parentResolver.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
        // Returns the parent class names from the string-array resource, one entry per name.
        String[] res = getResources().getStringArray(R.array.activity_000_classes);
        return res;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39816_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

	@Override
	protected void setContentView() {
		// The base class calls this hook to inflate the episode layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39816_activity_title);

	    // The controls are supplied through a ViewStub; setInflatedId(-1) passes View.NO_ID, so
	    // the inflated layout keeps its own root id.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
	        View view = stub.inflate();
	        if (view == null) {
	        	stub.setVisibility(View.GONE);
	        }
	    }

		// Button lookups are cached in fields, and the null checks let a layout without these
		// buttons still work.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// The buttons container is long-pressable here, and updatePlayPauseButtons later gives it
		// a click listener that toggles play and pause.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // The lookup runs once; the index is reused by loadTrack.
        if (analyticsId == -1) {
            analyticsId = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39816");
        }

		// The index saved in onSaveInstanceState is restored here; onStart then loads it once the
		// playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast39816_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// The same ad loading is repeated in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply the default control color from the toolbar theme
		applyToolbarColor(-1);
	}

	/**
	 * Passing -1 derives the colour from the toolbar theme's text colour with text alpha applied;
	 * if that theme attribute resolves to 0 the previous colour is kept. Any other value is used
	 * as is. The result tints both icons and five header text views.
	 */
	private void applyToolbarColor(int color) {
        if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				progressUpdaterColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, toolbarThemeId));
			}
        } else {
			progressUpdaterColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colour with the tint.
			imageView.setColorFilter(progressUpdaterColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(progressUpdaterColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(progressUpdaterColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(progressUpdaterColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(progressUpdaterColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(progressUpdaterColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(progressUpdaterColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
		// -1 means no toolbar swatch, and then the backgrounds are left unchanged.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// An accent of -1 makes applyToolbarColor fall back to the toolbar theme's text colour.
		applyToolbarColor(accentSwatch);
	}

	@Override
	public void onStart() {
		// Order matters: the playlist and episode come first, then the play mode, service bindings
		// and receivers, and refreshPlayback last.
		super.onStart();

		// A playlist kept across stop and start is reused; only a missing one is fetched from the
		// manager.
		if (playlist == null) {
            playlist = Podcast39816_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A kept or restored index wins over the intent, so returning to this screen shows the
			// same episode.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// -1 is the default when the intent has no TRACK_INDEX extra, and then nothing
					// is loaded.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

        // Read on every start so a change made in PodcastPreferences applies when returning.
        activityPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindService delivers this
        // intent to onBind rather than onStartCommand.
        if (!audioBound && !audioBindRequested) {
        	audioBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound; a started service keeps running after
        // onStop unbinds, and BIND_IMPORTANT asks for higher priority for it while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
        	Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39816_cache.dat");
		}

		// Register receiver for asynchronous messages from the service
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

        if (downloadReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloadReceiver = new FileDownloaderReceiver();
        	if (downloadReceiver != null) {
        		broadcastManager.registerReceiver(downloadReceiver, filter);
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

	    // With audioService cleared by onStop this does nothing for the audio side until the
	    // connection callback calls it again.
	    refreshPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// setIntent makes later reads of getIntent see the new TRACK_INDEX; the old playlist is
		// kept when the manager returns null.
		if (newIntent != null) {
			setIntent(newIntent);
            Playlist current = Podcast39816_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				playlist = current;
			}
			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stopping releases both services and all receivers; the cache save runs first while
	 * cacheService is still set.
	 */
	@Override public void onStop() {
		super.onStop();

		// Request the current cache to be saved to storage
		AudioCacheService.requestSaveCache(this, cacheService);

		// Either flag triggers unbinding, covering a bind whose callback never arrived.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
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

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The lookup helpers find these views again on next use.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stopping the timer before super ensures no tick touches views after destruction.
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
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Captures the items that other methods toggle later; share is pinned as an action with an
     * icon, or removed when sharing is off.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * goto shows only when the service holds this playlist, it has a current index and that index
	 * differs from the shown one; for example playing index 3 while showing 5 gives visible,
	 * showing 3 gives hidden. Download shows for a remote, uncached episode that canDownload
	 * accepts, cancel while it is queued or downloading, and delete when a remote episode is
	 * cached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible((sameList && index != -1 && index != trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null && item.isRemote() && !cacheService.hasEntry(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasEntry(getCurrentUri()));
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
		switch (item.getItemId()) {
		    case R.id.rewind:
		    	// Rewind needs the service to hold this playlist but not necessarily this track.
		    	if (isPlaylistActive()) {
		            audioService.seekTo(0);

		            if (cacheService != null) {
		            	if (playlist != null) {
			                AudioItem audioItem = playlist.getCurrentItem();
			                if (audioItem != null) {
			    		        // The reset is stored for the playlist's current item, the one the
			    		        // service plays, which may differ from the shown episode.
			    		        cacheService.setProgress(audioItem.uri, 0);
			                }
		            	}
		            }

		            SeekBar seekBar = getSeekBar();
		            // The seek bar only belongs to the playing track when the service is on the
		            // shown index.
		            if (seekBar != null && isPlayingThisTrack()) {
		            	seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
		            }
		    	}
				return true;

	        case R.id.goto_current_track:
	        	if (playlist != null) {
		    		int current = playlist.getCurrentIndex();
		    		if (current != -1) {
	                    // Jumps the screen to the episode the playlist marks as current.
	                    loadTrack(current);
		    		} else {
		            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    		}
	        	} else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	            return true;

		    case R.id.preferences:
		    	startActivity(new Intent(this, PodcastPreferences.class));
		    	return true;

		    case R.id.download:
		    	// When bound the service is called directly; otherwise the same request goes out
		    	// as a DOWNLOAD intent with AUTOPLAY false, matching the false argument here.
		    	if (cacheService != null) {
		    		cacheService.requestDownload(getCurrentUri(), false);
				} else {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
			    	intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
			        startService(intent);
				}
		    	return true;

		    case R.id.cancel_download:
		    	if (cacheService != null) {
		    		// Cancelling requires the bound service; without it the selection does
		    		// nothing.
		    		cacheService.cancelDownload(getCurrentUri());
		    	}
		    	return true;

		    case R.id.delete:
		    	if (cacheService != null) {
		    		// When unbound, a DELETE intent for the same URI carries the request instead.
		    		cacheService.deleteCachedFile(getCurrentUri());
		    	} else {
		    		Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
		    		startService(intent);
		    	}
		    	return true;

		    case R.id.stop:
				// STOP is only sent when the service holds this playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.share: {
				// Falls back to the activity title when there is no playlist.
				String show = getTitle().toString();
				if (playlist != null) {
					String text = "";
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						String title = current.title;
						String artist = current.artist;
						String album = current.album;
						String date = current.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// Builds "title (artist, album, date)" from whichever parts exist,
						// skipping a date that DateParser cannot parse; the URI is then appended
						// after a space.
						if (hasArtist || hasAlbum || hasDate) {
							StringBuilder sb = new StringBuilder(title);
							sb.append(" (");
							if (hasArtist) {
								sb.append(artist);
								if (hasAlbum) {
									sb.append(", ");
									sb.append(album);
								}
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (hasAlbum) {
								sb.append(album);
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									sb.append(DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							sb.append(")");
							title = sb.toString();
						}
						StringBuilder sb = new StringBuilder(title);
						sb.append(" ");
						sb.append(current.uri);
						text = sb.toString();
					}
					show = text;
				}
				// Shares plain text through ACTION_SEND, wrapped in the listening_to string.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, show));
				startActivity(shareIntent);
				return true;
			}

	        default:
	            return super.onOptionsItemSelected(item);
		}
	}


	private static void addMenuItem(ContextMenu menu, int id, int title) {
		// Adds only when the id is absent, so entries already present are not duplicated; group 0
		// and order 0 keep insertion order.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);

		// The menu title and entries are only set for a non-null menu.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are only built when the cache service is bound and a playlist exists.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null && item.isRemote() && !cacheService.hasEntry(getCurrentUri()));
			// Remote and not yet cached: offers download options, cancel, stream, pause and stop
			// as the current state allows.
			if (cacheable) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean streamItem = false;
				CacheItemStatus status = null;
				String uri = getCurrentUri();
				if (cacheService != null) {
					status = cacheService.getItem(uri);
					// Stream is offered only when the cache status is none of these active states.
					if (status == CacheItemStatus.STREAMING
							|| status == CacheItemStatus.DOWNLOADING
							|| status == CacheItemStatus.DOWNLOADED
							|| status == CacheItemStatus.PLAYING
							|| status == CacheItemStatus.PAUSED) {
						streamItem = false;		//Playing item - don't give option
					} else {
						streamItem = true;		//Not playing item - give option to play
					}
				} else {
					status = CacheItemStatus.NONE;
					streamItem = false;
				}
				if (streamItem) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause needs the service on this track and actually playing; stop also accepts
				// paused.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isPlayingThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			// Uses the seekBar field, which may not have been looked up again since onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the episode has a cache entry, whichever branch ran
			// above.
			if (cacheService.hasEntry(getCurrentUri())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// MENU_STREAM forces STREAM, while MENU_PLAY uses the preferred mode.
		case MENU_STREAM:
			playWithMode(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PLAY:
			playWithMode(activityPlayMode);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PAUSE:
			// Pausing only applies when the service is on the shown track.
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;

		case MENU_STOP:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case MENU_REWIND:
	    	if (isPlaylistActive()) {
	            audioService.seekTo(0);

	            if (cacheService != null) {
	            	if (playlist != null) {
		                AudioItem audioItem = playlist.getCurrentItem();
		                if (audioItem != null) {
		    		        cacheService.setProgress(audioItem.uri, 0);
		                }
	            	}
	            }

	            SeekBar seekBar = getSeekBar();
	            if (seekBar != null && isPlayingThisTrack()) {
	            	seekBar.setProgress(0);
	            	setCurrentTimeText("0:00");
	            }
	    	}
			return true;

		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A request id from RequestCodes.next() is given to the pending intent that
					// plays this episode once the download completes.
					int downloadId = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast39816.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadId);
					if (cacheService != null) {
						// Bound path passes the pending intent directly; the unbound path sends it
						// as AUTOPLAY_INTENT with AUTOPLAY true.
						cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
				    	intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
				    	intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", autoPlayIntent);
				        startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case MENU_DOWNLOAD:
			if (cacheService != null) {
				// Same download request as the options-menu entry, without autoplay.
				cacheService.requestDownload(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	// Utility methods

	private SeekBar getSeekBar() {
		// Looked up lazily and cached; refreshPlayback and onStop reset the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		return seekBar;
	}

	private boolean isPlaylistActive() {
		// True when the service holds an equivalent playlist, whichever track it is on.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares with the playlist's own current index, not the service's trackIndex.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlayingThisTrack() {
		// True when the service holds this playlist and its trackIndex is the shown one; it does
		// not check whether audio is actually playing, so paused or stopped also count.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
	}


	// Download queue management methods

	private boolean canDownload(String uri) {
		// Refuses when the cache is unbound or the episode is queued, downloading, downloaded or
		// playing; any other status, such as NONE, STREAMING or PAUSED, allows a download.
		if (cacheService == null) return false;
		CacheItemStatus status = cacheService.getItem(uri);
		if (status == CacheItemStatus.QUEUED ||
				status == CacheItemStatus.DOWNLOADING ||
				status == CacheItemStatus.DOWNLOADED ||
				status == CacheItemStatus.PLAYING) return false;
		return true;
	}

	private boolean isDownloading(String uri) {
		// Only the DOWNLOADING status counts here; QUEUED returns false.
		if (cacheService == null) return false;
		CacheItemStatus status = cacheService.getItem(uri);
		if (status == CacheItemStatus.DOWNLOADING) return true;
		return false;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		CacheItemStatus status = cacheService.getItem(uri);
		// Used by the options and context menus to show cancel for both waiting and active
		// downloads.
		if (status == CacheItemStatus.QUEUED ||
				status == CacheItemStatus.DOWNLOADING) return true;
		return false;
	}


	// Audio Player & Cache Player UI controller methods
	// Methods that affect the current state of the player.

	private void pausePlayback() {
		// Only pauses when the service is on the shown track, so tapping pause on another
		// episode's screen has no effect.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {

				//Update download queue current item here, to ensure it takes effect early
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheItemStatus.PAUSED);
				}

				// PAUSE goes through startService, so it reaches onStartCommand of the running
				// service.
				Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns the seek bar position in milliseconds, matching the max set from duration times
	 * 1000, or 0 when there is no seek bar.
	 */
	private int getSeekProgress() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * The service gets this playlist and autostart before any intent is sent, so the PLAY intent's
	 * TRACK_INDEX refers to this list. Local and content URIs play directly. Remote episodes that
	 * are not live streams play from the cache if present, stream in STREAM mode, and otherwise are
	 * queued for download with autoplay. Live streams and assets get no action here.
	 */
	private void playWithMode(PlaybackMode mode) {
		// An invalid index does nothing. Every PLAY intent below carries TRACK_INDEX, PLAYER_TYPE
		// 2 and SEEK_TO from the seek bar, and the same position is written to the cache; for
		// example a seek bar at 90000 sends SEEK_TO 90000 and stores 90000 for the URI.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this list and setActive(true) before the intent, so the PLAY
				// index refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isResource()) {
					Intent service = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					service.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);

					if (cacheService != null) {
						cacheService.setProgress(audioItem.uri, seekTo);
					}
					// The status is set before the service reports back, so the screen reacts to
					// the tap immediately.
					setStatus(CacheItemStatus.PLAYING);

					startAudioService(service);
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (cacheService != null) {
						// A cached copy plays regardless of mode.
						if (cacheService.hasEntry(audioItem.uri)) {
							Intent service = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
							service.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							service.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);

							cacheService.setProgress(audioItem.uri, seekTo);
							// Shows STREAMING when the service is already streaming this same URI,
							// otherwise PLAYING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatus(CacheItemStatus.STREAMING);
							} else {
								setStatus(CacheItemStatus.PLAYING);
							}

							startAudioService(service);
							return;
						}

						// Otherwise, if it's not cached, decide whether to start streaming or downloading

						// If the play mode is STREAM, we should stream immediately
						if (mode == PlaybackMode.STREAM) {
							Intent service = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
							service.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							service.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekTo);

							cacheService.setProgress(audioItem.uri, seekTo);
							// The reverse of the cached case: PLAYING only when the service is
							// already playing this URI locally, otherwise STREAMING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
								setStatus(CacheItemStatus.PLAYING);
							} else {
								setStatus(CacheItemStatus.STREAMING);
							}

							startAudioService(service);
							return;
						}

						// Otherwise, start downloading the file for playback unless it is already
						// downloading
						if (canDownload(audioItem.uri)) {
							String uri = audioItem.uri;
							// An empty URI cannot be requested.
							if (uri == null || uri.length() < 1) return;
							if (CachePrefs.isExternalStorageAvailable()) {
								// The seek position is stored before requesting the download with
								// the true argument.
								cacheService.setProgress(audioItem.uri, getSeekProgress());
								boolean downloading = cacheService.requestDownload(uri, true);
								if (!downloading) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	// Status management methods

	private String getCurrentUri() {
		// Returns an empty string rather than null when there is no playlist or no item at
		// trackIndex.
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	private boolean isCurrentUri(String uri) {
		// Null and empty URIs never match, even when getCurrentUri itself returns an empty string.
		if (uri == null || uri.length() < 1) return false;
		return (uri.equals(getCurrentUri()));
	}

	private void setStatus(CacheItem.CacheItemStatus status) {
		if (statusText == null) {
	        statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
        	// STOPPED and READY clear the text; every other status shows its display string.
        	if (status == CacheItemStatus.STOPPED || status == CacheItemStatus.READY) {
        		statusText.setText("");
        	} else {
        		statusText.setText(status.toDisplayString(this));
        	}
		}
	}

	/**
	 * NONE stands in for an unbound cache service.
	 */
	private CacheItem.CacheItemStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getItem(uri);
		} else {
			return CacheItemStatus.NONE;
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

	/**
	 * Looked up lazily like the other views, then hidden.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int index) {
		// An index without an item leaves trackIndex and the views unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
		        trackIndex = index;
		        String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsed date becomes a relative string at minute resolution, such as an
					// abbreviated "2 days ago"; an unparseable date is shown as stored.
					Date d = DateParser.parse(item.date);
					
					Date now = new Date();
					if (d != null) {
						// Set as a 'friendly relative date'
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// If the date could not be parsed, display it as-is
						date = item.date;
					}
				}
		        TextView textView = (TextView) findViewById(R.id.title_text);
		        if (textView != null) {
		            textView.setText(title);
		        }

		        textView = (TextView) findViewById(R.id.track_text);
		        if (trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a playlist of 12 reads "1 of 12".
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
			        	textView.setText(trackText);
			        	textView.setVisibility(View.VISIBLE);
					}
		        } else {
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        }

		        textView = (TextView) findViewById(R.id.date_text);
		        if (date != null && date.length() > 0) {
					if (textView != null) {
			        	textView.setText(date);
			        	textView.setVisibility(View.VISIBLE);
					}
		        } else {
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        }

		        textView = (TextView) findViewById(R.id.description_text);
		        if (textView != null) {
		        	// A null description shows the no_description string instead.
		        	if (description != null) {
		        		textView.setText(description);
		        	} else {
		        		textView.setText(getString(R.string.no_description));
		        	}
		        }

		        TextView heading = (TextView) findViewById(R.id.artist_heading);
		        View line = findViewById(R.id.artist_line);
		        textView = (TextView) findViewById(R.id.artist_text);
		        if ("".length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.VISIBLE);
		        	}
		        	if (textView != null) {
		        		textView.setText("");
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

		        updateStatusFor(item.uri);
		        // The download bar stays only while this episode is downloading.
		        if (getCacheStatus(item.uri) != CacheItemStatus.DOWNLOADING) {
		        	hideDownloadProgress();
		        }

		        // duration is in seconds and the seek bar works in milliseconds, so 1800 seconds
		        // gives a max of 1800000; an unknown duration of 0 keeps the previous max.
		        if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
		        // Cached progress and menus are applied first, and syncPlaybackState runs last so
		        // live service state overrides the cached status.
		        updateProgressFor(item.uri);

		        updateGotoMenuItem();
		        updateCacheMenuItems();

		        syncPlaybackState();

				getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Visible when the service holds this playlist and its current index differs from the shown
	 * one; the menu is invalidated only on a change, so repeated calls cost nothing.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			boolean visible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive()) {
					visible = !isCurrentTrack();
				}
			}
			if (currentVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				this.supportInvalidateOptionsMenu();
			}
		}		
	}

	/**
	 * Mirrors the options-menu rules, except that cancel here shows only while DOWNLOADING;
	 * onPrepareOptionsMenu recomputes every item on the invalidation that follows a change.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null && item.isRemote() && !cacheService.hasEntry(uri));
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = (cacheable && canDownload(uri));
				if (currentVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = (cacheable && isDownloading(uri));
				if (currentVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean visible = (item != null && item.isRemote() && cacheService.hasEntry(getCurrentUri()));
				if (currentVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		// One invalidation covers all three items.
		if (invalidate) {
			this.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Falls back to the given status when the cache is unbound or reports NONE; for example an
	 * unknown episode that starts playing shows PLAYING.
	 */
	private CacheItemStatus getStatusOrDefault(String uri, CacheItemStatus defaultStatus) {
		CacheItemStatus status = CacheItemStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getItem(uri);
		}
		if (status == CacheItemStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Applies the service's current state to the screen the same way the STATE_CHANGED handler
	 * does; the buttons follow isPlaying alone, and Preparing shows buffering only for a remote
	 * episode that has no cache entry.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
	        updatePlayPauseButtons(playing);
	        AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlayback();
				startBlinking();
				setStatus(getStatusOrDefault(getCurrentUri(), CacheItemStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatus(CacheItemStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatus(getStatusOrDefault(getCurrentUri(), CacheItemStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.hasEntry(item.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Without the cache service the status text keeps its previous value.
	 */
	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheItemStatus state = cacheService.getItem(uri);
			setStatus(state);
		}
	}

	/**
	 * The cache returns the saved position for the URI. Values above 0 move the seek bar, and 0
	 * resets it.
	 */
	private void updateProgressFor(String uri) {
		if (cacheService != null) {
			// Values above 0 raise the max when needed; a seek bar still at its default max of 100
			// with a saved 95000 gets max 95000 before the progress is set.
			int progress = cacheService.indexOf(uri);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatDurationMillis(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Also clears the current-time text even when no seek bar exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshPlayback() {
        // The seek bar is looked up on every call, which also restores the field after onStop
        // cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        	boolean isCurrentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
        	// The live path needs the service prepared and on this track; otherwise the position
        	// saved in the cache is shown.
        	if (audioService.isPrepared() && isCurrentTrack) {
		        seekBar.setMax(audioService.getDuration());
		        int currentPosition = audioService.getCurrentPosition();
		        if (currentPosition > 0) {
		        	seekBar.setProgress(currentPosition);
		        	setCurrentTimeText(TimeFormatter.formatDurationMillis(currentPosition));
		        } else {
		        	seekBar.setProgress(0);
		        	setCurrentTimeText("0:00");
		        }
		        int duration = audioService.getDuration();
		        if (duration > 0) {
        	        setTotalTimeText(TimeFormatter.formatDurationMillis(duration));
		        } else {
		        	setTotalTimeText("0:00");
		        }
	        	if (audioService.isPlaying()) {
		        	// Starts the once-a-second progressUpdater loop on the UI thread while
		        	// playing.
		        	seekBar.postDelayed(progressUpdater, 1000);
		        }
        	} else {
        		// Fall back to the position saved in the cache for this episode
        		AudioItem item = null;
        		if (playlist != null) {
        			item = playlist.getItem(trackIndex);
        		}
        		if (cacheService != null && item != null) {
        			int currentPosition = cacheService.indexOf(item.uri);
        	        if (currentPosition > 0) {
        	        	seekBar.setProgress(currentPosition);
        	        	setCurrentTimeText(TimeFormatter.formatDurationMillis(currentPosition));
        	        } else {
        	        	seekBar.setProgress(0);
        	        	setCurrentTimeText("0:00");
        	        }
    			} else {
		        	// No cache or no item means there is no saved position to show.
		        	seekBar.setProgress(0);
    			}
        	}

			// The listener is replaced on every refresh; a user drag seeks the service only when
			// it is on this track, but always updates the time text and the cached position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
						    audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatDurationMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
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

	        // The pause button shows only when the service is playing this exact track.
	        boolean playing = audioService.isPlaying();
	        updatePlayPauseButtons(playing && isCurrentTrack);
        }
	}

	/**
	 * Exactly one of the two buttons is visible, and the container's click listener toggles to the
	 * opposite action.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
	        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looked up lazily on first use.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}		
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Plays the shown episode in the preferred mode.
	 */
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playWithMode(activityPlayMode);
			getActivityTitleForAnalytics();
		}
		
	}

	/**
	 * Pauses only if the shown episode is the one loaded in the service.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}

	private void startAudioService(Intent intent) {
		// startService keeps playback going after onStop unbinds; the bind with the same intent
		// sets audioBindRequested so onStop releases it, and an existing binding just refreshes
		// the seek bar.
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Stopping does not reset visibility, so the text keeps whatever state the last tick left.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Blinking starts only once the current-time view has been looked up, and the view is made
	 * visible as the timer starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}


	// Broadcast receiver methods, for audio service and cache service

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
    	public void onReceive(Context context, Intent intent) {
	        // Except LOADED, every action is ignored unless its FROM_URI or FILE equals the shown
	        // episode's URI.
	        final String action = intent.getAction();
	        if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
	        	if (filename != null) {
		        	// Either file name counts, matching the two names passed to the cache service
		        	// on connect and in onStart.
		        	if (filename.equals("audio_cache.dat") || filename.equals("Podcast39816_cache.dat")) {
						updateCacheMenuItems();
		        	}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
						updateCacheMenuItems();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
						// The finished download hides the progress bar, refreshes the menu items
						// and shows DOWNLOADED.
						hideDownloadProgress();
						updateCacheMenuItems();

						setStatus(CacheItemStatus.DOWNLOADED);
         	   			
         	   			// The downloaded status is stored together with the service's current
         	   			// position when the service plays this episode. The -1 start value marks
         	   			// "not playing this episode", and then only the status is written.
         	   			if (from != null) {
         	   				if (cacheService != null && playlist != null) {
         	   					int progress = -1;
         	   					if (isPlayingThisTrack()) {
         	   						progress = audioService.getCurrentPosition();
         	   					}
         	   					if (progress != -1) {
     	   							cacheService.setProgressAndStatus(from, progress, CacheItemStatus.DOWNLOADED);
 	   							} else {
     	   							cacheService.setStatus(from, CacheItemStatus.DOWNLOADED);
             	   				}
         	   				}
         	   			}
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
	        	// Shows a deleted message, then after 4500 ms restores the status from the service
	        	// state and toasts that the downloaded file was deleted.
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
						setStatusText(context.getString(R.string.status_deleted));

		        		// Restore the regular status after a delay
		        		if (handler != null) {
		        			// The runnable reads the service fields when it runs, since either may
		        			// have disconnected during the delay.
		        			handler.postDelayed(new Runnable() {
								@Override
								public void run() {
				        			if (audioService != null) {
				        				if (audioService.isPlaying()) {
				        					setStatus(CacheItemStatus.PLAYING);
				        				} else if (audioService.isPaused()) {
				        					setStatus(CacheItemStatus.PAUSED);
				        				} else if (cacheService != null) {
				        					setStatus(cacheService.getItem(getCurrentUri()));
				        				}
				        			} else if (cacheService != null) {
				        				setStatus(cacheService.getItem(getCurrentUri()));
				        			}
				        			updateCacheMenuItems();
								}
							}, 4500);
		        		}
						Toast.makeText(Podcast39816_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					// Cancel only updates the status and menu items; the download bar is hidden by
					// the FileDownloader CANCELLED broadcast.
					if (from.equals(getCurrentUri())) {
		        		setStatus(CacheItemStatus.CANCELLED);
						updateCacheMenuItems();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
		        		// A non-empty message is shown inside the error_message string; otherwise
		        		// the generic ERROR status.
		        		String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
		        		if (errorMessage != null && errorMessage.length() > 0) {
		        			setStatusText(context.getString(R.string.error_message, errorMessage));
		        		} else {
		        			setStatus(CacheItemStatus.ERROR);
		        		}
						updateCacheMenuItems();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	// This action identifies the episode by the FILE extra rather than FROM_URI.
	        	String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
	        	if (filename != null && filename.length() > 0) {
        			if (filename.equals(getCurrentUri())) {
	        			String statusText = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
	        			if (statusText != null) {
	        				// valueOf needs the STATUS extra to be the exact name of a
	        				// CacheItemStatus constant.
	        				CacheItemStatus newStatus = CacheItemStatus.valueOf(statusText);
							setStatus(newStatus);
							updateCacheMenuItems();
	        			}
        			}
	        	}
	        }
    	}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

	    @Override
    	public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // Progress with a known total shows "x of y" and fills the download bar, hiding it
	        // once complete reaches total; for example 5000000 of 20000000 bytes leaves it
	        // visible. A total of 0 shows only the bytes received so far.
	        if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
		        		long complete = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
		        		long total = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
		        		if (total > 0) {
		        			String progress = context.getString(R.string.downloading_x_of_y_bytesize);
		        			String statusText = TimeFormatter.formatByteProgress(context, complete, total, progress);
		        			setStatusText(statusText);
		        			int current = TimeFormatter.toIntExact(complete);
		        			int max = TimeFormatter.toIntExact(total);
		        			if (downloadProgress == null) {
	        					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		        			}
		        			if (downloadProgress != null) {
		        				downloadProgress.setMax(max);
		        				downloadProgress.setProgress(current);
		        				downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
		        			}
		        		} else {
		        			String progress = context.getString(R.string.downloading_x_bytesize);
		        			String statusText = TimeFormatter.formatByteSize(context, complete, progress);
		        			setStatusText(statusText);
		        		}
						updateCacheMenuItems();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	// A cancelled download resets the status, hides the bar and refreshes the menu
	        	// items.
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUri())) {
		        		setStatus(CacheItemStatus.CANCELLED);
		        		hideDownloadProgress();
						updateCacheMenuItems();
					}
	        	}
	        } else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
	        	if (from != null && from.length() > 0) {
					// Same error display as the cache receiver, plus hiding the download bar.
					if (from.equals(getCurrentUri())) {
		        		String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
		        		if (errorMessage != null && errorMessage.length() > 0) {
		        			setStatusText(context.getString(R.string.error_message, errorMessage));
		        		} else {
		        			setStatus(CacheItemStatus.ERROR);
		        		}
		        		hideDownloadProgress();
						updateCacheMenuItems();
					}
	        	}
	        }
    	}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
    	public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // Fully applies the state only for player type 2 with a playlist, a current item, and
	        // the playlist's current index and item matching the shown episode; every other case
	        // resets this screen to not playing.
	        if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
	        	String statusText = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
	        	int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
	    		AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
	    		if (playerType == 2 && playlist != null) {
	    			if (currentItem != null) {
	    				if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
				        	// valueOf needs the STATE extra to be the exact name of a
				        	// PlaybackState constant.
				        	AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(statusText);
				        	updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

				        	if (audioState == AudioService.PlaybackState.Playing) {
	    						refreshPlayback();
	    						startBlinking();
	    						setStatus(getStatusOrDefault(getCurrentUri(), CacheItemStatus.PLAYING));
	    					} else if (audioState == AudioService.PlaybackState.Paused) {
	    						stopBlinking();
	    						setStatus(CacheItemStatus.PAUSED);
	    					} else if (audioState == AudioService.PlaybackState.Stopped) {
	    						resetProgress();
	    						startBlinking();
	    						setStatus(getStatusOrDefault(getCurrentUri(), CacheItemStatus.STOPPED));
	    					} else if (audioState == AudioService.PlaybackState.Preparing) {
	    						startBlinking();
	    						if (playlist != null) {
	    							AudioItem item = playlist.getItem(trackIndex);
	    							if (item != null && item.isRemote()) {
	    								if (cacheService == null || !cacheService.hasEntry(item.uri)) {
	    									setStatusText(getString(R.string.buffering));
	    								}
	    							}
	    						}
	    					}
				        	// Playback starting can change which episode is current, so the goto
				        	// item is rechecked.
				        	if (audioState == AudioService.PlaybackState.Playing) {
					        	updateGotoMenuItem();
					        }
	    				} else {
	    					resetProgress();
	    					updatePlayPauseButtons(false);
	    					startBlinking();
	    				}
	    			} else {
	    				resetProgress();
	    				updatePlayPauseButtons(false);
	    				startBlinking();
	    			}
	    		} else {
   					resetProgress();
   					updatePlayPauseButtons(false);
   					startBlinking();
	    		}
	        } else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
				// Matched by the FILE extra; the position is stored in the cache so reopening the
				// screen shows it.
				String from = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				if (isCurrentUri(from)) {
	        		int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
	        			seekBar.setProgress(seekPosition);
	        			setCurrentTimeText(TimeFormatter.formatDurationMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(from, seekPosition);
					}
				}
        	} else if ("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing. We don't use 'now playing' text in the player UI.
	        } else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it holds this playlist and the
				// index actually changed.
				int newIndex = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlaylistActive()) {
	                loadTrack(newIndex);
				}
        	} else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
        		// Only show the error while the audio service is still connected
        		if (audioService != null) {
        			setStatus(CacheItemStatus.ERROR);
        		}
        	}
    	}

	}


	// Supporting Runnables and runnable wrapper objects

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Does nothing once onStop has cleared seekBar and audioService, which ends the loop.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
		        	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		        	boolean isCurrentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
		        	// The position is only written when the service is on the shown track, but the
		        	// loop continues regardless.
		        	if (isCurrentTrack) {
						int currentPosition = audioService.getCurrentPosition();
				        if (currentPosition > 0) {
				        	seekBar.setProgress(currentPosition);
				        	setCurrentTimeText(TimeFormatter.formatDurationMillis(currentPosition));
				        } else {
				        	seekBar.setProgress(0);
				        	setCurrentTimeText("0:00");
				        }
					}

					// Re-posts itself every 1000 ms only while playing, so a pause or stop ends
					// the loop until refreshPlayback starts it again.
					if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
