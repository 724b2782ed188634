package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles the loading, expanding and saving of the playlists.
 * <p/>
 * A common byproduct of each of the <code>Actions</code> is a broadcast message sent via a LocalBroadcastManager.
 * <ul>
 * <li>{@link #ACTION_LOAD}: {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #ACTION_EXPAND}: {@link #BROADCAST_PLAYLIST_EXPANDED} </li>
 * <li>{@link #ACTION_SAVE}: {@link #BROADCAST_PLAYLIST_SAVED} </li>
 * <li>general error condition: {@link #BROADCAST_ERROR} </li>
 * </ul>
 * <p/>
 * Starting an Action requires constructing an Intent naming the Action and adding any Extras that the Action requires.
 * <pre>
 * Intent startIntent = new Intent(this, Podcast39815_PlaylistManager.class);
 * startIntent.setAction(Podcast39815_PlaylistManager.ACTION_LOAD);
 * startIntent.putExtra(Podcast39815_PlaylistManager.EXTRA_FILENAME, filename);
 * startIntent.putExtra(Podcast39815_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
 * startService(startIntent);
 * </pre>
 */
public class Podcast39815_PlaylistManager extends IntentService {

	/**
	 * Must stay declared above the constants below: static fields initialize in text order, so
	 * those built from this prefix would otherwise read null.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast39815_PlaylistManager() {
		super("Podcast39815_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent, because queued intents run one at
		// a time and a queued cancel would only be seen after the running action ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles all the possible Actions that the service understands.
	 * The flow of the Action routines basically involves two phases:
	 * <ol>
	 * <li>perform the action and handle any errors</li>
	 * <li>broadcast the outcome of the action</li>
	 * </ol>
	 *
	 * @param intent - contains the Action to be performed and the appropriate Action-specific information stored as Extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				final Playlist playlist;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast that has
				// no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					// invalid parameters
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancelled loader is reported as CANCELLED_LOADING, the same as an explicit
				// cancel.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// we have a fresh playlist
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// EXTRA_STATUS tells receivers why there is no playlist: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the file was missing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// All four resource ids are required; the default 0 is not a valid resource id
					// and getStringArray throws for it.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] pFiles = res.getStringArray(playlistFilesResId);
								String[] pTitles = res.getStringArray(playlistTitlesResId);
								String[] pDescs = res.getStringArray(playlistDescriptionsResId);
								String[] pTrackTypes = res.getStringArray(playlistTrackTypesResId);
								// The expanded playlist keeps the default fields of the playlist
								// it replaces.
								expander.defaultArtist = currentPlaylist.defaultArtist;
								expander.defaultImage = currentPlaylist.defaultImage;
								expander.defaultAlbum = currentPlaylist.defaultAlbum;
								expander.defaultDescription = currentPlaylist.defaultDescription;
								playlist = expander.addTracks(pFiles, pTitles, pDescs, pTrackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				} else {
					// invalid parameters
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or no filename, this broadcasts ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Populate a Playlist data structure out of a playlist file.
	 * <p/>
	 * A maxAgeMillis of zero or less accepts a playlist file of any age.
	 *
	 * @param filename     is the name of the playlist file, from which the playlist is loaded
	 * @param maxAgeMillis is the oldest acceptable age of the playlist file before requiring an update
	 * @return a Playlist data structure, or <code>null</code> if no playlist file exists, or has age exceeding maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the file is opened. Example: a 25-hour-old file has
				// age 90,000,000 ms, above the default 86,400,000, so it is STALE and null is
				// returned.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed or cancelled load returns null and leaves status at LOADING.
				if (loader.isFailed() || loader.isCancelled()) {
					playlist = null;
				} else {
					long age = now - loader.timestamp;
					// A file time in the future gives a negative age, which counts as stale unless
					// maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename are all reported as ERROR_SAVING.
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			// invalid parameters or write failure
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Status is kept both in memory, for broadcasts, and in preferences, where other components
	 * read it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// This preferences name must match the one in getStatus.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper componentCaller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = componentCaller.getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39815.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// Status is stored by enum name; renaming a PlaylistStatus constant makes valueOf
			// throw on a previously stored value.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the last persisted status, which outlives the service and the process.
	 */
	static boolean isExpanding(ContextWrapper componentCaller) {
		return getStatus(componentCaller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper componentCaller) {
		PlaylistStatus status = getStatus(componentCaller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper componentCaller) {
		PlaylistStatus status = getStatus(componentCaller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Podcast39815_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a playlist file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status goes with every error, so receivers can tell which action failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
