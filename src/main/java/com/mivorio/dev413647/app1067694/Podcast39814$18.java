package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class Podcast39814$18
    implements Runnable
{

    final Podcast39814 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast39814$18(Podcast39814 podcast39814)
    {
        podcast = podcast39814;
    }
}
