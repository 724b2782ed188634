/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and keeps the resulting playlist in a static field that other classes read through
 * getPlaylist(). onStartCommand runs on the main thread, so a CANCEL can set the cancelled flag
 * and stop the active loader or expander while the worker is still busy. Each step records its
 * progress with setStatus, which writes both the volatile field and shared preferences, so
 * readStatus and its helpers can report it to other components. Results go out as local
 * broadcasts. EXPAND and SAVE act on whatever static playlist an earlier LOAD or setPlaylist left
 * behind.
 */
package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39813_PlaylistManager extends IntentService {

	// Current playlist, shared through setPlaylist() and getPlaylist()
	private static Playlist playlist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, in onStartCommand when CANCEL arrives, so it stays set for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	// Ensure that we have a default constructor so others can invoke us 
	public Podcast39813_PlaylistManager() {
		super("Podcast39813_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate because onCreate runs before any intent is delivered, and every
		// broadcast method uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING, loader holds the save job created in savePlaylist, so it is left to
		// finish, while a running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, which lets a CANCEL reach a long load or expand
		// straight away; the super call still queues it, and onHandleIntent then does nothing with
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * @see IntentService#onHandleIntent(Intent) 
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// Load the playlist 
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds: 1000 * 60 * 60 = 3,600,000 as an int, times 24L gives
				// 86,400,000 as a long; it applies only when the intent carries no max-age extra.
				long maxAllowedAge = 1000 * 60 * 60 * 24L;
				maxAllowedAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAllowedAge);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else {
					// Load playlist from file
					Playlist loadedPlaylist = loadPlaylist(filename, maxAllowedAge);
					
					// Publishes the result only if there was no CANCEL, the loader was not
					// cancelled, and no expander left from an earlier EXPAND was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Tell anyone who's listening
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(PLAYLIST_LOADED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			playlist = loadedPlaylist;
			        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        			broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						}
						// loadPlaylist returned null, so the status it left (STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed) goes in
						// EXTRA_STATUS, letting receivers tell the causes apart.
						final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action)) {
				// Expand the playlist 
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so every later step uses the same source even if
				// setPlaylist replaces the static field in the meantime.
				Playlist anotherPlaylist = playlist;
				Playlist expandedPlaylist = null;
				if (anotherPlaylist != null) {
					String playlistId = anotherPlaylist.id;
					
					// Each id defaults to 0, so the caller must supply all four ids for the
					// getStringArray calls below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Also save the expanded playlist to file
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					// Checked before the expander exists, so a CANCEL that arrived earlier skips
					// building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, anotherPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (anotherPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand playlist from resources
	                        expander = new Playlist.PlaylistBuilder(anotherPlaylist.id, anotherPlaylist.title);
							if (expander != null) {
		                        String[] playlistFiles = res.getStringArray(filesResId);
		                        String[] playlistTitles = res.getStringArray(titlesResId);
		                        String[] playlistDescriptions = res.getStringArray(descriptionsResId);
		                        String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
		                        // The defaults are copied so the rebuilt playlist keeps the source
		                        // playlist's artist, image, album and description.
		                        expander.defaultArtist = anotherPlaylist.defaultArtist;
		                        expander.defaultImage = anotherPlaylist.defaultImage;
		                        expander.defaultAlbum = anotherPlaylist.defaultAlbum;
		                        expander.defaultDescription = anotherPlaylist.defaultDescription;
		                        expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// The main thread can cancel the expander while build() is running, so the
					// result is discarded here rather than published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// AudioService gets the new playlist first, then the static field is
						// replaced before the broadcast, so a receiver calling getPlaylist()
						// already sees the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the
                        // shared field is swapped.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

						// Tell anyone who's listening
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(PLAYLIST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			playlist = expandedPlaylist;
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving comes after the broadcast, so the status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
	                        // Save the expanded playlist to file
	                        savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				// Save the current playlist 
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Returns a built playlist only when the load finished without being cancelled or failing and
	 * the file is fresh enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAllowedAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
	
		    		// Has the file been changed recently enough?
					long fileAge = now - loader.timestamp;
					// Example: with a maximum of 86,400,000 and a timestamp 25 hours old, fileAge
					// is 90,000,000, which is greater, so the result is STALE and null. A future
					// timestamp gives a negative age and is also stale, and a maximum of 0 or less
					// skips the check.
					if (maxAllowedAge > 0 && (fileAge < 0 || fileAge > maxAllowedAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
		    			// Build the playlist from the loaded data
		        		playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent decides whether to publish,
						// so it is notified even if a cancel then suppresses the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null or empty filename, or no playlist, goes straight to the ERROR_SAVING branch
		// without touching loader.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Save the playlist to file
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a save job; onDestroy relies on the SAVING status to leave this
			// job running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					// Save playlist to file
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					// Tell anyone who's listening
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}
	
	private void persistStatus(final String pref, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(pref, value.name());
				// commit() writes synchronously, so the stored status is already updated by the
				// time the broadcast that follows is sent.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Used to tell whether the worker is busy producing a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Podcast39813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status field, so callers call setStatus first to make the broadcast carry
	 * the failure state.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Prefix shared by the action and broadcast names; the extras use their own fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager.";
	}
	
	// Intents
	private static final String LOAD = getActionPrefix() + "action.LOAD";
	private static final String SAVE = getActionPrefix() + "action.SAVE";
	private static final String EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent broadcasts
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Broadcast extras
	public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID";	
	
	// Settings
	private static final String PREFS_NAME = "com.mivorio.dev413647.app1067694.Podcast39813.PlaylistManager";
	/**
	 * Single preference key under which setStatus stores the status name.
	 */
	private static final String PREF_STATUS = "STATUS";
}
