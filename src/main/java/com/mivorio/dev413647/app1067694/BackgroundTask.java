package com.mivorio.dev413647.app1067694;

/**
 * A track-info fetch that a screen holds while it runs, so it can cancel it. The tasks are
 * AsyncTasks, whose own cancel(boolean) implements this.
 */
public interface BackgroundTask
{
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Why the task failed, for an OnCompleteHandler; null when it did not fail.
     */
    default String getErrorMessage() {
        return null;
    }

    /**
     * Hears how a task ended, where a DownloadCallback hears only of a result: a task that could
     * not read its source calls onFailed, and getErrorMessage() tells why, instead of handing on
     * DownloadResult.empty(). A cancelled task calls onCancelled. All run on the main thread.
     */
    interface OnCompleteHandler
    {
        void onComplete(BackgroundTask task, DownloadResult result);

        void onCancelled(BackgroundTask task);

        /**
         * isTimeout is true when the source did not answer in time.
         */
        void onFailed(BackgroundTask task, boolean isTimeout);
    }
}
