/*
 * Reports that track info could not be obtained: it removes the podcast screen's dialog 3, then
 * shows a long toast using the podcast as Context.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

	final class Podcast39818_TrackInfoErrorRunnable implements Runnable {
		
		final Podcast39818 podcast;

		Podcast39818_TrackInfoErrorRunnable(final Podcast39818 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			this.podcast.removeDialog(3);
			// Dialog 3 is removed first.
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
