/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download.
 * In onStart it binds to the audio playback service and the audio cache service and registers
 * three local receivers, for playback, cache and file-download broadcasts; onStop undoes all of
 * this. loadTrack fills the episode views and then brings the seek bar, status text, menu items
 * and play/pause buttons in line with what the services report. The receivers call the same
 * helpers, but only when a broadcast names the uri of the episode on screen. Most methods read two
 * shared fields: playlist and trackIndex.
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

import com.mivorio.dev413647.app1067694.AudioService.PlaybackState;
import com.mivorio.dev413647.app1067694.CacheItem.CacheItemStatus;

import java.util.Date;

public class Podcast39813_Episode extends MivorioActivity
{
	// Context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Static, so every instance of this activity shares it. onPrepareOptionsMenu and
	 * onCreateContextMenu check it before offering download entries. While it is false, the
	 * options menu hides download, cancel and delete whatever the cache state is.
	 */
	private static boolean downloadsAvailable;

	/**
	 * One helper instance shared by all instances; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * Stays -1 until onCreate looks it up by class name through ActivityLookup; loadTrack reads it
	 * to build a label.
	 */
	int podcastId = -1;

	private Playlist playlist;
	/**
	 * -1 means no episode is loaded. Only loadTrack changes it, and only when the playlist has an
	 * item at the requested index. onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;

	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every method that uses them checks for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * Starts as STREAM and is read again from PodcastPreferences in every onStart. The play button
	 * and the context Play entry pass it to startPlayback.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Read and then flipped on each blink tick, so the time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private TextView statusText;
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Set before bindService returns, so a second onStart cannot bind again while the connection
	 * is pending. onStop unbinds when either this flag or audioServiceBound is true.
	 */
	private boolean audioStartRequested;

	private boolean cacheStartRequested;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks there stop a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	private FileDownloaderReceiver downloadReceiver;

	private int themeColor = 0xDFFFFFFF;

	/**
	 * Starts playback of the shown episode in the mode taken from preferences.
	 */
	class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View view)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The pause goes through pausePlayback, which does nothing unless the service is on this
	 * episode of this playlist.
	 */
	class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * One instance of each listener, so setPlayPauseVisible can point the buttons area at either
	 * one.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's reference. If that comes back null, the method
		// returns and audioServiceBound stays false. Otherwise it settles who owns the playlist.
		// If this activity has a playlist, it gives it to an idle or empty service, or adopts the
		// service's copy when both hold the same playlist. If this activity has none, it adopts
		// the service's playlist when that playlist's owner matches this class.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast39813_Episode.this.audioService = (AudioService) ((ServiceBinder)binder).reference.get();
			if (Podcast39813_Episode.this.audioService == null) {
				return;
			} else {
				audioServiceBound = true;
				// Runs before the playlist reconciliation below, so it compares the service with
				// the activity's own playlist as it stood when the connection arrived.
				refreshPlayback();
				Playlist playlist = Podcast39813_Episode.this.playlist;
				if (playlist != null) {
					// The local variable now holds the service's playlist; the field still holds
					// this activity's playlist for the comparisons below.
					playlist = Podcast39813_Episode.this.audioService.getPlaylist();
					if (playlist == null || playlist.size() == 0) {
						// The service has no tracks, so this activity's playlist becomes the
						// service's. playerType 2 is the same value sent in the PLAYER_TYPE extras
						// and checked in AudioServiceReceiver.
						Podcast39813_Episode.this.audioService.setPlaylist(Podcast39813_Episode.this.playlist);
						Podcast39813_Episode.this.audioService.playerType = 2;
					} else if (Podcast39813_Episode.this.playlist.isSamePlaylist(playlist)) {
						// Keeping the service's instance means later getCurrentIndex calls reflect
						// the service's progress, not a stale local copy.
						Podcast39813_Episode.this.playlist = playlist;
					} else {
						// only take over the service when it is not busy with another playlist
						PlaybackState state = playlist.playbackState;
						if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
							Podcast39813_Episode.this.audioService.setPlaylist(Podcast39813_Episode.this.playlist);
							Podcast39813_Episode.this.audioService.playerType = 2;
						}
					}
					// audioService is now set, so the menu is rebuilt; onPrepareOptionsMenu can
					// then work out whether "go to current track" applies.
					supportInvalidateOptionsMenu();
					AudioService service = Podcast39813_Episode.this.audioService;
					// The blink starts again only when the service is paused with the same index
					// and the same item. For example, if the episode at index 3 is reopened while
					// the service is paused on index 3 of the same playlist, the time text blinks.
					if (service != null && Podcast39813_Episode.this.playlist.getCurrentIndex() == Podcast39813_Episode.this.trackIndex && Podcast39813_Episode.this.audioService.state == PlaybackState.Paused) {
						AudioItem currentItem = Podcast39813_Episode.this.playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(Podcast39813_Episode.this.audioService.getCurrentItem())) {
							Podcast39813_Episode.this.startBlink();
						}
					}
					return;
				} else {
					playlist = Podcast39813_Episode.this.audioService.getPlaylist();
					// This branch runs when the activity has no playlist of its own. It adopts the
					// service's playlist only if it is non-empty, was set with playerType 2, and
					// its owner class name equals this class name or its ownerName is contained in
					// it.
					if (playlist != null && playlist.size() > 0 && Podcast39813_Episode.this.audioService.playerType == 2) {
						String title = Podcast39813_Episode.this.getClass().getName();
						if (title.equals(playlist.ownerClassName) || title.contains(playlist.ownerName)) {
							Podcast39813_Episode.this.playlist = playlist;
							// Loads the track the service is on, so the screen opens on the
							// episode being played.
							Podcast39813_Episode.this.loadTrack(playlist.getCurrentIndex());
							return;
						}
						return;
					}
				}
			}
		}

		// Both fields are cleared, so later calls see a null service and skip the work that needs
		// it.
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// cacheServiceBound becomes true before the null check, so onStop still unbinds even when
		// the binder's reference is empty.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast39813_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder)binder).reference.get();
			cacheServiceBound = true;
			if(Podcast39813_Episode.this.cacheService != null)
			{
				// Same two calls, in the same order, as the already-bound branch of onStart:
				// select the shared cache file, then merge in this podcast's own file.
				Podcast39813_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast39813_Episode.this.cacheService.loadAndMerge("Podcast39813_cache.dat");
				if(Podcast39813_Episode.this.playlist != null)
				{
					AudioItem item = Podcast39813_Episode.this.playlist.getItem(Podcast39813_Episode.this.trackIndex);
					if(item != null)
					{
						// The status text always follows the cache. The stored seek position is
						// applied only when the service is not on this episode; otherwise
						// refreshPlayback and progressUpdater show the live position.
						Podcast39813_Episode.this.updateCacheState(item.uri);
						if(Podcast39813_Episode.this.audioService != null)
						{
							boolean matches = Podcast39813_Episode.this.playlist.isSamePlaylist(Podcast39813_Episode.this.audioService.getPlaylist());
							int serviceTrack = Podcast39813_Episode.this.audioService.trackIndex;
							boolean isCurrent = false;
							if(matches && serviceTrack == Podcast39813_Episode.this.trackIndex)
							{
								isCurrent = true;
							}
							if(!isCurrent)
							{
								Podcast39813_Episode.this.updateSeekFromCache(item.uri);
							}
						} else {
							Podcast39813_Episode.this.updateSeekFromCache(item.uri);
						}
					}

					// The cache service is now available, so the menu entries for download, cancel
					// and delete can be worked out.
					Podcast39813_Episode.this.updateDownloadButtons();
				}
			}
		}

		// Clearing the reference makes canDownload, isInProgress and getCacheState fall back to
		// their no-service answers.
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private AudioService audioService;

	private AudioCacheService cacheService;

	private boolean audioServiceBound;
	private boolean cacheServiceBound;

	// Toggles the current time view on each tick so that it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if(currentTimeText != null)
			{
				if(blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				// The flag is flipped after it is applied, so each tick shows the opposite of the
				// previous one.
				boolean nextVisible = !blinkVisible;
				blinkVisible = nextVisible;
			}
		}
	});

	/**
	 * A self-rescheduling tick. Once a second it copies the service position to the seek bar and
	 * time text, but only when the service is on this playlist and this track. The loop ends when
	 * playback pauses or stops, or when onStop clears seekBar, because the check at the top then
	 * fails.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrent = false;
				if(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isCurrent = false;
				} else {
					boolean sameTrack = false;
					if(audioService.trackIndex == trackIndex)
					{
						sameTrack = true;
					}
					isCurrent = sameTrack;
				}
				if(isCurrent)
				{
					int progress = audioService.getCurrentPosition();
					// Positions of zero or less both show as 0:00 with the bar at the start.
					if(progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// The next tick is posted only while the service is playing. After a pause the
				// chain ends, and refreshPlayback starts it again.
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Asks the shared navigation helper whether a parent screen can be reached.
	 */
	protected boolean isParentReachable()
	{
		return this.navigationHelper.isReachable(this, "material");
	}

	/**
	 * Parent activity class names come from a string-array resource, not from code.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39813_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Uses the shared episode layout; onCreate then inflates the control stub inside it.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the controls. It inflates the music_controls stub, attaches click listeners and
	 * context menus to play, pause and the buttons area, and resolves podcastId. It then restores
	 * the saved track index and applies the theme tint. Binding to the services is left to
	 * onStart.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39813_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if(this.podcastId == -1)
		{
			this.podcastId = ActivityLookup.findActivityIndex(this, "com.mivorio.dev413647.app1067694.Podcast39813");
		}

		if(savedInstanceState != null)
		{
			// The index saved under "Track" is put back here. If the playlist is not set yet,
			// onStart loads this index once it has fetched the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				// loadTrack only changes anything when the playlist has an item at this index, so
				// the default of -1 leaves the screen as it is.
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39813_PlaylistManager.getPlaylist();
				loadTrack(requestedTrack);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The content ad is requested here, and again in onDelayedAdLoad.
		AdHelper.loadContentAd(this, adLayout);

		setVolumeControlStream(3);
		// -1 tells applyTheme to take the text color from the toolbar theme attribute.
		applyTheme(-1);
	}

	/**
	 * Works out themeColor and tints the play/pause icons and the five text views with it. -1 is
	 * the marker for "read it from the theme", so an opaque white textColor (0xFFFFFFFF, which is
	 * -1 as an int) takes that branch too. If the theme attribute resolves to 0, themeColor keeps
	 * its previous value.
	 */
	private void applyTheme(int desiredColor)
	{
		if(desiredColor == -1)
		{
			int themeRes = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				themeColor = ThemeUtils.applyTextAlpha(ThemeUtils.getThemeTextColor(this, themeRes));
			}
		} else {
			themeColor = desiredColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
		{
			// SRC_IN paints themeColor only where the icon already has pixels, so each icon keeps
			// its shape and takes the new color.
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
		{
			timeCurrent.setTextColor(themeColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
		{
			statusText.setTextColor(themeColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null)
		{
			timeTotal.setTextColor(themeColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(themeColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
		{
			dateText.setTextColor(themeColor);
		}
	}

	/**
	 * false here, so this activity does not take over the custom window coloring.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Receives the toolbar swatch. -1 means no swatch, so the control and header backgrounds stay
	 * as they are, but the text color is still passed on to applyTheme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if(header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	protected boolean isDetailActivity()
	{
		return true;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The order matters. The playlist and track are loaded first, so that the services, once
	 * connected, are compared against the right episode. Next come the play-mode preference and
	 * the two service bindings, then the three receivers. refreshPlayback runs last.
	 */
	public void onStart()
	{
		super.onStart();

		if(playlist == null)
		{
			// Fetched only when there is no playlist yet. A playlist adopted from the service in
			// onServiceConnected therefore survives a stop and start, since onStop leaves this
			// field alone.
			playlist = Podcast39813_PlaylistManager.getPlaylist();
		}

		if(playlist != null)
		{
			if(trackIndex != -1)
			{
				// A restored or earlier index wins over the intent's TRACK_INDEX extra. The extra
				// is used only while trackIndex is still -1.
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if(intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read again on every start, so a mode changed in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started. startAudioService calls startService
		// once playback is actually requested.
		if(!audioServiceBound && !audioStartRequested)
		{
			audioStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. Under the platform's service rules, a
		// started service keeps running after onStop unbinds it, and that is where the cache is
		// saved.
		if(!cacheServiceBound && !cacheStartRequested)
		{
			cacheStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Runs when a bind is already pending or bound. Once bound, the cache files are
			// selected again the same way onServiceConnected does.
			if(cacheServiceBound && cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39813_cache.dat");
			}
		}

		if(audioReceiver == null)
		{
			// All three receivers are registered with LocalBroadcastManager, so only broadcasts
			// sent inside this app's process reach them.
			IntentFilter audioIntents = new IntentFilter("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
			audioIntents.addAction("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntents.addAction("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
			audioIntents.addAction("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
			audioIntents.addAction("com.mivorio.dev413647.app1067694.broadcast.ERROR");
			audioIntents.addCategory("android.intent.category.DEFAULT");

			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioIntents);
			}
		}

		if(downloadReceiver == null)
		{
			IntentFilter downloadIntents = new IntentFilter("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.DOWNLOADED");
			downloadIntents.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS");
			downloadIntents.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED");
			downloadIntents.addAction("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR");
			downloadIntents.addCategory("android.intent.category.DEFAULT");

			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(downloadReceiver, downloadIntents);
			}
		}

		if(cacheReceiver == null)
		{
			IntentFilter cacheIntents = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "DOWNLOADED");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "STATUS_CHANGE");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "ALREADY_IN_CACHE");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "DELETED");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "CANCELLED");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "ERROR");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "LOADED");
			cacheIntents.addAction("com.mivorio.dev413647.app1067694.AudioCache.broadcast." + "DOWNLOADING");
			cacheIntents.addCategory("android.intent.category.DEFAULT");

			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, cacheIntents);
			}
		}

		// Right after the bind calls, audioService is usually still null and this call does
		// little. onServiceConnected calls it again once the service arrives.
		refreshPlayback();
	}

	public void onResume()
	{
		super.onResume();
	}

	/**
	 * setIntent makes later getIntent calls see the new intent. The playlist is replaced only when
	 * the manager returns one. An absent TRACK_INDEX leaves the current episode on screen.
	 */
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);
			Playlist playlist = Podcast39813_PlaylistManager.getPlaylist();
			if(playlist != null)
			{
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The cache save is requested first, while cacheService still holds the bound instance. Then
	 * both connections are unbound and all receivers unregistered. Unbinding is guarded by the
	 * request flags as well as the bound flags, because bindService was called even if the
	 * connection never arrived.
	 */
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache(this, cacheService);

		if(audioServiceBound || audioStartRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioStartRequested = false;
			audioService = null;
		}

		if(cacheServiceBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}

		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioReceiver);
			audioReceiver = null;
		}

		if(this.downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.downloadReceiver);
			downloadReceiver = null;
		}

		if(cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are looked up again on the next use. With seekBar null, a pending
		// progressUpdater tick also stops at its check.
		statusText = null;
		seekBar = null;
	}

	public void onDestroy()
	{
		// The blink is stopped first, so no tick runs against a destroyed activity.
		blinkTimer.stop();
		super.onDestroy();
	}

	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	public void onDelayedAdLoad()
	{
		// Asks for the content ad again after the base class's delayed-load step, into the same
		// layout onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the options menu and keeps references to the four items that updateDownloadButtons
	 * and updateGotoVisibility toggle later. When sharing is enabled, the share entry is always
	 * shown on the action bar with its icon; otherwise it is removed from the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Goto-current is shown only when the service holds this same playlist, that playlist has a
	 * current index, and that index differs from this episode. For example, viewing index 2 while
	 * the service plays index 5 shows it, and tapping it loads 5.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentItem != null) {
			boolean showGotoCurrent = false;
			if(playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				showGotoCurrent = playlistActive && currentTrack != -1 && currentTrack != trackIndex;
			}
			gotoCurrentItem.setVisible(showGotoCurrent);
		}

		// isAudio means a remote episode with no cache entry, so download and delete can never
		// both be visible. Download also needs canDownload; cancel needs the state QUEUED or
		// DOWNLOADING; delete needs a remote item that is in the cache.
		if(downloadsAvailable && cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isAudio = audioItem != null && audioItem.isRemote() &&
				!cacheService.hasEntry(currentUri);

			boolean downloadable = isAudio && canDownload(currentUri);
			boolean inProgress = isAudio && isInProgress(currentUri);
			boolean inCache = audioItem != null && audioItem.isRemote() && cacheService.hasEntry(getCurrentUri());

			if(downloadItem != null)
			{
				downloadItem.setVisible(downloadable);
			}

			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(inProgress);
			}

			if(deleteItem != null)
			{
				deleteItem.setVisible(inCache);
			}
		} else {
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every cache action calls the bound cache service directly. When the service is not bound, it
	 * sends a start intent that carries the episode's uri in FROM_URI.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		Intent intent;
		switch(item.getItemId())
		{
			case R.id.cancel_download:
			{
				handled = true;
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return handled;
			}
			case R.id.download:
			{
				handled = true;
				if(cacheService != null)
				{
					cacheService.requestDownload(getCurrentUri(), false);
				} else {
					// Fallback when no cache service is bound: the service handles the DOWNLOAD
					// action itself. AUTOPLAY false means the file is only downloaded.
					intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);

					startService(intent);
				}
				return handled;
			}
			// Builds the text "title (artist, album, date) uri", leaving out empty parts. For
			// example, artist "Ann", album "Show" and no date give "Ep 4 (Ann, Show) " followed by
			// the uri. The activity title is used only when playlist is null. A playlist with no
			// item at trackIndex gives empty text.
			case R.id.share:
			{
				handled = true;

				String episodeTitle = "";
				String shareString = getTitle().toString();
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String published = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPublished = published != null && published.length() > 0;
						if(hasArtist || hasAlbum || hasPublished)
						{
							episodeTitle += " (";
							if(hasArtist)
							{
								episodeTitle += artist;
								if(hasAlbum)
								{
									episodeTitle += ", " + album;
								}
								if(hasPublished)
								{
									// A date that DateParser cannot parse is dropped, and its
									// separator is not added.
									Date date = DateParser.parse(published);
									if(date != null)
									{
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasAlbum) {
								episodeTitle += album;
								if(hasPublished)
								{
									Date date = DateParser.parse(published);
									if(date != null)
									{
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasPublished) {
								Date date = DateParser.parse(published);
								if(date != null)
								{
									episodeTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							episodeTitle += ")";
						}
						episodeTitle += " " + audioItem.uri;
					}
					shareString = episodeTitle;
				}

				// Sends the text as a plain ACTION_SEND, wrapped in the listening_to format
				// string.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareString));

				startActivity(share);
				return handled;
			}
			// Same direct-or-intent pattern as download, using the DELETE action.
			case R.id.delete:
			{
				handled = true;

				if(cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return handled;
			}
			// Loads the playlist's current index. A toast appears instead when no track is
			// current, or when there is no playlist.
			case R.id.goto_current_track:
			{
				int currentTrack;
				handled = true;
				if(playlist != null)
				{
					currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1)
					{
						loadTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return handled;
			}
			case R.id.preferences:
			{
				handled = true;
				startActivity(new Intent(this, PodcastPreferences.class));
				return handled;
			}
			// Acts only while the service holds this playlist. The reset position is stored for
			// the playlist's current item, the one the service is seeking, which may not be the
			// episode on screen. The bar changes only if the service is on this episode.
			case R.id.rewind:
			{
				handled = true;
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return handled;
			}
			// Stop is sent as a service intent, not as a direct call.
			case R.id.stop:
			{
				handled = true;
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return handled;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls never create
	 * duplicates. All items use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
	{
		MenuItem existing = menu.findItem(itemId);
		if(existing == null)
		{
			menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Builds the long-press menu from the cache and playback state. With no cache service or no
	 * playlist, only the header is set. One branch covers a remote episode not yet cached; the
	 * other covers local, resource or cached episodes.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(cacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isAudio = audioItem != null && audioItem.isRemote() &&
				!cacheService.hasEntry(getCurrentUri());

			if(isAudio)
			{
				boolean downloadable = canDownload(getCurrentUri());
				boolean inProgress = isInProgress(getCurrentUri());
				// Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING and PAUSED. Each check queries the cache service again.
				boolean streamable = getCacheState(getCurrentUri()) != CacheItemStatus.STREAMING;
				streamable = streamable && getCacheState(getCurrentUri()) != CacheItemStatus.DOWNLOADING;
				streamable = streamable && getCacheState(getCurrentUri()) != CacheItemStatus.DOWNLOADED;
				streamable = streamable && getCacheState(getCurrentUri()) != CacheItemStatus.PLAYING;
				streamable = streamable && getCacheState(getCurrentUri()) != CacheItemStatus.PAUSED;
				// Pause needs the service on this track and playing. Stop also accepts paused.
				boolean pausable = isCurrentTrackPlaying() && audioService.isPlaying();
				boolean stoppable = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused());

				if(downloadsAvailable && downloadable)
				{
					addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if(inProgress)
				{
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				if(streamable)
				{
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
				}

				if(pausable)
				{
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}

				if(stoppable)
				{
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Play is offered unless this exact track is already playing, so a paused track
				// offers Play, Pause is skipped, and Stop is offered.
				if(audioService != null)
				{
					boolean playing = isCurrentTrackPlaying() && audioService.isPlaying();
					boolean stoppable = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused());
					boolean pausable = isCurrentTrackPlaying() && audioService.isPlaying();

					if(!playing)
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
					if(pausable)
					{
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}
					if(stoppable)
					{
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// Here audioService is null, so isCurrentTrackPlaying returns false and the
					// second operand is never evaluated. Play is always added.
					boolean playing = isCurrentTrackPlaying() && audioService.isPlaying();

					if(!playing)
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				}
			}

			if(seekBar != null)
			{
				// Rewind depends only on the bar position, not on the service.
				// onContextItemSelected then acts only if the playlist is active.
				boolean rewindable = seekBar.getProgress() > 0;
				if(rewindable)
				{
					addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered whenever the cache has an entry for the uri, in both branches.
			boolean hasCache = cacheService.hasEntry(getCurrentUri());
			if(hasCache)
			{
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the ids defined at the top of the class. Most entries use the same direct-or-intent
	 * pattern as the options menu; the rest go to the shared playback helpers.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		Intent intent;
		switch(item.getItemId())
		{
			case CONTEXT_CANCEL_DOWNLOAD:
			{
				handled = true;
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return handled;
			}
			case CONTEXT_DELETE:
			{
				handled = true;
				if(cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return handled;
			}
			case CONTEXT_DOWNLOAD:
			{
				handled = true;
				if(cacheService != null)
				{
					cacheService.requestDownload(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", false);

					startService(intent);
				}
				return handled;
			}
			case CONTEXT_DOWNLOAD_AND_PLAY:
			{
				handled = true;
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null)
					{
						// Each download-and-play asks for a fresh request code. PendingIntents
						// with equal intents and the same code are merged by the platform.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast39813.buildDownloadPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
						if(cacheService != null)
						{
							cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
						} else {
							// Without a bound cache service the autoplay request travels in the
							// intent: AUTOPLAY true plus the PendingIntent in AUTOPLAY_INTENT.
							intent = new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}
				return handled;
			}
			case CONTEXT_REWIND:
			{
				handled = true;
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return handled;
			}
			case CONTEXT_PAUSE:
			{
				handled = true;
				// A pause is sent only when the service is on this playlist and this track.
				if(isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return handled;
			}
			case CONTEXT_PLAY:
			{
				handled = true;
				startPlayback(this.playerType);
				getActivityTitleForAnalytics();
				return handled;
			}
			case CONTEXT_STOP:
			{
				handled = true;
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return handled;
			}
			case CONTEXT_STREAM:
			{
				handled = true;
				// Forces streaming whatever the preferred mode is.
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return handled;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Finds the seek bar lazily, because onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if(this.seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * True when the service holds the same playlist as this activity, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's current index with this episode; it does not check the service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True while the service holds this playlist at this track, whether it is playing, paused or
	 * stopped; it never checks the playing state.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex);
	}

	/**
	 * Downloading is allowed unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. A
	 * PAUSED, CANCELLED or ERROR item can be downloaded again. Without a cache service the answer
	 * is false.
	 */
	private boolean canDownload(String uri)
	{
		if(cacheService == null)
		{
			return false;
		} else {
			CacheItemStatus cacheStatus = cacheService.getItem(uri);
			return cacheStatus != CacheItemStatus.QUEUED &&
					cacheStatus != CacheItemStatus.DOWNLOADING &&
					cacheStatus != CacheItemStatus.DOWNLOADED &&
					cacheStatus != CacheItemStatus.PLAYING;
		}
	}

	/**
	 * Matches only DOWNLOADING. isInProgress also accepts QUEUED, so updateDownloadButtons and
	 * onPrepareOptionsMenu can disagree about the cancel item while a download is queued.
	 */
	private boolean isDownloading(String uri)
	{
		if(this.cacheService == null)
		{
			return false;
		}

		CacheItemStatus cacheStatus = this.cacheService.getItem(uri);
		return cacheStatus == CacheItemStatus.DOWNLOADING;
	}

	private boolean isInProgress(String uri)
	{
		if(cacheService == null)
		{
			return false;
		}

		CacheItemStatus cacheStatus = cacheService.getItem(uri);
		return cacheStatus == CacheItemStatus.QUEUED ||
				cacheStatus == CacheItemStatus.DOWNLOADING;
	}

	/**
	 * Applies only when the service is on this track. The cache status is set to PAUSED before the
	 * PAUSE intent goes out, so the status text read back later is already PAUSED.
	 */
	private void pausePlayback()
	{
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex))
		{
			if(this.cacheService != null)
			{
				cacheService.setStatus(getCurrentUri(), CacheItemStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The bar's progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		if(getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Chooses a playback path for the episode. Local files and resources play at once. Remote
	 * episodes that are not live streams play from the cache if an entry exists, stream if the
	 * mode is STREAM, and otherwise start a download with autoplay. If the mode is not STREAM and
	 * canDownload is false, for example while the file is QUEUED, nothing further happens.
	 */
	private void startPlayback(PlaybackMode defaultPlayer)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			if(audioService != null)
			{
				// The playlist is handed over before the PLAY intent, so the TRACK_INDEX extra
				// refers to this playlist in the service.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				if(audioItem.isLocalFile() || audioItem.isResource())
				{
					Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					// Playback resumes where the bar shows, and that position is also saved in the
					// cache for this uri.
					intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
					if(cacheService != null)
					{
						cacheService.setProgress(audioItem.uri, seekPosition);
					}
					updateStatus(CacheItemStatus.PLAYING);
					startAudioService(intent);
				} else if(!audioItem.isLiveStream() && audioItem.isRemote()) {
					if(cacheService != null) {
						boolean hasEntry = cacheService.hasEntry(audioItem.uri);
						if(hasEntry) {
							Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// The status reads STREAMING only if the service is already streaming
							// this same uri; otherwise it reads PLAYING.
							boolean downloading = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming();
							if(downloading) {
								updateStatus(CacheItemStatus.STREAMING);
							} else {
								updateStatus(CacheItemStatus.PLAYING);
							}
							startAudioService(intent);
						} else if (defaultPlayer == PlaybackMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev413647.app1067694.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// The reverse test: PLAYING if the service already plays this uri from
							// a local file; otherwise STREAMING.
							boolean streaming = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocal();
							if(streaming) {
								updateStatus(CacheItemStatus.PLAYING);
							} else {
								updateStatus(CacheItemStatus.STREAMING);
							}
							startAudioService(intent);
						} else if (canDownload(audioItem.uri)) {
							String fileName = audioItem.uri;
							if(fileName != null && fileName.length() > 0) {
								// The current position is saved before the download request, and
								// the request runs only when external storage is available. A
								// toast explains either failure.
								if(CachePrefs.isExternalStorageAvailable()) {
									cacheService.setProgress(audioItem.uri, getSeekPosition());
									boolean started = cacheService.requestDownload(fileName, true);
									if(!started) {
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
	}

	/**
	 * Returns the uri of the episode at trackIndex, or an empty string. Every broadcast handler
	 * requires a non-empty uri first, so the empty fallback never matches a broadcast.
	 */
	private String getCurrentUri()
	{
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Used for POSITION_CHANGED and for the service's current item. It rejects null and empty
	 * values before comparing.
	 */
	private boolean isCurrentUri(String uri)
	{
		return uri != null && uri.length() > 0 &&
				uri.equals(getCurrentUri());
	}

	/**
	 * Rebuilds the menu only when the visibility actually changes, which avoids a rebuild on every
	 * STATE_CHANGED.
	 */
	private void updateGotoVisibility()
	{
		if(gotoCurrentItem != null)
		{
			boolean showGotoCurrent = false;
			boolean beingShown = gotoCurrentItem.isVisible();

			if(audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
			{
				showGotoCurrent = true;
			}

			if(beingShown != showGotoCurrent)
			{
				gotoCurrentItem.setVisible(showGotoCurrent);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other status shows its own display string.
	 */
	private void updateStatus(CacheItemStatus status)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if(statusText != null)
		{
			if(status == CacheItemStatus.STOPPED || status == CacheItemStatus.READY)
			{
				statusText.setText("");
			} else {
				statusText.setText(status.toDisplayString(this));
			}
		}
	}

	/**
	 * NONE when no cache service is bound, so callers treat the item as unknown.
	 */
	private CacheItemStatus getCacheState(String uri)
	{
		CacheItemStatus status = CacheItemStatus.NONE;
		if(cacheService != null) {
			status = cacheService.getItem(uri);
		}
		return status;
	}

	private void setStatusText(String buffering)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(buffering);
		}
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cache's stored status for the uri. Without a service nothing changes.
	 */
	private void updateCacheState(String uri)
	{
		if(cacheService == null) {
			return;
		}
		CacheItemStatus status = cacheService.getItem(uri);
		updateStatus(status);
	}

	private void updateSeekFromCache(String uri)
	{
		int offset;
		if(cacheService != null) {
			offset = cacheService.indexOf(uri);
			// The value from indexOf is used as a millisecond position; zero or less resets the
			// bar to the start.
			if(offset > 0 && getSeekBar() != null)
			{
				// SeekBar clamps progress to its max, so the max is raised first. For example,
				// with a max of 0 and an offset of 90000, the max becomes 90000 and the bar is
				// shown full.
				seekBar.setMax(Math.max(seekBar.getMax(), offset));
				seekBar.setProgress(offset);
				setCurrentTime(TimeFormatter.formatDurationMillis(offset));
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Resets the bar to 0 and the time text to 0:00; the max is left unchanged.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Reads the service's state and updates buttons, blink and status the same way
	 * AudioServiceReceiver does for STATE_CHANGED. Unlike the receiver, it does not check which
	 * track the service is on.
	 */
	private void syncWithService()
	{
		if(audioService != null)
		{
			setPlayPauseVisible(audioService.isPlaying());

			PlaybackState playbackState = audioService.getPlaybackState();
			if(playbackState == PlaybackState.Playing)
			{
				refreshPlayback();
				stopBlink();
				// resolveState lets a stored cache status such as DOWNLOADED take the place of the
				// plain PLAYING label.
				updateStatus(resolveState(getCurrentUri(), CacheItemStatus.PLAYING));

			} else if(playbackState == PlaybackState.Paused) {
				startBlink();
				updateStatus(CacheItemStatus.PAUSED);

			} else if(playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				updateStatus(resolveState(getCurrentUri(), CacheItemStatus.STOPPED));

			} else if(playbackState == PlaybackState.Preparing) {
				stopBlink();

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					boolean isPodcast = audioItem != null && audioItem.isRemote();
					if(isPodcast)
					{
						// "Buffering" appears only for a remote episode that has no cache entry,
						// since a cached file plays without buffering.
						if(cacheService == null || !cacheService.hasEntry(audioItem.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The cache's status for the uri wins unless it is NONE; only then is defaultState returned.
	 * For example, a DOWNLOADED entry shows DOWNLOADED even while playback reports Playing.
	 */
	private CacheItemStatus resolveState(String uri, CacheItemStatus defaultState)
	{
		CacheItemStatus state;
		if(cacheService != null) {
			state = cacheService.getItem(uri);
		} else {
			state = CacheItemStatus.NONE;
		}
		if(state != CacheItemStatus.NONE) {
			return state;
		} else {
			return defaultState;
		}
	}

	/**
	 * Makes trackIndex point at the new episode and fills the title, position label, date and
	 * description views. Then it updates the cache status, duration and stored seek position, and
	 * finally the menus and the service state. Nothing changes when the playlist has no item at
	 * the index.
	 */
	private void loadTrack(int trackIndex) {
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String summary = audioItem.description;
				String artistsText = "";
				String published = "";

				if(audioItem.date != null && audioItem.date.length() > 0)
				{
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if(date != null)
					{
						// The date is shown relative to now, at a resolution of at least 60000 ms
						// (one minute). An unparseable date string is shown as it is.
						published = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						published = audioItem.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null)
				{
					// The label uses a 1-based position: index 0 of a 12-item playlist shows 1 and
					// 12.
					String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackText != null)
					{
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				TextView publishedText = (TextView)findViewById(R.id.date_text);
				if(published != null && published.length() > 0)
				{
					if(publishedText != null)
					{
						publishedText.setText(published);
						publishedText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(publishedText != null)
					{
						publishedText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if(descriptionText != null)
				{
					if(summary != null)
					{
						descriptionText.setText(summary);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if(artistsText.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(artistsText);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheState(audioItem.uri);
				// The download progress bar stays visible only while this uri is DOWNLOADING, so a
				// bar left over from another episode is hidden.
				if(getCacheState(audioItem.uri) != CacheItemStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				if(audioItem.duration > 0)
				{
					// duration is in seconds here, hence formatDuration and the ×1000 for the max.
					// For example, 1800 gives a max of 1,800,000 ms, the unit used for every
					// position below.
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if(getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Shows the position saved in the cache for this uri, once the bar has its max.
				updateSeekFromCache(audioItem.uri);

				updateGotoVisibility();
				updateDownloadButtons();
				syncWithService();
				getActivityTitleForAnalytics();
				StringBuilder label = new StringBuilder().append("Podcast (");
				label.append(ActivityLookup.getActivityTitle(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Recomputes the same three menu entries as onPrepareOptionsMenu, using isDownloading instead
	 * of isInProgress and without checking downloadsAvailable. It rebuilds the menu only when an
	 * item's visibility actually changed.
	 */
	private void updateDownloadButtons()
	{
		if(cacheService != null && playlist != null) {
			boolean menuUpdated = false;
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean isAudio = audioItem != null && audioItem.isRemote() &&
				!cacheService.hasEntry(currentUri);

			boolean downloadable = isAudio && canDownload(currentUri);
			boolean inProgress = isAudio && isDownloading(currentUri);
			boolean inCache = audioItem != null && audioItem.isRemote() && cacheService.hasEntry(getCurrentUri());

			if(downloadItem != null)
			{
				boolean willBeVisible = downloadable;
				boolean beingShown = downloadItem.isVisible();

				menuUpdated = false;
				if(beingShown != willBeVisible)
				{
					downloadItem.setVisible(willBeVisible);
					menuUpdated = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean willBeVisible = inProgress;
				boolean beingShown = cancelDownloadItem.isVisible();

				if(beingShown != willBeVisible)
				{
					cancelDownloadItem.setVisible(willBeVisible);
					menuUpdated = true;
				}
			}

			if(deleteItem != null)
			{
				boolean willBeVisible = inCache;
				boolean beingShown = deleteItem.isVisible();

				if(beingShown != willBeVisible)
				{
					deleteItem.setVisible(willBeVisible);
					menuUpdated = true;
				}
			}

			if(menuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a cache service or a playlist, every download-related item that is currently
			// visible is hidden.
			boolean menuUpdated = false;
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuUpdated = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuUpdated = true;
			}

			if(menuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * true means playing: the pause button is shown, play is hidden, and a tap on the buttons area
	 * pauses. false does the opposite.
	 */
	private void setPlayPauseVisible(boolean value)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(value ? pauseListener : playListener);
		}

		if(playButton != null)
		{
			playButton.setVisibility(value ? View.GONE : View.VISIBLE);
		}

		if(pauseButton != null)
		{
			pauseButton.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The total-time view is looked up on first use and then kept.
	 */
	private void setTotalTime(String format)
	{
		if(totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeText != null)
		{
			totalTimeText.setText(format);
		}
	}

	/**
	 * The current-time view is looked up on first use; the blink timer toggles the same view.
	 */
	private void setCurrentTime(String format)
	{
		if(currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeText != null)
		{
			currentTimeText.setText(format);
		}
	}

	/**
	 * Always finds the seek bar again. When the service is prepared on this track, it copies the
	 * live duration and position and starts progressUpdater if the service is playing; otherwise
	 * it shows the position stored in the cache. In both cases it installs a fresh change listener
	 * and sets the play/pause buttons.
	 */
	private void refreshPlayback()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null)
		{
			boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = playlistActive && (audioService.trackIndex == trackIndex);
			boolean playing = audioService.isPrepared();
			if(playing && isCurrent)
			{
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getCurrentPosition();
				if(currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatDurationMillis(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if(duration > 0)
				{
					setTotalTime(TimeFormatter.formatDurationMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if(playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if(cacheService != null && audioItem != null)
				{
					int offset = cacheService.indexOf(audioItem.uri);
					if(offset > 0)
					{
						seekBar.setProgress(offset);
						setCurrentTime(TimeFormatter.formatDurationMillis(offset));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A drag seeks the service only when the service is on this track. The position is
			// always saved to the cache, so a later play starts from it through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if(fromUser && audioService != null)
					{
						boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = playlistActive && audioService.trackIndex == trackIndex;
						if(isCurrent)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatDurationMillis(progress));
						if(cacheService != null)
						{
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The pause button shows only when the service is playing this very track.
			boolean value = audioService.isPlaying() && isCurrent;
			setPlayPauseVisible(value);
		}
	}

	/**
	 * Starts the time-text blink, for example when playback of this track is paused.
	 */
	private void startBlink()
	{
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing while the time view has not been found. Otherwise the view is made visible, so
	 * the text is not left hidden mid-blink.
	 */
	private void stopBlink()
	{
		if(blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * startService comes first, so the platform keeps the service running after onStop unbinds. It
	 * binds when no binding exists; otherwise it refreshes the bar straight away.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if(!audioServiceBound) {
			audioStartRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Handles PROGRESS, CANCELLED and ERROR broadcasts from the file downloader. Each is ignored
	 * unless its FROM_URI equals the uri of the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(final Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						long position = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.mivorio.dev413647.app1067694.extra.TOTAL_BYTES", 0);
						// With a known total size, it shows the formatted "x of y" text and fills
						// the progress bar, hiding the bar once progress reaches max. For example,
						// 5,000,000 of 20,000,000 bytes shows a quarter-filled bar. With an
						// unknown size, only the byte count is shown.
						if(size > 0)
						{
							final String text = TimeFormatter.formatByteProgress(context, position, size, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(text);
							// Both values go through toIntExact, since ProgressBar takes ints; a
							// count past the int range throws.
							int progress = TimeFormatter.toIntExact(position);
							int max = TimeFormatter.toIntExact(size);
							if(downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if(downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							final String text = TimeFormatter.formatByteSize(context, position, context.getString(R.string.downloading_x_bytesize));
							setStatusText(text);
						}

						// Runs after every progress update, so the download, cancel and delete
						// entries follow the cache state as it changes.
						updateDownloadButtons();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						updateStatus(CacheItemStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadButtons();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							// A message from the downloader is shown inside the error_message
							// string. Without a message, the generic ERROR status is shown.
							final String errorDescription = context.getString(R.string.error_message, errorMessage);
							setStatusText(errorDescription);
						}
						else
						{
							updateStatus(CacheItemStatus.ERROR);
						}
						hideDownloadProgress();
						updateDownloadButtons();
					}
				}
			}
		}
	}

	/**
	 * Follows cache-service broadcasts: download state, deletion, errors and status changes. Most
	 * branches act only when the broadcast's uri is the episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILENAME");
				// Reacts only to the two cache files this activity selects and merges.
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39813_cache.dat"))) {
					updateDownloadButtons();
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						updateDownloadButtons();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067694.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						// A finished or already-cached download hides the progress bar and shows
						// DOWNLOADED. It then stores that status in the cache service, together
						// with the live position when the service is on this track.
						hideDownloadProgress();
						updateDownloadButtons();
						updateStatus(CacheItemStatus.DOWNLOADED);

						if(cacheService != null && playlist != null) {
							// -1 marks that the audio service is not on this track; the status is
							// then stored without a position.
							int progress = -1;
							if(isCurrentTrackPlaying()) {
								progress = audioService.getCurrentPosition();
							}
							if(progress != -1) {
								cacheService.setProgressAndStatus(fromUri, progress, CacheItemStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						// The deleted text is shown at once. After 4500 ms the runnable replaces
						// it with PLAYING, PAUSED or the stored cache status, in that order of
						// preference.
						setStatusText(context.getString(R.string.status_deleted));
						if(handler != null) {
							// show the deleted status for a while, then restore the real one
							handler.postDelayed(new Runnable()
							{
								public final void run() {
									if(audioService != null) {
										if(audioService.isPlaying()) {
											updateStatus(CacheItemStatus.PLAYING);
										} else if(audioService.isPaused()) {
											updateStatus(CacheItemStatus.PAUSED);
										} else if(cacheService != null) {
											updateStatus(cacheService.getItem(getCurrentUri()));
										}
									} else if(cacheService != null) {
										updateStatus(cacheService.getItem(getCurrentUri()));
									}

									updateDownloadButtons();
								}
							}, 4500);
						}
						// The toast uses the activity as its context, not the receiver's context
						// argument.
						Toast.makeText(Podcast39813_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						updateStatus(CacheItemStatus.CANCELLED);
						updateDownloadButtons();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							final String errorDescription = context.getString(R.string.error_message, errorMessage);
							setStatusText(errorDescription);
						} else {
							updateStatus(CacheItemStatus.ERROR);
						}

						updateDownloadButtons();
					}
				}
			} else if("com.mivorio.dev413647.app1067694.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the uri in FILE, not FROM_URI. valueOf throws
				// IllegalArgumentException for a name that is not a CacheItemStatus constant.
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String statusName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATUS");
						if(statusName != null) {
							CacheItemStatus status = CacheItemStatus.valueOf(statusName);
							updateStatus(status);

							updateDownloadButtons();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts to the screen: STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED
	 * and ERROR. STATE_CHANGED takes effect only when playerType is 2, the playlist's current
	 * index is this episode, and the sent item is the same as the playlist's current item. Any
	 * other state broadcast resets the bar and shows the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			PlaybackState state;
			String action = intent.getAction();
			if("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM");
				if(playerType == 2 && playlist != null && currentItem != null && (playlist.getCurrentIndex() == trackIndex)) {
					if(currentItem.isSameAs(playlist.getCurrentItem())) {
						state = PlaybackState.valueOf(stateName);
						setPlayPauseVisible(state == PlaybackState.Playing);
						if(state == PlaybackState.Playing) {
							refreshPlayback();
							stopBlink();
							updateStatus(resolveState(getCurrentUri(), CacheItemStatus.PLAYING));
						} else if(state == PlaybackState.Paused) {
							startBlink();
							updateStatus(CacheItemStatus.PAUSED);
						} else if(state == PlaybackState.Stopped) {
							resetSeekBar();
							stopBlink();
							updateStatus(resolveState(getCurrentUri(), CacheItemStatus.STOPPED));
						} else if(state == PlaybackState.Preparing) {
							stopBlink();
							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if(audioItem != null && audioItem.isRemote()) {
									if(cacheService == null || !cacheService.hasEntry(audioItem.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
						// Goto-current visibility is checked again only on Playing; all other
						// states return here.
						if(PlaybackState.valueOf(stateName) != PlaybackState.Playing)
						{
							return;
						}
						updateGotoVisibility();
						return;
					} else {
						resetSeekBar();
						setPlayPauseVisible(false);
						stopBlink();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
				}
				return;
			} else if("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED".equals(action)) {
				// The uri is in FILE. A matching position moves the bar and time text and is saved
				// as the episode's progress in the cache.
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FILE");
				if(isCurrentUri(fromUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatDurationMillis(seekPosition));
					}
					if(cacheService != null) {
						cacheService.setProgress(fromUri, seekPosition);
					}
				}
				return;
			} else if("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067694.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track, but only while the service
				// holds this playlist.
				if(newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
				return;
			} else if("com.mivorio.dev413647.app1067694.broadcast.ERROR".equals(action)) {
				// An error shows the ERROR status only while the audio service is bound.
				if(audioService != null) {
					updateStatus(CacheItemStatus.ERROR);
				}
			}
		}
	}
}
