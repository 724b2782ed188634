package com.mivorio.dev413647.app1067694;

/**
 * Listener for extracting track information from a media stream
 */
final class Podcast39817_TrackInfoLoadedListener
	implements TrackInfoListener
{
	/**
	 * Both the podcast and the item are captured for the asynchronous callback.
	 */
	final Podcast39817 podcast;
	final AudioItem item;

	Podcast39817_TrackInfoLoadedListener(Podcast39817 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Handle read of media stream
	 * 
	 * @param trackInfo Track information
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Remove progress dialog
		podcast.removeDialog(3);
		
		// Clear track information
		podcast.clearTrackInfo();
		
		// Store the item title
		podcast.trackInfoTitle = item.title;

		// If retrieved track details...
		if (trackInfo != null)
		{
			// Read track information
			podcast.trackInfoArtist = trackInfo.artist;
			// Fields from trackInfo are copied as they are, with no null check on each field.
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		// Else if no track details...
		else
		{
			// Flag that we had none
			podcast.trackInfoArtist = "";
			// Empty strings rather than null, so the refreshed views show blanks.
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		// No shoutcast information
		podcast.trackInfoShoutcast = "";

		// Store the item description
		podcast.trackInfoDescription = item.description;

		// Refresh the track info dialog view
		podcast.refreshTrackInfoViews();

		// Flag that the track info dialog is showing
		podcast.showingTrackInfo = true;
		// Prepared after the fields and views are set, and before showDialog.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
