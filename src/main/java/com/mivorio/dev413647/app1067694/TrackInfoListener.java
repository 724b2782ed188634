/*
 * Receives the TrackInfo that MetadataLoadTask delivers from onPostExecute on the main thread.
 */
package com.mivorio.dev413647.app1067694;

public interface TrackInfoListener
{
    void onTrackInfoLoaded(TrackInfo info);
}
