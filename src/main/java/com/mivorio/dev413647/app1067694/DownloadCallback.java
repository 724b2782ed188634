package com.mivorio.dev413647.app1067694;

/**
 * Receives the result of a track-info task on the main thread: DownloadResult.empty() also for a
 * file without tags. A cancelled task calls nothing.
 */
public interface DownloadCallback
{
    void downloaded(DownloadResult result);

    /**
     * Nothing could be read; a callback that does not tell this apart gets DownloadResult.empty().
     */
    default void failed() {
        downloaded(DownloadResult.empty());
    }
}
