/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * step records its status in SharedPreferences, so other components can poll it with readStatus
 * and its helpers, and each outcome is sent as a local broadcast. The static currentPlaylist is
 * shared state: expanding and saving read it, and the loaded and expanded broadcast helpers
 * replace it before they send. Cancellation arrives on the main thread in onStartCommand, which
 * flags the active loader and builder; the worker checks those flags after its work returns.
 */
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

public class Podcast39818_PlaylistManager extends IntentService 
{
	private static final String PREFS_FILENAME = "com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PREFIX = "com.mivorio.dev413647.app1067694.Podcast39818.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Shared across service instances and with callers through the static accessors;
	 * broadcastLoaded and broadcastExpanded write it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * The loader and builder in use, kept in fields so the main thread can cancel them;
	 * savePlaylist also replaces playlistFile with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	public Podcast39818_PlaylistManager() 
	{
		super("Podcast39818_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// don't cancel the file operation while saving
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent joins the queue, so a
			// cancel takes effect at once instead of waiting behind queued work. The cancelled
			// flag stays set for the rest of this instance's life.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still reaches the queue, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39818_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation can come from the flag, from the loader's state, or from a
					// builder left over from an earlier expand in this instance.
					boolean notifyCancelled = cancelled;
					if (playlistFile != null && playlistFile.isCancelled())
					{
						notifyCancelled = true;
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						notifyCancelled = true;
					}
					if (notifyCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastLoaded(filename, playlist);
						}
						else
						{
							// A null playlist that was not cancelled carries the status
							// loadPlaylist left, for example STALE or NOT_FOUND, in the broadcast.
							broadcastNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so the rest of this branch works on a single playlist even if the
				// static field changes.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					String sourcePlaylistId = sourcePlaylist.id;
					// Each of the four resource ids must be supplied; a missing extra yields 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename the save flag is still read, and savePlaylist then
					// rejects the name and broadcasts ERROR_SAVING. With an empty filename saving
					// is skipped.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
				
									// The expanded playlist inherits the source playlist's
									// defaults.
									playlistBuilder.defaultArtist = sourcePlaylist.defaultArtist;
									playlistBuilder.defaultImage = sourcePlaylist.defaultImage;
									playlistBuilder.defaultAlbum = sourcePlaylist.defaultAlbum;
									playlistBuilder.defaultDescription = sourcePlaylist.defaultDescription;
				
									playlist = playlistBuilder
									  .addTracks(files, titles, descriptions, trackTypes)
									  .build();
								}
							}
						}
					}
					// Checked after build, because onStartCommand or onDestroy may cancel the
					// builder while it runs.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// broadcastExpanded makes the expanded playlist current. The save that
							// follows writes the expanded playlist passed in, not the static
							// field.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(sourcePlaylist, playlist);
	
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// A new loader for each load, so an earlier cancellation does not carry over. It is
		// assigned before load runs so a cancel can reach it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try 
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// its age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) 
				{
					long fileTime = playlistFile.timestamp;
					long ageInMilliSecs = currentTime - fileTime;
					// Example: maxAge 1000, file timestamp 5000, now 7000 gives an age of 2000,
					// which is over 1000, so the status is STALE and null is returned. A timestamp
					// in the future gives a negative age, which is also stale. A maxAge of 0 or
					// less skips the check.
					if (maxAgeMillisecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						Playlist playlist = playlistFile.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means onDestroy, which sees SAVING, leaves this loader alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) 
			{
				return;
			}
			try 
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		// Reached for invalid input or when save throws; a successful save returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is saved at once, so readStatus in another component sees the latest
	 * step.
	 */
	private void setStatus(PlaylistStatus _status)
	{
		status = _status;
		putStatusPref(PREF_KEY_STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) 
		{
			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before sending, so receivers can fetch it with
		// getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell apart why the load produced nothing.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastExpanded(Playlist originalPlaylist, Playlist expandedPlaylist)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expandedPlaylist);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(localIntent);
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and the playlist id are added only when known, so receivers must check that
		// they are present.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	public static String getActionPrefix()
	{
		return Podcast39818_PlaylistManager.ACTION_PREFIX;
	}

}
