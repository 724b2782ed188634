/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * podcast as its Context.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
		final Podcast39820 podcast;
		TrackInfoErrorToast(Podcast39820 podcast) { this.podcast = podcast; }
		@Override
		public final void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
