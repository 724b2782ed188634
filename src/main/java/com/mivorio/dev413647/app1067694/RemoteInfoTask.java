package com.mivorio.dev413647.app1067694;

/**
 * Reads the tags of a remote or local file with MetadataLoadTask and hands them on as a
 * DownloadResult (see DownloadResult.fromTags).
 */
public final class RemoteInfoTask implements BackgroundTask, TrackInfoListener
{
    private final DownloadCallback callback;
    private final MetadataLoadTask task = new MetadataLoadTask(this);

    public RemoteInfoTask(final DownloadCallback callback) {
        this.callback = callback;
    }

    public final void execute(final String... uris) {
        task.execute(uris);
    }

    @Override
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        callback.downloaded(DownloadResult.fromTags(info.title, info.artist));
    }
}
