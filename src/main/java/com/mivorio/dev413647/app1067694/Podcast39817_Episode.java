/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel a download or delete the cached file. In onStart it binds to
 * AudioService for playback and to AudioCacheService for cached files and saved positions, and it
 * registers three local broadcast receivers. In onStop it saves the cache, unbinds both services
 * and unregisters the receivers. Service callbacks and broadcasts are checked against the URI of
 * the shown track (currentTrackIndex into playlist). Matching ones update the status line, seek
 * bar, time labels, play/pause buttons and menu items. User actions reach the services as direct
 * calls when a service is bound, or as intents sent with startService.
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

import java.util.Date;

/**
 * Per-screen state: the shown playlist and track index, the two service references with their
 * bound and started flags, lazily found views, and the three receivers. onStop clears most of this
 * so that onStart can set it up again.
 */
public class Podcast39817_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this activity. isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Obtained in onCreate. All three receivers are registered and unregistered through it, so
	 * they only get broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are added only in onCreateContextMenu, through addMenuItemIfMissing, and matched
	 * in onContextItemSelected. They never appear in the options menu resource.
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
	 * Null until onCreateOptionsMenu runs. Visible only while the service is on this playlist but
	 * at a different track from the one shown.
	 */
	private MenuItem goToCurrentItem;
	/**
	 * Index into playlist of the episode on screen; -1 means none is shown yet. showTrack changes
	 * it only after finding an item at the new index, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int currentTrackIndex = -1;
	/**
	 * Either the list from Podcast39817_PlaylistManager or, once bound, the service's own Playlist
	 * instance when isSamePlaylist matches. In the second case getCurrentIndex and playbackState
	 * read the player's values.
	 */
	private Playlist playlist;

	/**
	 * Index of the podcast activity, looked up once in onCreate; -1 means it has not been looked
	 * up yet.
	 */
	int podcastNameId = -1;

	private boolean showShareOption = true;
	/**
	 * Mode that the play button and the context Play entry pass to playTrack. It is reloaded from
	 * preferences in every onStart.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	// Menu Items
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	/**
	 * All three are null until the options menu is created, and every code path that toggles them
	 * checks for null first.
	 */
	private MenuItem deleteItem;

	/**
	 * View references are found on first use. onStop sets statusText and seekBar back to null so
	 * that later lookups find them again.
	 */
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Used only to post the delayed status restore after a cached file has been deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play and pause icons and the time and status texts, kept until applyTextColors
	 * replaces it from the theme or the toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Static, so every instance shares it. When false, onPrepareOptionsMenu hides download, cancel
	 * and delete, and the context menu leaves out the two download entries.
	 */
	private static boolean cacheEnabled;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and set to null in onStop. A restart therefore registers fresh receivers
	 * instead of registering the same ones twice.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Listeners
	private Podcast39817_Episode.PlayClickListener playClickListener = new Podcast39817_Episode.PlayClickListener();
	/**
	 * Single instances reused by the two buttons and by buttonsView. updatePlayPauseButtons
	 * switches buttonsView between them.
	 */
	private Podcast39817_Episode.PauseClickListener pauseClickListener = new Podcast39817_Episode.PauseClickListener();

	// Broadcast Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Picks the branch from the intent action: state, position, track change or error from the
		 * audio service.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
				// Audio player state has changed - update UI
				String state = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");

				// Applies the state only when all of these hold: the broadcast is from player type
				// 2 (the value this activity binds and plays with), the playlist's current index
				// is the shown track, and the item is that playlist entry. Any other STATE_CHANGED
				// falls to the else branch and shows this page as idle.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons((serviceState == AudioService.PlaybackState.Playing));

					if (serviceState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						Podcast39817_Episode.this.stopBlinking();
						// While playing, a known cache status such as DOWNLOADED is shown in place
						// of PLAYING. PLAYING appears only when the cache reports NONE or is not
						// bound.
						setStatusState(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheItemStatus.PLAYING));
					} else if (serviceState == AudioService.PlaybackState.Paused) {
						// Paused makes the current time label blink until a Playing, Stopped or
						// Preparing state stops it.
						Podcast39817_Episode.this.startBlinking();
						setStatusState(CacheItem.CacheItemStatus.PAUSED);
					} else if (serviceState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						Podcast39817_Episode.this.stopBlinking();
						// Stopped moves progress back to 0:00. When the cache has no status, the
						// fallback is STOPPED, which setStatusState shows as an empty line.
						setStatusState(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheItemStatus.STOPPED));
					} else if (serviceState == AudioService.PlaybackState.Preparing) {
						Podcast39817_Episode.this.stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrackIndex);
							// Buffering is shown only for remote items that have no cache entry,
							// so they would be streamed. When the cache service is not bound, the
							// item is treated as uncached.
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasEntry(item.uri))) {
								Podcast39817_Episode.this.setStatusText(getString(R.string.buffering));
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentTrackVisibility();
					}
				} else {
					// The broadcast concerns another track or playlist, so this page shows the
					// play button, 0:00 and a steady time label.
					resetSeekBar();
					updatePlayPauseButtons(false);
					Podcast39817_Episode.this.stopBlinking();
				}
			} else if ("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
				// Position has changed - update UI
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				// isCurrentItem rejects null and empty names, so a broadcast without a FILE extra
				// never matches.
				if (isCurrentItem(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						// Positions are milliseconds, the same unit syncSeekBar uses when it sets
						// the seek bar max from getDuration.
						setCurrentTime(TimeFormatter.formatDurationMillis(seekPosition));
					}
					if (cacheService != null) {
						// Each position update is also stored in the cache, so updateProgressFor
						// and syncSeekBar can restore it after the service has moved on.
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it plays this same playlist. A
				// track change in another playlist leaves the page as it is.
				if (newTrackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
				// Shown only while bound. This broadcast carries no URI, so it is not checked
				// against the shown track.
				if (audioService != null) {
					setStatusState(CacheItem.CacheItemStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Apart from LOADED, each branch compares the URI extra
	 * with getCurrentItemUrl and ignores other episodes. The length checks matter because
	 * getCurrentItemUrl returns an empty string when no track is shown, and an empty extra would
	 * otherwise match it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
				// LOADED is acted on only for the two cache files this screen selects in the cache
				// connection callback and in onStart.
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast39817_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					Podcast39817_Episode.this.hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusState(CacheItem.CacheItemStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						int seekPosition = -1;
						// If the service is on this track, its live position is saved together
						// with DOWNLOADED, so the listening point is kept. Otherwise only the
						// status changes and any position stored earlier stays.
						if (audioService != null && isServicePlayingTrack()) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition != -1) {
							cacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheItemStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					// The deleted message stays for 4.5 seconds (postDelayed takes milliseconds).
					// The runnable then shows the real status: playing or paused from the service
					// first, otherwise the cache's status for the item.
					Podcast39817_Episode.this.setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								// The service fields are read when the runnable fires, not when it
								// is posted, so an unbind in the meantime is seen as null.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheItemStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheItemStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusState(cacheService.getItem(getCurrentItemUrl()));
									}
								} else if (cacheService != null) {
									setStatusState(cacheService.getItem(getCurrentItemUrl()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast39817_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					Podcast39817_Episode.this.setStatusState(CacheItem.CacheItemStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown inside the error_message
					// string; without one, the generic ERROR status text is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast39817_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast39817_Episode.this.setStatusState(CacheItem.CacheItemStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentItemUrl())) {
					String statusText = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
					if (statusText != null) {
						// valueOf throws if STATUS is not a CacheItemStatus name.
						CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusText);
						setStatusState(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the displayed episode. Only this
	 * receiver updates the progress bar; the other code paths just hide it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the progress bar is left as it was.
					if (total > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes ints while byte counts are longs. Both values go
						// through toIntExact; a count past the int range throws.
						int totalProgress = TimeFormatter.toIntExact(progress);
						int maxProgress = TimeFormatter.toIntExact(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(totalProgress);
							// The bar hides once progress reaches the total. For example, 500,000
							// of 2,000,000 bytes shows it a quarter full, and 2,000,000 of
							// 2,000,000 hides it.
							downloadProgress.setVisibility(((totalProgress < maxProgress) ? View.VISIBLE : View.GONE));
						}
					} else {
						setStatusText(TimeFormatter.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					Podcast39817_Episode.this.setStatusState(CacheItem.CacheItemStatus.CANCELLED);
					Podcast39817_Episode.this.hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast39817_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast39817_Episode.this.setStatusState(CacheItem.CacheItemStatus.ERROR);
					}
					Podcast39817_Episode.this.hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Taken from the binder in onServiceConnected and cleared on disconnect or in onStop; every
	 * use checks it for null.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Bound becomes true when the connection arrives. Started becomes true as soon as bindService
	 * is called, so onStart does not bind twice while waiting, and onStop still unbinds if the
	 * callback never came.
	 */
	private boolean audioServiceStarted;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference that can be empty. If it yields null, the connection is
			// left as not bound.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;
			syncSeekBar();
			// When this screen has its own playlist, it decides what the service keeps. An empty
			// service gets ours. An equal playlist is adopted, so both share one object. A
			// different playlist is replaced only when it is not preparing, playing or paused, so
			// busy playback of another list is not interrupted.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
						&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the menu so the go-to-current-track and download items reflect the
				// service that just connected.
				supportInvalidateOptionsMenu();

				// If the shown track is the one paused in the service, the time label starts
				// blinking, just as it does after a Paused broadcast.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						Podcast39817_Episode.this.startBlinking();
					}
				}
			} else {
				// With no playlist of its own, the activity takes the service's playlist only if
				// it has items, is player type 2, and names this activity as owner. Either
				// ownerClassName equals this class name or this class name contains ownerName. It
				// then shows that playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
					String myClassName = getClass().getName();
					if (myClassName.equals(servicePlaylist.ownerClassName) || myClassName.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Android calls this only when the connection is lost unexpectedly. onStop clears the
			// same fields itself when it unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Marked bound even when the reference is empty, unlike the audio connection, which
			// returns early in that case.
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// Selects audio_cache.dat as the current file and merges in this podcast's own
				// file. onStart repeats the same pair when the service is already bound.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39817_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateStatusFor(item.uri);

						// The stored position is applied only when the service is not on this
						// episode. When it is, syncSeekBar shows the live position, and the stored
						// value may be older.
						boolean isEpisodePlaying = false;
						if (audioService != null) {
							isEpisodePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
						}
						if (!isEpisodePlaying) {
							updateProgressFor(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Activities counted as parents of this screen, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39817_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker, passing this activity and the key "material".
		return activityHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity() { return true; }

    @Override
	protected boolean isToolbarEnabled() { return true; }

    /**
     * Inflates the episode controls, wires the play and pause buttons and their context menus,
     * looks up the podcast index, loads the content ad and tints the texts. The track itself is
     * shown by onStart or onNewIntent.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39817_activity_title);

        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking a new one.
            playbackControls.setInflatedId(-1);
            if (playbackControls.inflate() == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastNameId == -1) {
			podcastNameId = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39817");
		}

		if (savedInstanceState != null) {
			// Restores the shown index. onStart calls showTrack with it once the playlist has been
			// loaded.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39817_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedTrack);
			}
		}

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyTextColors to take the colour from the toolbar theme.
        applyTextColors(-1);
	}

    /**
     * A textColor of -1 means derive the colour from the theme's toolbar_theme style; if that
     * attribute resolves to 0, the previous tintColor is kept. Any other value is used as it is.
     * The colour goes to both icons with SRC_IN, which recolours the icon but keeps its shape, and
     * to five text views.
     */
    private void applyTextColors(int textColor) {
        if (textColor == -1) {
            int style = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (style != 0) {
                tintColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, style));
            }
        } else {
            tintColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour is supplied. The text colours are still applied below.
        if (bgColor != -1) {
            // Apply color to display controls
            toolbarColor = bgColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyTextColors(textColor);
    }

	/**
	 * Loads the playlist, shows the track, binds both services and registers the receivers. Each
	 * step is guarded by a flag or a null check, so a repeated onStart does not bind or register
	 * twice.
	 */
	public void onStart() {
		super.onStart();

		// The manager's playlist is read only when none is held, so a playlist adopted from the
		// service survives a stop and start.
		if (playlist == null) {
			playlist = Podcast39817_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A remembered index, whether restored from the bundle or kept from before onStop,
			// takes priority over the intent's TRACK_INDEX.
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrack != -1) {
						showTrack(selectedTrack);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen opened from the menu
		// applies when the user comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to Audio Player Service
		if (!audioServiceBound && !audioServiceStarted) {
			// Set before bindService, so a second onStart before the callback arrives does not
			// bind again.
			audioServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value that the receivers and the connection callback check for
			// this screen.
			intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

			// Attempts to launch the service if it is not running. This will call onServiceConnected()
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to Audio Cache Service
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. The audio service here is only bound.
			startService(cacheIntent);

			// Attempts to launch the service if it is not running. This will call onServiceConnected()
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			// When already bound, no new connection callback will come, so the file selection is
			// repeated here.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39817_cache.dat");
		}

		// Register to receive broadcasts from AudioService
		if (audioReceiver == null) {
			// This filter decides which actions reach AudioServiceReceiver. An action left out of
			// the filter never arrives, even if the receiver has a branch for it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register to receive broadcasts from FileDownloaderService
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}

		// Register to receive broadcasts from AudioCacheService
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Without a bound service this only looks up the seek bar. The connection callback calls
		// syncSeekBar again once the service arrives.
		syncSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent); //must store the new intent, otherwise getIntent() will return the old one

			Playlist newPlaylist = Podcast39817_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrack != -1) {
				showTrack(selectedTrack);
			}
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache first, while the cacheService reference is still set, then releases both
	 * services and all receivers. Clearing the flags lets the next onStart bind and register
	 * again.
	 */
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, cacheService);

		// Checks the started flag too, because bindService has already been called even if
		// onServiceConnected never ran.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Set to null so the next lookups find the views again.
		statusText = null;
		seekBar = null;
	}

	public void onDestroy() {
		// Stops the blink timer before destroy, so its runnable stops changing the label's
		// visibility.
		blinkTask.stop();
		super.onDestroy();
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// onCreate reads it back under the same key.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so later updates can toggle
	 * them without inflating again. Their visibility is set in onPrepareOptionsMenu and
	 * updateDownloadMenuItems.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get the menu item for go to current item
		goToCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is forced into the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide the Go To Current Track option if not playing the list
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int indexTrack = playlist.getCurrentIndex();
				// Shown only when the service plays this playlist, has a current index, and that
				// index differs from the shown one. For example, service on track 3 and page on
				// track 5 shows it; page on track 3 hides it.
				goToCurrentItem.setVisible(samePlaylist && indexTrack != -1 && indexTrack != currentTrackIndex);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}

		if (cacheEnabled && cacheService != null && playlist != null) {
			String itemUrl = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// Download and cancel apply only to remote items with no cache entry; delete applies
			// only to remote items that have one. For a remote item with no entry and status
			// QUEUED, download hides because canDownload is false, while cancel shows.
			boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasEntry(itemUrl));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(itemUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(itemUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasEntry(getCurrentItemUrl()));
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

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
			String intentTitle = this.getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem track = playlist.getItem(currentTrackIndex);
				if (track != null) {
					String title = track.title;
					String artist = track.artist;
					String album = track.album;
					String date = track.date;

					boolean isArtist = (artist != null && artist.length() > 0);
					boolean isAlbum = (album != null && album.length() > 0);
					boolean isDate = (date != null && date.length() > 0);
					// Builds "title (artist, album, date)" from only the parts that are present.
					// For example, artist A, album B and a parseable date give "T (A, B, <short
					// date>)", and album B alone gives "T (B)". A date that DateParser cannot
					// parse is left out.
					if (isArtist || isAlbum || isDate) {
						String details = title + " (";
						if (isArtist) {
							details += artist;
							if (isAlbum) {
								details += ", " + album;
							}
							if (isDate) {
								Date newDate = DateParser.parse(date);
								if (newDate != null)
									details += ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (isAlbum) {
							details += album;
							if (isDate) {
								Date newDate = DateParser.parse(date);
								if (newDate != null)
									details += ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (isDate) {
							Date newDate = DateParser.parse(date);
							if (newDate != null)
								details += DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						title = details + ")";
					}
					// The item's URI follows the title. With no playlist, the activity title is
					// shared instead.
					shareText = title + " " + track.uri;
				}
				intentTitle = shareText;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, intentTitle));
			startActivity(shareIntent);
			return true;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.stop:
			// Stop is sent only when the service plays this playlist, whichever of its tracks that
			// is.
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;

		case R.id.rewind:
			// Seeks whatever track the service is on in this playlist to 0 and clears that item's
			// saved position. The seek bar is reset only if that track is the one shown.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				int indexTrack = playlist.getCurrentIndex();
				if (indexTrack != -1) {
					showTrack(indexTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.download: {
			if (cacheService != null) {
				// Direct call when bound; otherwise the service is started with a DOWNLOAD intent
				// carrying the URI and autoplay off.
				cacheService.requestDownload(getCurrentItemUrl(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentItemUrl());
				downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		}

		case R.id.cancel_download: {
			if (cacheService != null) {
				// Cancelling needs a bound cache service; when it is unbound, nothing happens.
				cacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;
		}

		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentItemUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentItemUrl());
				startService(deleteIntent);
			}
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Adds an item only when its id is not already in the menu, so entries added by the base class
     * or an earlier branch are not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        MenuItem contextMenuItem = menu.findItem(itemId);
        if (contextMenuItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = (item != null && item.isRemote());
			boolean notInCache = true;
			if (isDownloadable) {
				notInCache = !cacheService.hasEntry(getCurrentItemUrl());
			}

			// Local items, and remote items already in the cache, get playback entries. Remote
			// items without a cache entry get download and stream entries.
			if (!isDownloadable || !notInCache) {
				if (audioService != null) {
					// Play appears unless the service is playing this very track. Pause appears
					// only when it is. Stop appears while this track is playing or paused.
					if (!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isServicePlayingTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// With no audio service, isServicePlayingTrack is false, so Play is added and
					// the second test is never reached.
					if (!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}

				if (seekBar != null) {
					// Rewind appears only when the seek bar is past zero.
					if (seekBar.getProgress() > 0) {
						addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}

				if (cacheService.hasEntry(getCurrentItemUrl())) {
					addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			} else {
				if (cacheEnabled && canDownload(getCurrentItemUrl())) {
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentItemUrl())) {
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheItemStatus status = getCacheStatus(getCurrentItemUrl());
				// Stream is offered only when the item is not streaming, downloading, downloaded,
				// playing or paused. For example, NONE, QUEUED or ERROR allow it.
				boolean canStream = (status != CacheItem.CacheItemStatus.STREAMING
						&& status != CacheItem.CacheItemStatus.DOWNLOADING
						&& status != CacheItem.CacheItemStatus.DOWNLOADED
						&& status != CacheItem.CacheItemStatus.PLAYING
						&& status != CacheItem.CacheItemStatus.PAUSED);
				if (canStream) {
					addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isServicePlayingTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}

				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones. It
					// goes to the cache service together with autoplay set to true.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast39817.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
					if (cacheService != null) {
						cacheService.startDownload(getCurrentItemUrl(), false, true, autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentItemUrl());
						downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case MENU_STREAM:
			// Streams regardless of the preferred mode.
			playTrack(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.requestDownload(getCurrentItemUrl(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentItemUrl());
				downloadIntent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;

		case MENU_PLAY:
			// Uses the preferred mode, like the play button.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PAUSE:
			// Pausing is done only for the shown track; pausePlayback repeats the playlist and
			// track check.
			if (isServicePlayingTrack()) {
				pausePlayback();
			}
			return true;

		case MENU_STOP:
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;

		case MENU_REWIND:
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentItemUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentItemUrl());
				startService(deleteIntent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Finds the seek bar on first use and keeps it. Returns null when the layout has none, so
	 * callers check before use.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * True when the bound service holds a playlist equal to ours, whichever track it is on and
	 * whether or not it is playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's current index, which after adoption is the service's, with the shown
	 * index. It does not check the service itself.
	 */
	private boolean isCurrentTrack() {
		return (this.playlist != null && this.playlist.getCurrentIndex() == currentTrackIndex);
	}

	/**
	 * Stricter than isServicePlayingPlaylist: the service's track index must also equal the shown
	 * index. It does not require that audio is actually playing.
	 */
	private boolean isServicePlayingTrack() {
		return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
	}


	/**
	 * False without a cache service. Otherwise every status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a download, so NONE, CANCELLED and ERROR do.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getItem(file);
		return (status != CacheItem.CacheItemStatus.QUEUED
				&& status != CacheItem.CacheItemStatus.DOWNLOADING
				&& status != CacheItem.CacheItemStatus.DOWNLOADED
				&& status != CacheItem.CacheItemStatus.PLAYING);
	}

	private boolean isDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		return (cacheService.getItem(file) == CacheItem.CacheItemStatus.DOWNLOADING);
	}

	/**
	 * Decides whether cancel is offered. False when the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getItem(file);
		return (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING);
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent, so the stored status does not wait for the service's
	 * broadcast.
	 */
	private void pausePlayback() {
		if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.trackIndex == currentTrackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheItemStatus.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Seek bar value in milliseconds, or 0 when there is no seek bar. playTrack uses it as the
	 * start offset.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Chooses how to play the shown track. Local files and resources play directly. Remote items
	 * play the cached copy if there is one, stream when mode is STREAM, or otherwise request a
	 * download when canDownload allows. Remote items need a bound cache service; without one a
	 * toast is shown.
	 */
	private void playTrack(PlaybackMode mode) {
		// An index outside the playlist does nothing.
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
			return;

		// Make sure that AudioService is aware of the current playlist
		if (audioService != null) {
			// The service gets this playlist before PLAY, so the TRACK_INDEX extra points into our
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
            audioService.setActive(true);
		}

		// Play the current item
		AudioItem item = playlist.getItem(currentTrackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isResource()) {
				Intent playIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

				// The start offset comes from the seek bar and is also stored, so a restored
				// position or a drag made before pressing play is used.
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, seekPosition);
				}

				setStatusState(CacheItem.CacheItemStatus.PLAYING);

				startAndBindService(playIntent);
			} else if (!item.isLiveStream() && item.isRemote()) {
				if (cacheService != null) {
					if (cacheService.hasEntry(item.uri)) {
						// Play the local copy of this file
						Intent playIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(item.uri, seekPosition);

						// The status follows what the service is already doing with this item: if
						// it is streaming it, STREAMING is shown instead of PLAYING.
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatusState(CacheItem.CacheItemStatus.STREAMING);
						} else {
							setStatusState(CacheItem.CacheItemStatus.PLAYING);
						}
						startAndBindService(playIntent);
					} else if (mode == PlaybackMode.STREAM) {
						Intent playIntent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", currentTrackIndex);
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(item.uri, seekPosition);

						// Mirror of the cached case: if the service is already playing a local
						// copy of this item, PLAYING is shown instead of STREAMING.
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
							setStatusState(CacheItem.CacheItemStatus.PLAYING);
						} else {
							setStatusState(CacheItem.CacheItemStatus.STREAMING);
						}
						startAndBindService(playIntent);
					} else if (canDownload(item.uri)) {
						String fileToDownload = item.uri;
						if (fileToDownload != null && fileToDownload.length() > 0) {
							// Needs external storage. The saved position is stored before the
							// request, and a false return from requestDownload shows an error
							// toast.
							if (CachePrefs.isExternalStorageAvailable()) {
								cacheService.setProgress(item.uri, getSeekPosition());
								if (!cacheService.requestDownload(fileToDownload, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * URI of the shown item, or an empty string when there is no playlist or no item at the index,
	 * including -1. The receivers compare against this, which is why they reject empty extras.
	 */
	private String getCurrentItemUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentItem(String file) {
		if (file != null && file.length() > 0) {
			return file.equals(getCurrentItemUrl());
		}
		return false;
	}

	/**
	 * STOPPED and READY clear the line instead of showing a word. Every other state shows its
	 * display string.
	 */
	private void setStatusState(CacheItem.CacheItemStatus state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheItemStatus.STOPPED || state == CacheItem.CacheItemStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.toDisplayString(this));
			}
		}
	}

	/**
	 * Returns NONE when the cache service is not bound, so callers can compare statuses without a
	 * null check.
	 */
	private CacheItem.CacheItemStatus getCacheStatus(String file) {
		if (cacheService != null) {
			return cacheService.getItem(file);
		}
		return CacheItem.CacheItemStatus.NONE;
	}

	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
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
	 * Makes indexTrack the shown episode and refreshes the page from it: texts, status, progress
	 * bar, seek bar range and position, menu items and play/pause state. A missing playlist or
	 * item leaves everything unchanged, including currentTrackIndex.
	 */
	private void showTrack(int indexTrack) {
		if (playlist == null)
			return;

		AudioItem track = playlist.getItem(indexTrack);
		if (track == null)
			return;

		currentTrackIndex = indexTrack;

		String titleText = track.title;
		String episodeDescription = track.description;

		String episodeDate = "";
		if (track.date != null && track.date.length() > 0) {
			Date newDate = DateParser.parse(track.date);
			Date currentDate = new Date();
			if (newDate != null) {
				// A parseable date is shown relative to now, with minute resolution and
				// abbreviated months. A date that cannot be parsed is shown as stored.
				episodeDate = DateUtils.getRelativeTimeSpanString(newDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				episodeDate = track.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(titleText);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null) {
			// The position shown is one-based: index 0 in a 12-item list gives the arguments 1 and
			// 12.
			String trackStr = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (episodeDate != null && episodeDate.length() > 0) {
			if (textView != null) {
				textView.setText(episodeDate);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			if (episodeDescription != null) {
				textView.setText(episodeDescription);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}

		String artistStr = "";

		TextView tv = (TextView) findViewById(R.id.artist_heading);
		View vw = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		if (artistStr.length() > 0) {
			if (tv != null)
				tv.setVisibility(View.VISIBLE);
			if (vw != null)
				vw.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(artistStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null)
				tv.setVisibility(View.GONE);
			if (vw != null)
				vw.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		updateStatusFor(track.uri);
		// The progress bar stays visible only while this item is downloading, so switching tracks
		// hides another item's bar.
		if (getCacheStatus(track.uri) != CacheItem.CacheItemStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null) {
				// Item durations are in seconds, while the seek bar works in milliseconds: 1800 s
				// gives a max of 1,800,000.
				seekBar.setMax(track.duration * 1000);
			}
		}
		// Applies the stored position first. refreshPlaybackState below replaces it with the live
		// position when the service is playing.
		updateProgressFor(track.uri);

		updateGoToCurrentTrackVisibility();
		updateDownloadMenuItems();

        refreshPlaybackState();

		getActivityTitleForAnalytics();

		new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, podcastNameId)).append(")");
	}

	/**
	 * Changes visibility and rebuilds the menu only when the value actually changes, so repeated
	 * Playing broadcasts do not rebuild the menu each time.
	 */
	private void updateGoToCurrentTrackVisibility() {
		if (goToCurrentItem != null) {
			boolean isVisible = goToCurrentItem.isVisible();
			boolean shouldShow = (audioService != null && currentTrackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack());
			if (isVisible != shouldShow) {
				goToCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the download, cancel and delete visibility rules and rebuilds the menu only if one
	 * of them changed. With no cache service or playlist, all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;
		if (cacheService != null && playlist != null) {
			String itemUrl = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasEntry(itemUrl));

			if (downloadItem != null) {
				boolean show = isDownloadable && canDownload(itemUrl);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean show = isDownloadable && isQueuedOrDownloading(itemUrl);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean show = item != null && item.isRemote() && cacheService.hasEntry(getCurrentItemUrl());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Prefers the cache's status and uses fallback only for NONE or when unbound. For example, a
	 * cached episode that is playing shows DOWNLOADED; an uncached one shows the fallback PLAYING.
	 */
	private CacheItem.CacheItemStatus resolveCacheStatus(String file, CacheItem.CacheItemStatus fallback) {
		CacheItem.CacheItemStatus status = (cacheService != null) ? cacheService.getItem(file) : CacheItem.CacheItemStatus.NONE;
		if (status != CacheItem.CacheItemStatus.NONE) {
			return status;
		}
		return fallback;
	}

    /**
     * Same per-state handling as the STATE_CHANGED branch of AudioServiceReceiver, but it reads
     * the bound service directly. A page opened while the player is already running therefore
     * shows its state without waiting for a broadcast. Does nothing when unbound.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                syncSeekBar();
                stopBlinking();
                setStatusState(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheItemStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusState(CacheItem.CacheItemStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusState(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheItemStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasEntry(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

	private void updateStatusFor(String file) {
		if (cacheService != null) {
			// Does nothing while unbound; the cache connection callback calls it again once the
			// service arrives.
			setStatusState(cacheService.getItem(file));
		}
	}

	/**
	 * Only positive stored values are applied. 0 resets the seek bar and time.
	 */
	private void updateProgressFor(String file) {
		if (cacheService != null) {
			// The value indexOf returns for the file is used as the stored position in
			// milliseconds.
			int progress = cacheService.indexOf(file);
			if (progress > 0 && getSeekBar() != null) {
				// Raising the max first keeps a stored position beyond it from being clipped: a
				// max of 60,000 with a stored 75,000 becomes a max of 75,000.
				seekBar.setMax(Math.max(seekBar.getMax(), progress));
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatDurationMillis(progress));
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Sets the bar to 0 and the label to 0:00; the bar's max is kept.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. With the service
	 * prepared on this episode, it shows the live duration and position and starts the
	 * once-per-second updater while playing. Otherwise it shows the stored position. It then
	 * installs the drag listener and updates the buttons.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isEpisodePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
			if (audioService.isPrepared() && isEpisodePlaying) {
				seekBar.setMax(audioService.getDuration());
				int songPos = audioService.getCurrentPosition();
				// A position of 0 or less shows 0:00.
				if (songPos > 0) {
					seekBar.setProgress(songPos);
					setCurrentTime(TimeFormatter.formatDurationMillis(songPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTime(TimeFormatter.formatDurationMillis(totalDuration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the refresh loop that progressUpdater then keeps going while playback
					// continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem selectedItem = null;
                if (playlist != null) {
				    selectedItem = playlist.getItem(currentTrackIndex);
                }
				if (cacheService != null && selectedItem != null) {
					int progress = cacheService.indexOf(selectedItem.uri);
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

			// Set up the listener for the Progress Bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar arg0) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track.
					// Otherwise the drag just sets and stores where playback will start, which
					// playTrack reads through getSeekPosition.
					if (fromUser && audioService != null) {
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
								&& audioService.trackIndex == currentTrackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatDurationMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentItemUrl(), progress);
						}
					}
				}
			});

			// The pause button shows only when the service is playing this episode, not just any
			// track.
			updatePlayPauseButtons(audioService.isPlaying() && isEpisodePlaying);
		}
	}

	/**
	 * Shows exactly one of play and pause, and points buttonsView's click at the matching action,
	 * so a tap on that area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeStr);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeStr);
		}
	}

	/**
	 * Sends the command with startService, then binds if not yet bound. When already bound, no new
	 * onServiceConnected will come, so the seek bar is synced here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarted = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Plays with the preferred mode from preferences, loaded in onStart.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, and stops once it is paused
	 * or stopped; the next syncSeekBar during playback starts it again. It writes the position
	 * only when the service is on this episode.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isEpisodePlaying = ((playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrackIndex);
				if (isEpisodePlaying) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
			}
		}
	};

	private boolean blinkState;
	private BlinkTimer blinkTask;

	{
		// Created in an instance initializer, so blinkTask exists before onDestroy stops it. Each
		// run flips the current time label between visible and invisible. blinkState starts false,
		// so the first run hides the label.
		blinkTask = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeText != null) {
					if (blinkState) {
						currentTimeText.setVisibility(View.VISIBLE);
					} else {
						currentTimeText.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		});
	}

	/**
	 * Called for the Paused state only, from the receiver, refreshPlaybackState and the audio
	 * connection callback.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Besides stopping the timer, this makes the label visible, so it is not left hidden in the
	 * middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeText != null) {
				blinkTask.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
}
