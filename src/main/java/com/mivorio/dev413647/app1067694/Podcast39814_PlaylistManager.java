package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand runs
 * on the main thread. That is what lets CANCEL reach a load or expand that is already running.
 */
public class Podcast39814_PlaylistManager extends IntentService {

    // Actions
    public static String getActionPrefix() { return "com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; // saves the specified {@link Playlist playlist}
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Array entries for files, titles, descriptions etc.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast actions
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcaster;

    // Status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors. LOAD sets it, EXPAND reads it and then replaces it, and SAVE writes whatever it
     * holds.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    public Podcast39814_PlaylistManager() {
        super("Podcast39814_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {        
        // During a save, loadTask holds the loader built in savePlaylist to write the file, so it
        // is not marked cancelled then.
        if (status != PlaylistStatus.SAVING) { // Don't try to stop a save it that's in progress
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()) ) {
                loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()) ) {
            expandTask.cancel();
        }            
        
        super.onDestroy();
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because queued intents would only run
            // after the current load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;                
				
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
            
                stopSelf();
            }
        }
        
		// Queues the intent for onHandleIntent, CANCEL included, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. createLoadIntent sends 0, which
                // turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName) ) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // loadPlaylist also returns null when cancelled, so cancellation is tested
                    // first to report CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist get
                            // this playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name gives the reason, such as STALE or NOT_FOUND, as set
                        // inside loadPlaylist.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(localIntent);
                    }                    
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist previously loaded
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion only works on a playlist already loaded in this process. A fresh
                // process has none and ends in ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each ID must name a string array resource. A missing extra gives 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The built playlist keeps the id and title of the unexpanded one, so
                            // receivers can match it by id.
                            this.expandTask = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (this.expandTask != null) {
                                String[] files  = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Restore the other info from the unexpanded playlist
                                expandTask.defaultArtist = unexpandedPlaylist.defaultArtist;
                                expandTask.defaultImage = unexpandedPlaylist.defaultImage;
                                expandTask.defaultAlbum = unexpandedPlaylist.defaultAlbum;
                                expandTask.defaultDescription = unexpandedPlaylist.defaultDescription;

                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, because onStartCommand or onDestroy may cancel
                    // the builder while it is building.
                    if (expandTask != null && expandTask.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (save) {
                            // Save the playlist
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Nothing retrieved and not cancelled - an error has occurred
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the specified playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves the current static playlist, not one carried by the intent. If none is
                // loaded, the result is ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
			}
        }
    }

	/**
     * Load the playlist from the specified file, into a Playlist object.
	 * 
     * @param fileName the name of the file to parse
     * @param maxAgeMilliseconds the maximum age of cached data to return
     * @return the playlist object or null if it could not be loaded, was too old or loading was cancelled
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        try {            
            if (loadTask != null) {
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                // On a cancelled or failed read, null is returned and the status keeps the value
                // the caller set.
                if (!(loadTask.isCancelled() || loadTask.isFailed()) ) {
                    // Measured from the time taken before reading. With a one-day limit of
                    // 86,400,000 ms, a file stamped 25 h ago is 90,000,000 ms old and is STALE.
                    long fileAge = now - loadTask.timestamp;
                    // A limit of 0 or less disables the check. A negative age, meaning a timestamp
                    // in the future, counts as stale.
                    boolean tooOld = (maxAgeMilliseconds > 0) && (fileAge < 0 || fileAge > maxAgeMilliseconds);
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);                                

                        AudioService.onPlaylistLoaded(playlist);  
                    }
                }
            }            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
        
        return playlist;
	}
    

    /**
     * Save the specified playlist to the specified file.
     * 
     * @param playlist the playlist to be saved
     * @param fileName file name to use
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses loadTask for writing, which is why onDestroy leaves it alone while SAVING.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return; // No point continuing!
            }
            try {
                loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the broadcasts. The preference lets the static getters read the status from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
	 * Store the status in the shared preferences
	 * 
     * @param key the preference key to store the status under
     * @param status the status to be set
     */
    private void saveStatus(String key, PlaylistStatus status) {
		// The file name and the "STATUS" key must match the ones read in getStatus.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored by the
				// time setStatus returns.
				editor.commit();
			}
		}
	}

	/**
     * @param hasContext the context used to read the shared preferences
     * @return the status last stored by the Playlist Manager
     */
    static PlaylistStatus getStatus(ContextWrapper hasContext) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = hasContext.getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39814.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
     * @param hasContext the context used to read the shared preferences
     * @return true if a playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper hasContext) {
        return getStatus(hasContext) == PlaylistStatus.EXPANDING;
    }

	/**
     * Checks the status
     *
     * @param hasContext the context
     * @return true if the playlist manager is loading or expanding
	 */
    static boolean isLoadingOrExpanding(ContextWrapper hasContext) {
    	PlaylistStatus status = getStatus(hasContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
     * Checks the status
     *
     * @param hasContext the context
     * @return true if the playlist manager is saving or expanding
	 */
    static boolean isSavingOrExpanding(ContextWrapper hasContext) {
    	PlaylistStatus status = getStatus(hasContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
     * Return an intent for loading a playlist file.
     * 
     * @param context from which the intent is being created
     * @param fileName Name of playlist file to be loaded on the service's internal storage
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An age of 0 disables the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // BROADCASTS /////////////////////////////////////////////////   
	/**
     * Broadcast that the playlist was saved
	 * 
	 * @param fileName the name of the file that was saved
     */
    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

	/**
     * Broadcast an error
	 * 
	 * @param fileName the name of the file being loaded
     * @param playlistId the ID of the playlist to be expanded
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, telling receivers which stage failed or was
        // cancelled.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
