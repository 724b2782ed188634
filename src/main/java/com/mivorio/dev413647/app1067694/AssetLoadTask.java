package com.mivorio.dev413647.app1067694;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title and artist tags of an asset (stored uncompressed, as openFd needs) and hands
 * them on as a DownloadResult (see DownloadResult.fromTags), or calls the callback's failed() when
 * the asset could not be read. Given a TrackInfoListener instead, it hands on all the tags as a
 * TrackInfo (TrackInfo.empty() when none could be read). The descriptor is closed afterwards.
 */
public final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, DownloadResult> implements BackgroundTask
{
    private DownloadCallback callback;
    private BackgroundTask.OnCompleteHandler handler;
    private RuntimeException error;
    private TrackInfoListener listener;
    private TrackInfo info = TrackInfo.empty();

    public AssetLoadTask(final DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The handler hears of a file that could not be read through onFailed.
     */
    public AssetLoadTask(final BackgroundTask.OnCompleteHandler handler) {
        this.handler = handler;
    }

    public AssetLoadTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final DownloadResult doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = new TrackInfo.Builder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
            return DownloadResult.fromTags(info.title, info.artist);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            this.error = ex;
            return DownloadResult.empty();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                file.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(final DownloadResult result) {
        if (!this.isCancelled() && this.callback != null) {
            if (this.error != null) {
                this.callback.failed();
            }
            else {
                this.callback.downloaded(result);
            }
        }
        if (!this.isCancelled() && this.handler != null) {
            if (this.error != null) {
                this.handler.onFailed(this, false);
            }
            else {
                this.handler.onComplete(this, result);
            }
        }
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onTrackInfoLoaded(this.info);
        }
    }

    @Override
    protected final void onCancelled() {
        this.callback = null;
        this.listener = null;
        if (this.handler != null) {
            this.handler.onCancelled(this);
            this.handler = null;
        }
    }

    @Override
    public final String getErrorMessage() {
        return this.error != null ? this.error.getMessage() : null;
    }
}
