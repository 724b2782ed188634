/*
 * Hands a finished download for one item to podcast.showTrackInfo; on error it only stores the
 * returned html in lastMetadataHtml.
 */
package com.mivorio.dev413647.app1067694;

final class Podcast39814_TrackInfoCallback
    implements DownloadCallback
{

    final Podcast39814 podcast;
    final AudioItem item;

    @Override
    public final void downloaded(DownloadResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    public final void onError(String html, int status)
    {
        // Any other status leaves lastMetadataHtml as it was.
        if (status == -3 || status == -1)
            podcast.lastMetadataHtml = html;
    }

    Podcast39814_TrackInfoCallback(Podcast39814 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
