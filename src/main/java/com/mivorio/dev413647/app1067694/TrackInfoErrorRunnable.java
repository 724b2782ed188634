/*
 * Removes the owner's dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast39815 outer;
    
    TrackInfoErrorRunnable(Podcast39815 owner) {
        outer = owner;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    
    }
}
