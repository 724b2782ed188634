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
 * Runs each load, expand or save request one at a time on a worker thread. The status is stored in
 * shared preferences, so the static queries below work from any context without binding to the
 * service.
 */
public class Podcast39816_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager.";

	/**
	 * These actions are used only inside this class. Receivers match broadcast actions built from
	 * ACTION_PREFIX, so renaming the prefix changes every broadcast action.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME";
	/**
	 * Extras use a different namespace from the actions. Receivers read these public keys from the
	 * broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Zero or a negative value means the saved playlist never goes stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// Loaded/expanded playlist
	private static Playlist currentPlaylist;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to cancel updates as needed
	private volatile boolean cancelled;
	
	// Current playlist loader instance
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Current playlist expander instance
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	public Podcast39816_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast39816_PlaylistManager");
	}

	/**
	 * Set the current playlist
	 *
	 * @param playlist Playlist to use as the current one
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared by every instance and outlives the service within the
		// process.
		currentPlaylist = playlist;
	}

	/**
	 * Obtain the current playlist (if any)
	 *
	 * @return Currently loaded or expanded playlist
	 */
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
		// savePlaylist reuses playlistLoader for writing. Marking it cancelled while SAVING would
		// flag the save's loader, so a pending save is left alone.
		if ((status != PlaylistStatus.SAVING) && 
				(playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent only reaches a queued
	 * CANCEL after the current request finishes. The flags are volatile so the worker thread sees
	 * them.
	 */
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId)
	{
		// If we received a cancel request...
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Flag that we've been cancelled
			cancelled = true;
			
			// Cancel any current loader operation
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
			// Cancel any current expansion operation
			if (playlistExpander != null)
				playlistExpander.cancel();

			// Terminate the service
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		if (intent == null)
			return;
			
		final String action = intent.getAction();

		// If we're loading a playlist...
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// Get the filename from which to load
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the maximum allowed saved file age
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// If no filename specified...
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				// broadcastError leaves out a null filename, so receivers may get no FILENAME
				// extra.
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = null;

			// Try to load the playlist from the filename
			playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// If loading or expanding has been cancelled...
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				// A cancel wins over a successful load. The loaded playlist is dropped and
				// currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If the loaded playlist is fresh...
			if (playlist != null)
			{
				// If we loaded a playlist from the filename...
				if (playlist != null)
				{
					// Notify that we've loaded a new playlist
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					// Intent filter matching requires each category on the intent to appear in the
					// filter. Receivers therefore need CATEGORY_DEFAULT.
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is replaced only by a fresh load, and EXPAND then works on
					// it.
					currentPlaylist = playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			// Else if we couldn't load a fresh playlist...
			else
			{
				// Notify that the playlist didn't load
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		// Else if we're expanding a playlist...
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Get the playlist to expand...
			Playlist playlistToExpand = currentPlaylist;
			
			// If there is no playlist to expand...
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured up front, so error broadcasts name the playlist that was being
			// expanded even if currentPlaylist changes.
			String currentPlaylistId = playlistToExpand.id;
			
			// Get the data resources to assist with expansion
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// If a filename was supplied, flag whether to automatically
			// save the playlist to this filename after expanding...
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. savePlaylist also rejects null or empty names.
			final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			// If we have been cancelled...
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			// Else if we've been given a playlist to expand...
			else if (playlistToExpand != null)
			{
				// Expand the playlist - note: checks for shutdown
				// while expanding and returns null
				Resources resources = getResources();
				
				if (resources != null)
				{
					// Kept in a field so onStartCommand and onDestroy can cancel it mid-expansion.
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
							playlistToExpand.title);

					if (playlistExpander != null)
					{					
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The source metadata is copied before expanding so the expanded playlist
						// carries it.
						playlistExpander.defaultArtist = playlistToExpand.defaultArtist;
						playlistExpander.defaultImage = playlistToExpand.defaultImage;
						playlistExpander.defaultAlbum = playlistToExpand.defaultAlbum;
						playlistExpander.defaultDescription = playlistToExpand.defaultDescription;
	
						expandedPlaylist = playlistExpander.addTracks(files, 
								titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// If the expansion was cancelled...
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				// Cancellation is checked before the null result, so a cancelled run reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			// Else if we have successfully expanded the playlist...
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// Hand the expanded playlist to the audio service
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// If we expanded a playlist...
				if (expandedPlaylist != null)
				{
					// Notify that we've expanded the playlist
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is replaced only on success. A failed or cancelled expansion
					// leaves the previous playlist in place.
					currentPlaylist = expandedPlaylist;

					expandedIntent.putExtra(Podcast39816_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// If we need to save the expanded playlist after expanding...
				if (saveAfterExpanding)
				{
					// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
					// before SAVED or ERROR.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			// Else the expansion failed...
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		}
		// Else if we're saving a playlist...
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Get the current playlist bundle
			Playlist currentPlaylistBundle = currentPlaylist;
			
			// Get the filename under which we are to save
			// the currently loaded/expanded playlist
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist
			savePlaylist(currentPlaylistBundle, filename);
		}
		// Else if we're cancelling...
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Load the playlist
	 * 
	 * @param filename Filename containing saved bundle
	 * @param maxAgeMilliSecs Max age of playlist in msecs before considered stale
	 * @return the loaded playlist, or NULL
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		// Kept in a field so a CANCEL can mark it while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return null;
		
		// Try to load the last expanded playlist from the specified filename
		try
		{
			// Note the current time
			final long nowMilliSecs = System.currentTimeMillis();
			
			// Load the playlist from file
			playlistLoader.load(this, filename);
			
			// If the operation was cancelled or failed...
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
			{
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Figure the "age" of the playlist
			long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
			
			// If the loaded playlist is not too old...
			if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)))
			{
				playlist = playlistLoader.buildPlaylist(this);
				
				// Update status
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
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
		
		return playlist;
	}
	
	/**
	 * Save the playlist
	 * 
	 * @param playlist Bundle of playlist entries to save
	 * @param filename Name under which to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If we've got a valid filename to save under, and
		// some playlist data in which to save...
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Save current playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;
			
			try
			{
				// The loader is stored in playlistLoader, and onDestroy skips cancelling it while
				// the status is SAVING.
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// Notify that we've saved the playlist
				broadcastSaved(filename);
				
				// Returns early so a successful save skips the error path.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Current playlist status
	 * 
	 * @param status Current playlist status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The value is kept in memory for broadcasts and persisted for the static queries.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Save the given playlist status persistently
	 * 
	 * @param key Key under which to store status
	 * @param status Status to save
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save the current playlist status using the given key
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager", MODE_PRIVATE);
			
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a later getStatus already
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Obtain persistently saved playlist status
	 * 
	 * @return Persistently saved playlist status 
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// This preference file name must match the one in saveStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39816.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			// With no stored STATUS the result is UNKNOWN.
			if (prefs.contains("STATUS"))
			{
				String playlistStatusValue = 
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		
				// The stored string must be a PlaylistStatus name, otherwise valueOf throws
				// IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
			}
		}
		
		return playlistStatus;
	}
	
	/**
	 * Is expanding already underway?
	 * 
	 * @param contextWrapper Wrapper of outer Context
	 * 
	 * @return TRUE if currently expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is loading or expanding already underway?
	 * 
	 * @param contextWrapper Wrapper of outer Context
	 * 
	 * @return TRUE if currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is saving or expanding already underway?
	 * 
	 * @param contextWrapper Wrapper of outer Context
	 * 
	 * @return TRUE if currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create intent for loading a playlist
	 * 
	 * @param context Application context
	 * @param filename File from which to load
	 * 
	 * @return Loading intent
	 */
	static android.content.Intent createLoadIntent(Context context, String filename)
	{
		// Explicit component intent addressed to this service.
		android.content.Intent intent = new android.content.Intent(
				Podcast39816_PlaylistManager.ACTION_LOAD, null, context, Podcast39816_PlaylistManager.class);

		// Specify the file from which to load the playlist
		intent.putExtra(Podcast39816_PlaylistManager.EXTRA_FILENAME, filename);

		// A maximum age of 0 msecs means the saved playlist never goes stale
		intent.putExtra(Podcast39816_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L * 1000L);
	
		// 0L * 1000L is 0, so a playlist loaded through this intent is never stale.
		return intent;
	}

	/**
	 * Notify that a playlist has been saved
	 * 
	 * @param filename Filename under which the playlist has been saved
	 */
	private void broadcastSaved(String filename)
	{
		// Notify that we've saved a playlist
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Notify that a playlist operation has experienced an error
	 * 
	 * @param filename Filename being loaded, if any
	 * @param playlistId Expanded playlist ID, if any
	 */
	private void broadcastError(String filename, String playlistId)
	{	
		// Notify that we've got an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status at the time of the call, so every caller sets the status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Receivers build broadcast actions from this prefix plus "broadcast.PLAYLIST_LOADED",
	 * "broadcast.ERROR" and similar suffixes.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
