package com.mivorio.dev413647.app1067694;

/**
 * Reads the tags of a remote or local file with MetadataLoadTask and hands them on as a
 * DownloadResult (see DownloadResult.fromTags), or calls failed() when MetadataLoadTask could not
 * read the file and gave TrackInfo.empty().
 */
public final class RemoteInfoTask implements BackgroundTask, TrackInfoListener
{
    private final DownloadCallback callback;
    private final MetadataLoadTask task = new MetadataLoadTask(this);
    private BackgroundTask.OnCompleteHandler handler;

    public RemoteInfoTask(final DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The handler hears of every result through onComplete, that of a file that could not be read
     * too.
     */
    public RemoteInfoTask(final BackgroundTask.OnCompleteHandler handler) {
        this.callback = null;
        this.handler = handler;
    }

    public final void execute(final String... uris) {
        task.execute(uris);
    }

    @Override
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        final boolean cancelled = task.cancel(mayInterruptIfRunning);
        if (cancelled && this.handler != null) {
            this.handler.onCancelled(this);
            this.handler = null;
        }
        return cancelled;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        if (this.handler != null) {
            this.handler.onComplete(this, DownloadResult.fromTags(info.title, info.artist));
            return;
        }
        if (info == TrackInfo.empty()) {
            callback.failed();
        }
        else {
            callback.downloaded(DownloadResult.fromTags(info.title, info.artist));
        }
    }
}
