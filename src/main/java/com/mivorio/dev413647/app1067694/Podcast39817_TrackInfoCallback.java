package com.mivorio.dev413647.app1067694;

/**
 * Listener for extracting data from an attempted download
 */
final class Podcast39817_TrackInfoCallback
	implements DownloadCallback
{
	/**
	 * Both the podcast and the item are captured for the asynchronous callback.
	 */
	final Podcast39817 podcast;
	final AudioItem item;

	Podcast39817_TrackInfoCallback(Podcast39817 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Handle attempted download completion
	 * 
	 * @param result Resulting download status
	 */
	@Override
	public final void downloaded(DownloadResult result)
	{
		// Passes the result on together with the item it belongs to.
		podcast.showTrackInfo(item, result);
	}

	/**
	 * Handle a download error
	 * 
	 * @param badHtml Bad HTML which can be interpreted to an error
	 * @param errorStatus Downloader status code
	 */
	public final void onDownloadError(String badHtml, int errorStatus)
	{
		// If we've got bad (HTML) data...
		if (errorStatus == -3 || errorStatus == -1)
		{
			// Retain it
			podcast.lastBadHtml = badHtml;
		}
	}
}
