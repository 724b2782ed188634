/*
 * Copies loaded track info into the activity's fields and shows dialog 2. When the info is null,
 * artist, album and year are blanked, and the title and description come from the item.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast39819 activity;
	final AudioItem item;

	TrackInfoLoadListener(Podcast39819 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are set before showDialog fills the dialog's views from them.
		activity.showingTrackInfo = true;
		// Resets scrolling so a newly shown track starts at the top rather than at the previous
		// track's position.
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
