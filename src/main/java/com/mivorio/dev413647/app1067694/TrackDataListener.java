/*
 * Links a download to an activity and an item: a result goes to showTrackInfo, and error codes -3
 * and -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev413647.app1067694;

final class TrackDataListener implements DownloadCallback
{
	final Podcast39819 activity;
	final AudioItem item;

	TrackDataListener(Podcast39819 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void downloaded(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			activity.lastBadHtml = html;
	}
}
