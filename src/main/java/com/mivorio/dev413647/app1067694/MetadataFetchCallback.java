package com.mivorio.dev413647.app1067694;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The track-info callback of Podcast39814, made for the uri of one request. The tasks hand it
 * their result through downloaded(): DownloadResult.empty(), when nothing could be read, is a
 * failed fetch; any other result is loaded metadata. Both name the uri, so the screen can drop
 * the answer to a request it no longer waits for.
 */
abstract class MetadataFetchCallback implements DownloadCallback
{
    private final String uri;

    MetadataFetchCallback(final String uri) {
        this.uri = uri;
    }

    public abstract void onArtworkLoaded(Uri uri, Bitmap bitmap);

    public abstract void onMetadataLoaded(String uri, DownloadResult metadata);

    public abstract void onMetadataFailed(String uri);

    @Override
    public final void downloaded(final DownloadResult result) {
        if (result == DownloadResult.empty()) {
            onMetadataFailed(uri);
        }
        else {
            onMetadataLoaded(uri, result);
        }
    }
}
