package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * You can use {@link android.content.Context#startService} to start a download, or pass the
 * intent action {@link #ACTION_CANCEL ACTION_CANCEL} to cancel it.
 * <p>
 * When creating an intent for a download, the caller should pass
 * the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * <li> {@link #EXTRA_TO_PATH EXTRA_TO_PATH}
 * <li> {@link #EXTRA_ACCEPT_HEADER EXTRA_ACCEPT_HEADER}
 * <li> {@link #EXTRA_UNACCEPTABLE_MIME_TYPES EXTRA_UNACCEPTABLE_MIME_TYPES}
 * <li> {@link #EXTRA_OVERWRITE EXTRA_OVERWRITE}
 * </ul>
 * Any other extras are ignored but passed back to the caller when broadcasting the download
 * start, progress, completion, failure or cancellation.
 * <p>
 * When creating an intent for {@link #ACTION_CANCEL ACTION_CANCEL}, the caller should pass
 * the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * <li> {@link #EXTRA_TIMESTAMP EXTRA_TIMESTAMP}
 * </ul>
 * <p>
 * The download progress is broadcast with the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * <li> {@link #EXTRA_TO_PATH EXTRA_TO_PATH}
 * <li> {@link #EXTRA_PROGRESS_BYTES EXTRA_PROGRESS_BYTES}
 * <li> {@link #EXTRA_TOTAL_BYTES EXTRA_TOTAL_BYTES}
 * </ul>
 * A finished download is broadcast with the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * <li> {@link #EXTRA_TO_PATH EXTRA_TO_PATH}
 * </ul>
 * A cancelled download is broadcast with the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * </ul>
 * An error while downloading is broadcast with the following extras:
 * <ul>
 * <li> {@link #EXTRA_FROM_URI EXTRA_FROM_URI}
 * <li> {@link #EXTRA_ERROR_MESSAGE EXTRA_ERROR_MESSAGE}
 * </ul>
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_INTERNAL_PREFIX = "com.mivorio.dev413647.app1067694.FileDownloader.action.";
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev413647.app1067694.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app1067694.extra.";

    /**
     * Cancelling of a download action.
     */
    private static final String ACTION_CANCEL = ACTION_INTERNAL_PREFIX + "CANCEL";

    /**
     * Broadcasts the start of a download.
     */
    private static final String ACTION_BROADCAST_DOWNLOAD_STARTED = ACTION_BROADCAST_PREFIX + "DOWNLOADING";

    /**
     * Broadcasts the progress of a download being made.
     */
    private static final String ACTION_BROADCAST_DOWNLOAD_PROGRESS = ACTION_BROADCAST_PREFIX + "PROGRESS";

    /**
     * Should be sent with start of download and also with cancellation.
     * This is the URL of the resource to be downloaded.
     */
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";

    /**
     * Should be sent along with the FROM_URI for the purpose of cancellation.
     * This is there to serve as an extra fingerprint to ensure the correct download
     * is cancelled.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * Should be sent when a download is starting.
     * A File Path to where the downloaded file should be saved locally.
     */
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";

    /**
     * Should be sent when a download is starting.
     * Used to set the Accept Header of the HTTP request. This is optional.
     */
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";

    /**
     * Used to get back an error message when a download fails.
     */
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Should be sent when a download is starting.
     * A String ArrayList of unacceptable mime types.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Should be sent when a download is starting.
     * Whether an existing file should be overwritten; defaults to true.
     */
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    /**
     * Contains the number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";

    /**
     * Contains the total number of bytes being downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Broadcasts the completion of a download.
     */
    private static final String ACTION_BROADCAST_DOWNLOAD_COMPLETE = ACTION_BROADCAST_PREFIX + "DOWNLOADED";

    /**
     * Broadcast when a download has been cancelled.
     */
    private static final String ACTION_BROADCAST_DOWNLOAD_CANCELLED = ACTION_BROADCAST_PREFIX + "CANCELLED";

    /**
     * Broadcast when a download has failed.
     */
    private static final String ACTION_BROADCAST_DOWNLOAD_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker thread
     * running onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Identify the download in progress so a cancel intent can be matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Replaced for each download. Setting its cancelled flag is how the main thread reaches the
     * running transfer, since onProgress hands the flag back to HttpFetcher.
     */
    DownloadListener listener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer so a download still on the worker thread
        // is reported as cancelled rather than complete.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are handled here on the main thread because queued intents only reach
            // onHandleIntent after the running download ends.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Zero on either side matches any download. Otherwise the cancel must be stamped
                // no earlier than the download. Example: a download stamped 1000 is cancelled by
                // 1000 or 1001 but not by 999.
                boolean sameTimestamps = (timestamp == 0 || this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running; an empty URI never matches.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(this.fromUri) && sameTimestamps)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the running download's URI, not the one in the cancel, together with
                    // the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still handed to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded before the transfer starts so onStartCommand can compare cancels against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> contentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without both a source and a destination nothing is fetched; only an error is broadcast.
        if (fromUri == null || toPath == null) {
            String error = getString(R.string.error_invalid_parameters);
            broadcastError(fromUri, error, intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, contentTypes, overwrite, intent);
            // Checked before the result, so a transfer flagged during download is reported as
            // cancelled even if a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                broadcastFileDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
            }
        }
    }


    /**
     * Returns the destination file, or null after an IOException. When overwrite is false and the
     * file exists, that file is returned untouched and so reported as downloaded. A null
     * connection also returns the file without fetching anything.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> contentTypes, final boolean overwrite,
                              final Intent intent) {
        File writeFile = null;
        if (fromUri != null && toPath != null) {
            writeFile = new File(toPath);
            if (writeFile.isDirectory()) {
                String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessFileName == null) {
                    // Not an IOException, so it escapes the catch below and out of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                // A directory path gets a guessed file name appended inside it.
                writeFile = new File(writeFile, guessFileName);
            }
            if (overwrite || !writeFile.exists()) {
                // Keeps Wi-Fi up during the transfer. Without reference counting, one release
                // frees the lock however often it was acquired.
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }
                    broadcastStartOfDownload(fromUri, writeFile.getAbsolutePath(), intent);
                    // Given a copy of the intent so progress broadcasts carry the caller's extras.
                    // It is stored in the field so cancels and onDestroy can flag it.
                    listener = new DownloadListener(fromUri, new Intent(intent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (contentTypes != null && HttpFetcher.hasContentType(connection, contentTypes)) {
                            // Thrown as an IOException so the catch below broadcasts it as an
                            // error. contentTypes lists types to reject, not to accept.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpFetcher.download(connection, writeFile, listener);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), intent);
                    // A null return keeps onHandleIntent from also broadcasting completion.
                    writeFile = null;
                } finally {
                    // isHeld covers the case where acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return writeFile;
    }

    /**
     * Relays progress for one download as broadcasts and carries that download's cancel flag.
     */
    final class DownloadListener implements HttpFetcher.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        DownloadListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB. Example: 100,000,000 bytes gives
            // 5,000,000; 20,000,000 gives 1,000,000, so 2,097,152 is used. Before setTotalBytes,
            // or with a zero total, this is 2 MiB. The int cast saturates for very large totals.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long bytes) {
            // No progress is broadcast once cancelled. The flag is returned to the caller either
            // way.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, long bytes, long totalBytes,
                                   final Intent intent) {
        Intent progress = new Intent();
        progress.setAction(ACTION_BROADCAST_DOWNLOAD_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras are copied first, so the keys put below replace any with the same
        // name.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            progress.putExtras(extras);
        }
        progress.putExtra(EXTRA_FROM_URI, fromUri);
        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(progress);
    }

    private void broadcastStartOfDownload(final String fromUri, final String toPath,
                                          final Intent intent) {
        Intent started = new Intent();
        started.setAction(ACTION_BROADCAST_DOWNLOAD_STARTED);
        started.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            started.putExtras(extras);
        }
        started.putExtra(EXTRA_FROM_URI, fromUri);
        started.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(started);
    }

    private void broadcastFileDownloaded(final String fromUri, final String toPath,
                                         final Intent intent) {
        Intent finished = new Intent();
        finished.setAction(ACTION_BROADCAST_DOWNLOAD_COMPLETE);
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            finished.putExtras(extras);
        }
        finished.putExtra(EXTRA_FROM_URI, fromUri);
        finished.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(finished);
    }

    private void broadcastCancelled(final String fromUri, final Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction(ACTION_BROADCAST_DOWNLOAD_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                cancelled.putExtras(extras);
            }
        }
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(cancelled);
    }

    private void broadcastError(final String fromUri, final String errorMessage,
                                final Intent intent) {
        Intent error = new Intent();
        error.setAction(ACTION_BROADCAST_DOWNLOAD_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            error.putExtras(extras);
        }
        error.putExtra(EXTRA_FROM_URI, fromUri);
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(error);
    }

}
