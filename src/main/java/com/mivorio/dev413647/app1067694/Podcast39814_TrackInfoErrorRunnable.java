/*
 * Reports a failed track-info lookup: it removes dialog 3 from the podcast screen, then shows a
 * long toast with the podcast as its Context.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class Podcast39814_TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast39814 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast39814_TrackInfoErrorRunnable(Podcast39814 podcast)
    {
        this.podcast = podcast;
    }
}
