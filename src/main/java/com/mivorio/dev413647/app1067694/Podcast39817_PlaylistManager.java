/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that clients read. A successful load or expand
 * replaces that field. Each step records its status in a volatile field and also in private shared
 * preferences, so other components can query progress through the static status readers. A cancel
 * request skips the queue in onStartCommand and marks the in-flight loader or builder cancelled,
 * and the worker's checks after loading or expanding then report a cancelled status. Results go
 * out as local broadcasts carrying the filename, playlist id or status name.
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

	/**
	 * Loads, expands and saves the playlist on a worker thread and reports the results
	 * through local broadcasts.
	 */
	public class Podcast39817_PlaylistManager extends IntentService {

	    /**
	     * Set only by a cancel request and never cleared, so every later load or expand handled by
	     * this instance reports cancellation.
	     */
	    private volatile boolean cancelled;
	    /**
	     * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist
	     * call; the main-thread cancel paths read it while the worker writes it, so it is
	     * volatile.
	     */
	    private volatile Playlist.PlaylistLoader store;
	    /**
	     * Builder for the current expand request; cancel requests and onDestroy cancel it from the
	     * main thread.
	     */
	    private volatile Playlist.PlaylistBuilder expander;
	    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	    
	    /**
	     * Latest status; error and not-loaded broadcasts send its name, and onDestroy reads it so
	     * that a save in progress is not cancelled.
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    /**
	     * Shared with clients: successful load and expand broadcasts and setCurrentPlaylist write
	     * it, and expand and save requests read it as their input.
	     */
	    private static Playlist currentPlaylist;
	        
	    // Make the current playlist available to clients
	    static void setCurrentPlaylist(Playlist playlist) {
	    	currentPlaylist = playlist;
	    }
	    static Playlist getCurrentPlaylist() {
	    	return currentPlaylist;
	    }
	    
	    /**
	     * Prefix for every action and broadcast name, for example prefix + "action.LOAD" for load
	     * requests.
	     */
	    public static String getActionPrefix() {
	    	return "com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager.";
	    }
	    
	    public Podcast39817_PlaylistManager() {
	        super("Podcast39817_PlaylistManager");
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	    }
	    
	    @Override
	    public void onDestroy() {
	        // Cancel a load or an expansion that is still in progress; a save is left to finish.
	    	if (PlaylistStatus.SAVING != status) {
		    	if (null != store) {
			    	if (store.isPending() || store.isRunning()) {
				        store.state = Playlist.PlaylistLoader.State.CANCELLED;
			        }
		    	}
	    	}
	    	if (null != expander) {
		        if (expander.isPending() || expander.isRunning()) {
		        	expander.cancel();
		        }
	    	}
	    	super.onDestroy();
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	if (intent != null) {
	            final String action = intent.getAction();
	            // Handled here because onStartCommand runs on the main thread as soon as the
	            // intent arrives, while onHandleIntent would see it only after the queued request
	            // ahead of it finishes.
	            if ((Podcast39817_PlaylistManager.this.getActionPrefix() + "action.CANCEL").equals(action)) {
	            	cancelled = true;
	            	if (null != store) {
		            	store.state = Playlist.PlaylistLoader.State.CANCELLED;
	            	}
	            	if (null != expander) {
		            	expander.cancel();
	            	}
	            	// Calling stopSelf without a start id stops the service even with other
	            	// requests still queued.
	            	stopSelf();
	            }
	        }
	    	// The cancel intent is still passed to super, which queues it for onHandleIntent,
	    	// where it does nothing.
	    	return super.onStartCommand(intent, flags, startId);
	    }
    
	    @Override
	    protected void onHandleIntent(final Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if ((Podcast39817_PlaylistManager.this.getActionPrefix() + "action.LOAD").equals(action)) {
	            	setStatus(PlaylistStatus.LOADING);
	            	Playlist playlist = null;
	            	final String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME");
	            	// The default, 1000*60*60*24 = 86,400,000 ms, is one day; 0 turns the
	            	// staleness check off, which is what createLoadIntent sends.
	            	final long maxAge = intent.getLongExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
	            	if ((null == filename) || ("".equals(filename))) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	    	    		broadcastError(filename, null);
	            	} else {
	            		playlist = loadPlaylist(filename, maxAge);
	            		// Any cancel signal reports CANCELLED_LOADING, even when a playlist was
	            		// built; the expander check reads the builder left over from an earlier
	            		// expand in this instance.
	            		if ((cancelled) || ((null != store) && (store.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
			            	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	    	broadcastError(filename, null);
	            		} else {
	            			// A null playlist here means stale, not found or failed, and the
	            			// not-loaded broadcast carries that status so receivers can tell these
	            			// apart.
	            			if (playlist != null) {
		    	    			broadcastPlaylistLoaded(playlist, filename);
		            		} else {
		            			broadcastPlaylistNotLoaded(filename);
		            		}
	            		}
	            	}
	            } else if ((Podcast39817_PlaylistManager.this.getActionPrefix() + "action.EXPAND").equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);
	            	// Expansion builds on whatever playlist clients currently see; with none, the
	            	// request goes straight to ERROR_EXPANDING with no ids.
	            	Playlist oldPlaylist = currentPlaylist;
	            	Playlist playlist = null;
	            	String oldId = null;
	            	if (null != oldPlaylist) {
	            		oldId = oldPlaylist.id;	
		            	final int filesResId = intent.getIntExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID", 0);
		            	final int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID", 0);
		            	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            	final String filename = intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME");
		            	boolean save = false;
		            	// Only an empty filename skips the flag; a missing (null) filename still
		            	// reads it, and savePlaylist then reports ERROR_SAVING.
		            	if (!"".equals(filename)) {
			            	save = intent.getBooleanExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            	}
		            	if (cancelled) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	    	broadcastError(null, oldPlaylist.id);
			    	    	return;
		            	} else if (null != oldPlaylist) {
		            		final Resources res = getResources();
		            		if (null != res) {
		            			// The new playlist keeps the old id, title and default metadata,
		            			// and adds tracks from four parallel string arrays.
		            			expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		            			if (null != expander) {
				                	String[] files = res.getStringArray(filesResId);
				                	String[] titles = res.getStringArray(titlesResId);
				                	String[] descriptions = res.getStringArray(descriptionsResId);
				                	String[] trackTypes = res.getStringArray(trackTypesResId);
		            				expander.defaultArtist = oldPlaylist.defaultArtist;
		            				expander.defaultImage = oldPlaylist.defaultImage;
		            				expander.defaultAlbum = oldPlaylist.defaultAlbum;
		            				expander.defaultDescription = oldPlaylist.defaultDescription;
		            				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            			}
		            		}
	            		}
	            		// Cancellation is checked before the null result, so a cancelled build
	            		// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
	            		if ((null != expander) && (expander.isCancelled())) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	    	broadcastError(null, oldId);
	            		} else if (playlist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);
			            	// AudioService gets the expanded playlist before currentPlaylist is
			            	// replaced by the broadcast below.
			            	AudioService.onPlaylistExpanded(playlist);
			    	    	broadcastPlaylistExpanded(playlist);
			    	    	// Saving runs after the expanded broadcast, so the status moves from
			    	    	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    	    	if (save) {
				    	    	savePlaylist(playlist, filename);
		    	    		}
	            		} else {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	    	broadcastError(null, oldId);
	            		}
	            	} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    	broadcastError(null, null);
	            	}
	            } else if ((Podcast39817_PlaylistManager.this.getActionPrefix() + "action.SAVE").equals(action)) {
	            	setStatus(PlaylistStatus.SAVING);
	            	// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and
	            	// an error broadcast.
	            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME"));
	    	    } else if ((Podcast39817_PlaylistManager.this.getActionPrefix() + "action.CANCEL").equals(action)) {
	    	    	// Cancellation is handled in onStartCommand
	            }
	        }
	    }

	    /**
	     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	     * within maxAge; the status is set on every path. For example, with maxAge 86,400,000 and
	     * a timestamp 25 hours old, age is 90,000,000, so the result is STALE and null. A future
	     * timestamp gives a negative age, which also counts as stale, while maxAge 0 accepts any
	     * age.
	     */
	    private Playlist loadPlaylist(String filename, long maxAge) {
	    	long now;
	    	Playlist playlist = null;
	        store = new Playlist.PlaylistLoader();
	        if (null != store) {
	        	try {
	        		// The time is taken before loading, so time spent reading the file does not
	        		// count toward the age.
	        		now = System.currentTimeMillis();
					store.load(this, filename);
					if ((!store.isCancelled()) && (!store.isFailed())) {
    					long age = now - store.timestamp;
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = store.buildPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before the loaded broadcast replaces
							// currentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else if (!store.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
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
	    
	    /**
	     * Wraps the playlist in a new loader and writes it to the file. On success it reports
	     * SAVED and sends the saved broadcast; otherwise every path falls through to ERROR_SAVING
	     * and an error broadcast with the filename.
	     */
	    private void savePlaylist(Playlist playlist, String filename) {
	    	if (null != playlist) {
	    		if ((null != filename) && (!"".equals(filename))) {
	    			setStatus(PlaylistStatus.SAVING);
			        // Replacing store also makes cancel requests target this saving loader,
			        // although onDestroy leaves it alone while the status is SAVING.
			        store = new Playlist.PlaylistLoader(playlist);
			        if (null == store) {
			        	return;
			        }
		        	try {
						store.save(this, filename);
		            	setStatus(PlaylistStatus.SAVED);
				    	broadcastPlaylistSaved(filename);

						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
		       	}
	       	}
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);

	    }

	    /**
	     * The field serves broadcasts in this instance, and the copy under the STATUS key serves
	     * the static readers.
	     */
	    private void setStatus(PlaylistStatus status) {
	    	this.status = status;
	    	saveStatus("STATUS", status);
	    }
	    
	    private void saveStatus(String key, PlaylistStatus status) {
		    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager", Context.MODE_PRIVATE);
		    if (prefs != null) {
			    SharedPreferences.Editor ed = prefs.edit();
			    if (ed != null) {
			    	ed.putString(key, status.name());
			    	// commit writes synchronously on the worker thread, so the new status is
			    	// stored before the next step runs.
			    	ed.commit();
		    	}
	    	}
	    }
	    
	    /**
	     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException
	     * if the stored string is not a constant name.
	     */
	    static PlaylistStatus readStatus(ContextWrapper context) {
	    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app1067694.Podcast39817.PlaylistManager", Context.MODE_PRIVATE);
		    if (prefs != null) {
			    if (prefs.contains("STATUS")) {
			    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			    }
		    }
	    	return status;
	    }
	    
	    /**
	     * These checks read the stored value, which can outlive the service instance that wrote
	     * it.
	     */
	    static boolean isExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	    	return (PlaylistStatus.EXPANDING == status);
	    }
	    
	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	    	return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	    }
	    
	    static boolean isSavingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
	    	return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	    }
	    
	    /**
	     * A max age of 0 turns off the staleness check in loadPlaylist, so any loaded file is
	     * accepted.
	     */
	    static Intent createLoadIntent(Context context, String filename) {
	    	Intent intent = new Intent(Podcast39817_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Podcast39817_PlaylistManager.class);
	    	intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
	    	intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
	    	return intent;
	    }

	    /**
	     * Sets currentPlaylist before sending, so receivers of the id broadcast can read it
	     * through getCurrentPlaylist; a null playlist sends nothing.
	     */
	    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	    	if (null != playlist) {
		    	currentPlaylist = playlist;
		    	broadcastPlaylistLoaded(filename, playlist.id);
	    	}
	    }
	    
 	    private void broadcastPlaylistExpanded(Playlist playlist) {
	    	if (null != playlist) {
		    	currentPlaylist = playlist;
		    	broadcastPlaylistExpanded(playlist.id);
	    	}
	    }
	    
	    private void broadcastPlaylistLoaded(String filename, String playlistId) {
	    	Intent intent = new Intent();
	        intent.setAction(Podcast39817_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    private void broadcastPlaylistExpanded(String newId) {
	    	Intent intent = new Intent();
	        intent.setAction(Podcast39817_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID", newId);
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    /**
	     * The status name tells receivers whether the result was STALE, NOT_FOUND or
	     * ERROR_LOADING.
	     */
	    private void broadcastPlaylistNotLoaded(String filename) {
	    	Intent intent = new Intent();
	        intent.setAction(Podcast39817_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS", status.name());
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
	        broadcastManager.sendBroadcast(intent);
	    }

	    private void broadcastPlaylistSaved(String filename) {
	    	Intent intent = new Intent();
	    	intent.setAction(Podcast39817_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    /**
	     * Always carries the status name; the filename and playlist id are added only when they
	     * are non-null.
	     */
	    private void broadcastError(String filename, String playlistId) {
	    	Intent intent = new Intent();
	        intent.setAction(Podcast39817_PlaylistManager.this.getActionPrefix() + "broadcast.ERROR");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS", status.name()); 
	        if (null != filename) {
	        	intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME", filename);
	        }
	        if (null != playlistId) {
	        	intent.putExtra("com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        }
	        broadcastManager.sendBroadcast(intent);
	    }

	}
