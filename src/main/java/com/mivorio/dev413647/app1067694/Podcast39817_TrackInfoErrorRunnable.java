package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

/**
 * Runnable to display track info error when track info cannot be obtained from media stream
 */
final class Podcast39817_TrackInfoErrorRunnable
	implements Runnable
{
	/**
	 * The podcast also serves as the Context for the Toast. Its progress dialog is removed before
	 * the error appears.
	 */
	final Podcast39817 podcast;

	Podcast39817_TrackInfoErrorRunnable(Podcast39817 podcast)
	{
		this.podcast = podcast;
	}

	/**
	 * Run task
	 */
	@Override
	public final void run()
	{
		// Remove progress dialog
		podcast.removeDialog(3);

		// Display error message
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
