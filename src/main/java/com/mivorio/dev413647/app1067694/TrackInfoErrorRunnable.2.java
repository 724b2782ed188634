/*
 * Removes dialog 3 and shows a toast saying that track info could not be retrieved.
 */
package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

final class Podcast39819_TrackInfoErrorRunnable implements Runnable
{
	final Podcast39819 activity;
	
	Podcast39819_TrackInfoErrorRunnable(Podcast39819 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
