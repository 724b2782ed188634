/*
 * Shows the track info dialog using only the item's title and description, after removing dialog 3
 * and the progress dialog. The artist, album, year and shoutcast fields are blanked so that values
 * from an earlier track do not appear.
 */
package com.mivorio.dev413647.app1067694;

final class Podcast39819_ShowTrackInfoRunnable implements Runnable
{
	final Podcast39819 activity;
	final AudioItem item;

	Podcast39819_ShowTrackInfoRunnable(Podcast39819 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.dismissProgressDialog();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
