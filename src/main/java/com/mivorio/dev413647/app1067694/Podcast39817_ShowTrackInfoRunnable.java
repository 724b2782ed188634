package com.mivorio.dev413647.app1067694;

/**
 * Runnable to display track info when none could be extracted from the media stream
 */
final class Podcast39817_ShowTrackInfoRunnable
	implements Runnable
{
	/**
	 * Used when no track info could be read; only item fields are shown.
	 */
	final Podcast39817 podcast;
	final AudioItem item;

	Podcast39817_ShowTrackInfoRunnable(Podcast39817 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Run task
	 */
	@Override
	public final void run()
	{
		// Remove progress dialog
		podcast.removeDialog(3);
		
		// Clear track information
		podcast.clearTrackInfo();

		// Prepared here before the fields are filled; the views are refreshed below.
		podcast.prepareTrackInfoDialog();

		// Store the item title and flag no track details
		podcast.trackInfoTitle = item.title;
		// Empty strings rather than null, so the refreshed views show blanks.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		// No shoutcast information
		podcast.trackInfoShoutcast = "";

		// Store the item description
		podcast.trackInfoDescription = item.description;

		// Refresh the track info dialog view
		podcast.refreshTrackInfoViews();

		// Flag that the track info dialog is showing
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
