/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * action intents, and reports each outcome as a local broadcast. A load reads a file and rejects
 * it as stale when its timestamp is too old. An expand rebuilds the last playlist with tracks
 * taken from string-array resources, and a save writes the last playlist to a path. The static
 * lastPlaylist links these steps: a successful load or expand replaces it, and a later expand or
 * save reads it. Every status change is also persisted in private preferences, so other components
 * can poll progress through the static helpers, while cancel intents are caught early in
 * onStartCommand.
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

public class Podcast39820_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers of the static accessors. It holds the
     * result of the latest successful load or expansion and is the input for ACTION_EXPAND and
     * ACTION_SAVE. It stays null until one of those succeeds or setLastPlaylist is called.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Lets other code seed the playlist that a following expand or save works on.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * The volatile fields are written on the worker thread that runs onHandleIntent and are read
     * or changed from the main thread in onStartCommand and onDestroy, so a cancel request becomes
     * visible to the running job. loader holds whichever loader was created last, whether for a
     * load or for a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value last passed to setStatus, and starts as UNKNOWN for each new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel intent sets this, it stays set for the rest of this instance, so loads and
     * expands that run afterwards are reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast39820_PlaylistManager() {
        super("Podcast39820_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast method below sends through this instance, so results are delivered only
        // within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so the file being written is not marked
        // cancelled; a loader that is loading is flagged so its load can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); // It works even when status == SAVING
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued behind a job
     * already running, which is why cancellation is handled here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Flagging the live loader and expander lets a job already in progress on the worker
            // thread notice the cancel; the intent still goes to super and is queued, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop, which leads to onDestroy running its own
                // cancellation checks.
                this.stopSelf();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives one queued intent at a time on the worker thread, so load, expand and save jobs
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME);
                // This default applies only when the caller omits the extra; a value of zero or
                // less turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails fast with ERROR_LOADING, before any loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is still reported as cancelled, even though
                // loadPlaylist may already have handed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (newPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast39820_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    broadcastLoad(fileName, newPlaylist);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static once, so a concurrent setLastPlaylist cannot swap the
                // input partway through this expansion.
                final Playlist importPlaylist = lastPlaylist;
                if (importPlaylist == null) {
                    // Nothing loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist output = null;

                // Each id must name a string-array resource; the four arrays supply the new
                // tracks' files, titles, descriptions and types.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilePath = intent.getStringExtra(EXTRA_FILENAME);
                // An empty target path turns saving after expansion off. A null path leaves the
                // flag as requested, and savePlaylist then reports ERROR_SAVING.
                final boolean autoSave = "".equals(newFilePath) ? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, importPlaylist.id);
                    return;
                }
                else if (importPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the old playlist's id and title and then copies
                        // its four defaults. It is stored in the field before addTracks runs, so a
                        // cancel can reach it mid-build.
                        expander = new Playlist.PlaylistBuilder(importPlaylist.id, importPlaylist.title);
                        if (expander != null)
                        {
                            final String[] resFiles = res.getStringArray(filesResId);
                            final String[] trackTitles = res.getStringArray(titlesResId);
                            final String[] trackDescs = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.defaultArtist = importPlaylist.defaultArtist;
                            expander.defaultImage = importPlaylist.defaultImage;
                            expander.defaultAlbum = importPlaylist.defaultAlbum;
                            expander.defaultDescription = importPlaylist.defaultDescription;

                            output = expander.addTracks(resFiles, trackTitles, trackDescs, trackTypes).build();
                        }
                    }
                }

                // A cancel that landed during addTracks or build takes priority over any output
                // produced.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, importPlaylist.id);
                }
                else if (output != null)
                {
                    // Order matters here. AudioService gets the expanded playlist, then
                    // broadcastExpand replaces lastPlaylist with the output, and only after that
                    // is the output saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(output);
                    broadcastExpand(output);
                    if (autoSave) {
                        savePlaylist(output, newFilePath);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, importPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Always writes lastPlaylist; the target path comes from the filename extra.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the built playlist only when the file loads, is neither cancelled nor failed, and is
     * fresh; otherwise it returns null. Example with a max age of 1000: a file stamped 5000 ms
     * before now gives an age of 5000, which exceeds 1000, so the status becomes STALE and nothing
     * is built. A stamp later than now gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis)
    {
        // Stored in the field before loading, so a cancel from the main thread can flag it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null)
        {
            try {
                // The current time is taken before loading, so the time spent reading the file
                // does not add to the playlist's age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillis = nowMillis - loader.timestamp;

                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller checks for
                        // cancellation or broadcasts the load.
                        AudioService.onPlaylistLoaded(newPlaylist);

                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is its
                // subclass and Java rejects a subclass catch placed after its superclass as
                // unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Writes the playlist through a new loader that wraps it, then broadcasts SAVED. A null
     * playlist, a null or empty path, or an IOException broadcasts ERROR_SAVING instead.
     */
    private void savePlaylist(final Playlist playlist, final String filePath)
    {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
        else
        {
            // Set again because an auto-save after an expansion reaches here with status EXPANDED;
            // SAVING also keeps onDestroy from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel intent now flags this save loader instead of
            // a previous load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the in-memory value and the persisted
     * value equal.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(PREF_SERVICE_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs == null || (editor = prefs.edit()) == null) {
            return;
        }

        editor.putString(key, value.name());
        // commit writes synchronously, which runs on the worker thread here, so a later getStatus
        // call reads the new value.
        editor.commit();
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance, even
     * after the service has stopped. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final String key = PREF_SERVICE_STATUS;
            if (prefs.contains(key))
            {
                status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these predicates reads the persisted status once through getStatus.
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoadingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, which turns the staleness check off, so an
     * existing file loads whatever its timestamp.
     */
    static Intent createLoadIntent(final Context ctx, final String fileName)
    {
        final Intent intent = new Intent(Podcast39820_PlaylistManager.ACTION_LOAD, null, ctx, Podcast39820_PlaylistManager.class);
        intent.putExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast39820_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast39820_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status name; the file name and playlist id extras are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast39820_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * lastPlaylist is replaced before the broadcast goes out, so a receiver can read the new
     * playlist through getLastPlaylist.
     */
    private void broadcastLoad(String fileName, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Podcast39820_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = newPlaylist;
            broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like broadcastLoad it replaces lastPlaylist before sending, but it carries only the playlist
     * id and no file name.
     */
    private void broadcastExpand(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Podcast39820_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = newPlaylist;
            broadcastIntent.putExtra(Podcast39820_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Action and broadcast names share this prefix, while the extra keys use a different prefix
     * written out in full.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager.";
    }

    /**
     * Static initialisers can call getActionPrefix safely because it only returns a literal and
     * reads no other static state.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067694.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Private preference file that holds the service status under the STATUS key.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev413647.app1067694.Podcast39820.PlaylistManager";
    private static final String PREF_SERVICE_STATUS = "STATUS";

}
