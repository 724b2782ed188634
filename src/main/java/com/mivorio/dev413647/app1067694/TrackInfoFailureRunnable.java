/*
 * Removes dialog 3 from the podcast and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Podcast39816 podcast;

	TrackInfoFailureRunnable(Podcast39816 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
