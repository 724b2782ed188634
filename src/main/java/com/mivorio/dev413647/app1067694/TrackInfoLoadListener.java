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
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.dismissProgressDialog();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track do not remain.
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
		// All fields are set before updateTrackInfo and showDialog read them.
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
