package com.mivorio.dev413647.app1067694;

/**
 * A track-info fetch that a screen holds while it runs, so it can cancel it. The tasks are
 * AsyncTasks, whose own cancel(boolean) implements this.
 */
public interface BackgroundTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
