package com.mivorio.dev413647.app1067694;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of its Playlist with a MediaPlayer. Screens bind
 * to it to read its state and send it the play, pause, stop, previous and next actions; it
 * answers with local broadcasts. It runs in the foreground, with a notification, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent by name in the STATE extra; receivers read it back with valueOf.
     */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    private static final String ACTION_PLAY = "com.mivorio.dev413647.app1067694.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev413647.app1067694.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev413647.app1067694.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev413647.app1067694.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev413647.app1067694.audio.action.NEXT";

    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev413647.app1067694.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev413647.app1067694.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev413647.app1067694.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067694.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev413647.app1067694.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The running service, for the playlist managers' static calls. Set and cleared on the main
     * thread.
     */
    private static AudioService instance;

    /**
     * The kind of screen that drives the player; the screens set 2, also through PLAYER_TYPE.
     */
    int playerType;
    /**
     * Index in the playlist of the loaded track, -1 when none.
     */
    int trackIndex = -1;
    PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /**
     * A position in ms to seek to once the track is prepared; 0 or less starts at the beginning.
     */
    private int pendingSeek;
    private boolean controlsEnabled;
    /**
     * Set by setActive: a track of the playlist that the cache reports downloaded is played.
     */
    private boolean active;
    /**
     * Set while a play request waits for its playlist to be loaded again.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private AudioCacheService cacheService;
    private DownloadReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * The cache service gives the files of downloaded items and keeps the playback positions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                AudioService.this.cacheService = (AudioCacheService)((ServiceBinder<?>)binder).reference.get();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AudioService.instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, this.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        this.bindService(new Intent("com.mivorio.dev413647.app1067694.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067694.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.downloadReceiver = new DownloadReceiver();
        this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        // START only makes sure the service is running.
        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            this.skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            this.skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AudioService.instance = null;
        this.broadcastManager.unregisterReceiver(this.downloadReceiver);
        this.saveProgress();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.stopForeground(true);
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    ////--------------------------------------------------------------------------------------
    //// Called by the screens

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The loaded track keeps playing; trackIndex becomes its index in the new playlist, or -1 when
     * the playlist does not hold it.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.trackIndex = (playlist != null && this.currentItem != null) ? playlist.indexOf(this.currentItem) : -1;
    }

    /**
     * With controls enabled, the notification offers previous, play or pause, and next.
     */
    public void setControlsEnabled(final boolean enabled) {
        this.controlsEnabled = enabled;
    }

    /**
     * Arms the player for a download started to be played: once the cache reports a track of the
     * playlist downloaded, it plays from its saved position. Any play request disarms it.
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The length in ms, or 0 when no track is prepared.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network.
     */
    public boolean isStreaming() {
        return this.isPlaying() && this.streaming;
    }

    /**
     * Playing from a file, an asset, a resource or the cache.
     */
    public boolean isPlayingLocal() {
        return this.isPlaying() && !this.streaming;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != null && this.state != PlaybackState.Stopped;
    }

    /**
     * Before the track is prepared, the position is kept and applied once it is.
     */
    public void seekTo(final int position) {
        if (this.prepared) {
            this.player.seekTo(position);
        } else {
            this.pendingSeek = position;
        }
    }

    /**
     * The mode is the playlist's; it is applied when a track ends.
     */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The loaded track's title, or "" when none is loaded.
     */
    public String getNowPlayingTitle() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    /**
     * The loaded track, or AudioItem.empty() when none is loaded.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem != null ? this.currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    ////--------------------------------------------------------------------------------------
    //// Called by the playlist managers, on their worker threads

    public static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    /**
     * Receives the expanded playlist. It is taken if it holds the awaited track, or when no track
     * was named; otherwise the service waits for a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    /**
     * A running service that waits for this playlist, after a play request it could not serve,
     * takes it and plays the requested track.
     */
    private static void offerPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = AudioService.instance;
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && (service.pendingTrackIndex < 0 || playlist.isValidIndex(service.pendingTrackIndex))) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playTrack(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    ////--------------------------------------------------------------------------------------
    //// Actions

    /**
     * A play intent that names a playlist the service does not hold (one sent after a download,
     * say) has the playlist loaded again through its PLAYLIST_LOAD_INTENT, and plays once
     * onPlaylistLoaded hands it over.
     */
    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        this.pendingPlaylistId = null;
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                this.pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.pendingPlaylistId = null;
                }
                return;
            }
        }
        this.playTrack(index, seekTo);
    }

    /**
     * An index that is not valid means the loaded track, or else the first. The loaded track
     * resumes where it is; seekTo is a position in ms, -1 for none.
     */
    private void playTrack(int index, final int seekTo) {
        this.active = false;
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            index = this.playlist.isValidIndex(this.trackIndex) ? this.trackIndex : 0;
        }
        final AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (index == this.trackIndex && this.state != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                this.seekTo(seekTo);
            }
            if (this.state == PlaybackState.Paused) {
                this.resume();
            }
            return;
        }
        this.load(index, item, seekTo);
    }

    private void resume() {
        if (this.prepared) {
            this.player.start();
            this.setState(PlaybackState.Playing);
        } else {
            // onPrepared starts it
            this.setState(PlaybackState.Preparing);
        }
    }

    /**
     * A pause while preparing keeps the track from starting once it is prepared.
     */
    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
        } else if (this.state != PlaybackState.Preparing) {
            return;
        }
        this.saveProgress();
        this.setState(PlaybackState.Paused);
    }

    /**
     * The loaded track stays current, so a later play starts it again.
     */
    private void stop() {
        this.pendingPlaylistId = null;
        this.saveProgress();
        if (this.player != null) {
            this.player.reset();
        }
        this.prepared = false;
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    /**
     * Moves the way the playlist's own next and previous do, from the loaded track, and plays the
     * track moved to.
     */
    private void skip(final boolean forward) {
        if (this.playlist == null) {
            return;
        }
        this.playlist.setCurrentIndex(this.trackIndex);
        final boolean moved = forward ? this.playlist.next(Playlist.AdvanceTrigger.MANUAL) : this.playlist.previous();
        if (moved) {
            this.playTrack(this.playlist.getCurrentIndex(), -1);
        }
    }

    /**
     * A screen that downloads a track to play it arms the player with setActive, and stores the
     * position to start from through the cache service before the download starts.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String url = intent.getStringExtra("com.mivorio.dev413647.app1067694.extra.FROM_URI");
            if (AudioService.this.active && AudioService.this.playlist != null && AudioService.this.playlist.indexOf(url) >= 0) {
                final int seekTo = AudioService.this.cacheService != null ? AudioService.this.cacheService.indexOf(url) : -1;
                // The screen only bound the service: started, it keeps playing once unbound.
                AudioService.this.startService(new Intent(AudioService.this, AudioService.class));
                AudioService.this.playTrack(AudioService.this.playlist.indexOf(url), seekTo);
            }
        }
    }

    ////--------------------------------------------------------------------------------------
    //// Player

    private void load(final int index, final AudioItem item, final int seekTo) {
        this.saveProgress();
        final boolean trackChanged = index != this.trackIndex || !item.isSameAs(this.currentItem);
        this.trackIndex = index;
        this.currentItem = item;
        this.playlist.setCurrentIndex(index);
        this.pendingSeek = seekTo;
        this.prepared = false;
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setOnPreparedListener(this);
            this.player.setOnCompletionListener(this);
            this.player.setOnErrorListener(this);
            this.player.setOnSeekCompleteListener(this);
        } else {
            this.player.reset();
        }
        if (trackChanged) {
            final Intent intent = new Intent("com.mivorio.dev413647.app1067694.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            this.broadcastManager.sendBroadcast(intent);
            final Intent textIntent = new Intent("com.mivorio.dev413647.app1067694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.addCategory(Intent.CATEGORY_DEFAULT);
            this.broadcastManager.sendBroadcast(textIntent);
        }
        this.setState(PlaybackState.Preparing);
        try {
            this.setDataSource(item);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            this.fail();
        }
    }

    /**
     * Assets are read from the playlist's folder under assets; resources are android.resource://
     * URIs. A remote item that has been downloaded plays from its cached file; otherwise it plays
     * from the network, as live streams do.
     */
    private void setDataSource(final AudioItem item) throws IOException {
        this.streaming = false;
        if (item.isAsset()) {
            final AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
            try {
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (item.isResource()) {
            this.player.setDataSource(this, Uri.parse(item.uri));
        } else if (item.isRemote() && this.cacheService != null && this.cacheService.hasEntry(item.uri)
                && new File(this.cacheService.getFilePath(item.uri)).exists()) {
            this.player.setDataSource(this.cacheService.getFilePath(item.uri));
        } else {
            this.streaming = item.isNetworkTrack();
            this.player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        this.prepared = true;
        if (this.pendingSeek > 0) {
            mp.seekTo(this.pendingSeek);
        }
        this.pendingSeek = 0;
        if (this.state == PlaybackState.Preparing) {
            mp.start();
            this.setState(PlaybackState.Playing);
        }
    }

    /**
     * Applies the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS goes on from the last
     * track to the first, OFF stops after the last. A track no longer in the playlist stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The finished track starts from the beginning next time.
        this.prepared = false;
        if (this.cacheService != null) {
            this.cacheService.setProgress(this.currentItem.uri, 0);
        }
        if (this.playlist == null || this.trackIndex < 0) {
            this.stop();
            return;
        }
        final Playlist.RepeatMode mode = this.playlist.repeatMode;
        int next = this.trackIndex + 1;
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            next = this.trackIndex;
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS && !this.playlist.isValidIndex(next)) {
            next = 0;
        }
        if (this.playlist.isValidIndex(next)) {
            this.load(next, this.playlist.getItem(next), -1);
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        this.fail();
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        if (this.prepared && this.currentItem != null) {
            final int position = mp.getCurrentPosition();
            this.saveProgress();
            final Intent intent = new Intent("com.mivorio.dev413647.app1067694.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.SEEK_POSITION", position);
            intent.putExtra("com.mivorio.dev413647.app1067694.extra.FILE", this.currentItem.uri);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The track could not be played: the player stops, then ERROR tells why.
     */
    private void fail() {
        this.prepared = false;
        this.player.reset();
        this.setState(PlaybackState.Stopped);
        final Intent intent = new Intent("com.mivorio.dev413647.app1067694.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.ERROR_MESSAGE", this.getString(R.string.error_unable_to_play_track, this.getNowPlayingTitle()));
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the position of the prepared track as its saved playback position.
     */
    private void saveProgress() {
        if (this.prepared && this.cacheService != null && this.currentItem != null) {
            this.cacheService.setProgress(this.currentItem.uri, this.player.getCurrentPosition());
        }
    }

    /**
     * Broadcasts the state and keeps the playlist's copy and the notification in step.
     */
    private void setState(final PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playbackState = newState;
        }
        final Intent intent = new Intent("com.mivorio.dev413647.app1067694.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        intent.putExtra("com.mivorio.dev413647.app1067694.extra.CURRENT_ITEM", (Parcelable)this.currentItem);
        this.broadcastManager.sendBroadcast(intent);
        this.updateNotification();
    }

    ////--------------------------------------------------------------------------------------
    //// Notification

    /**
     * Foreground while playing or preparing; while paused the notification stays, detached, so
     * playback can be resumed from it; stopped removes it.
     */
    private void updateNotification() {
        if (this.state == PlaybackState.Stopped) {
            this.stopForeground(true);
            this.notificationManager.cancel(R.id.audio_player_notification);
        } else if (this.state == PlaybackState.Paused) {
            this.stopForeground(false);
            this.notificationManager.notify(R.id.audio_player_notification, this.buildNotification());
        } else if (Build.VERSION.SDK_INT >= 29) {
            this.startForeground(R.id.audio_player_notification, this.buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            this.startForeground(R.id.audio_player_notification, this.buildNotification());
        }
    }

    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(this.getNowPlayingTitle())
            .setContentText(this.playlist != null ? this.playlist.title : "")
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        if (this.playlist != null && this.playlist.ownerClassName != null) {
            // Opens the playlist's detail screen on the loaded track
            final Intent intent = new Intent().setClassName(this, this.playlist.ownerClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", this.trackIndex);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, AudioService.immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        if (this.controlsEnabled) {
            builder.addAction(android.R.drawable.ic_media_previous, this.getString(R.string.audio_notification_previous), this.actionIntent(ACTION_PREVIOUS));
            if (this.state == PlaybackState.Paused) {
                builder.addAction(android.R.drawable.ic_media_play, this.getString(R.string.audio_notification_play), this.actionIntent(ACTION_PLAY));
            } else {
                builder.addAction(android.R.drawable.ic_media_pause, this.getString(R.string.audio_notification_pause), this.actionIntent(ACTION_PAUSE));
            }
            builder.addAction(android.R.drawable.ic_media_next, this.getString(R.string.audio_notification_next), this.actionIntent(ACTION_NEXT));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(final String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), AudioService.immutable(0));
    }

    // PendingIntents must say whether they are mutable from API 31; FLAG_IMMUTABLE exists from 23.
    private static int immutable(final int flags) {
        return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
