package com.mivorio.dev413647.app1067694;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The track-info callback of Podcast39814, made for the uri of one request. A result the tasks
 * hand to downloaded(), DownloadResult.empty() for a file without tags too, is loaded metadata;
 * failed(), when nothing could be read, is a failed fetch. Both name the uri, so the screen can
 * drop the answer to a request it no longer waits for.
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
        onMetadataLoaded(uri, result);
    }

    @Override
    public final void failed() {
        onMetadataFailed(uri);
    }
}
