/*
 * Reads title, artist, album, year, duration and genre of a media path on an AsyncTask background
 * thread with MediaMetadataRetriever and packs them into a TrackInfo. onPostExecute hands the
 * result to the listener on the main thread unless the task was cancelled, and onCancelled drops
 * the listener. An empty path or any runtime failure yields TrackInfo.empty().
 */
package com.mivorio.dev413647.app1067694;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

public final class MetadataLoadTask extends AsyncTask<String, String, TrackInfo> implements BackgroundTask
{
    private TrackInfoListener listener;
    
    public MetadataLoadTask(final TrackInfoListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected final TrackInfo doInBackground(final String... array) {
        // Only the first argument is read; further paths are ignored.
        return loadTrackInfo(array);
    }
    
    private static TrackInfo loadTrackInfo(final String... array) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // A null or empty path goes straight to TrackInfo.empty().
        if (array[0] != null && array[0].length() > 0) {
            try {
                if (Build.VERSION.SDK_INT >= 14) {
                    // From API level 14 the overload taking a header map is used, with an empty
                    // map.
                    mediaMetadataRetriever.setDataSource(array[0], new HashMap<String, String>());
                } else {
                    mediaMetadataRetriever.setDataSource(array[0]);
                }
                // Prefer the track artist, fall back to the album artist
                return new TrackInfo.Builder().setTitle(mediaMetadataRetriever.extractMetadata(7)).setArtist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13)).setAlbum(mediaMetadataRetriever.extractMetadata(1)).setYear(mediaMetadataRetriever.extractMetadata(8)).setDuration(mediaMetadataRetriever.extractMetadata(9)).setGenre(mediaMetadataRetriever.extractMetadata(6)).build();
            }
            catch (IllegalArgumentException ex) {
                // This catch has to come before the RuntimeException one, since
                // IllegalArgumentException is its subclass; both fall through to
                // TrackInfo.empty().
                ex.printStackTrace();
            }
            catch (RuntimeException ex2) {
                ex2.printStackTrace();
            }
            finally {
                try {
                    // The builder chain is fully evaluated before finally runs, so the retriever
                    // is released only after every value has been read.
                    mediaMetadataRetriever.release();
                }
                catch (IOException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }
    
    @Override
    protected final void onPostExecute(final TrackInfo trackInfo) {
        // Both checks are needed because onCancelled sets the listener to null.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onTrackInfoLoaded(trackInfo);
        }
    }
    
    @Override
    protected final void onCancelled() {
        // After cancellation the task no longer holds a reference to the listener.
        this.listener = null;
    }
}
