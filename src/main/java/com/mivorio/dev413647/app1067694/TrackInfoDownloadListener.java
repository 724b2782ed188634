/*
 * Passes a finished download for one audio item to the owner's onTrackInfoLoaded. On a download
 * error it keeps the returned text in the owner's lastBadHtml, but only for status codes -3 and
 * -1.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoDownloadListener implements DownloadCallback {
    final Podcast39815 outer;
    final AudioItem audioItem;

    TrackInfoDownloadListener(Podcast39815 owner, 
            AudioItem audioItem) {
        outer = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void downloaded(DownloadResult downloadResult) {
        outer.onTrackInfoLoaded(audioItem, downloadResult);
    }
    
    public final void onDownloadError(String downloadResult, int statusCode) {
        // Keep the returned text for these two error codes
        if (statusCode == -3 || 
                statusCode == -1) {
            outer.lastBadHtml = downloadResult;
        }
    }
}
