package com.mivorio.dev413647.app1067694;

/**
 * Receives the result of a track-info task on the main thread: DownloadResult.empty() when
 * nothing could be read. A cancelled task calls nothing.
 */
public interface DownloadCallback
{
    void downloaded(DownloadResult result);
}
