/*
 * Hands a finished download to podcast.loadTrackInfo with the item; on an error it stores the
 * message as lastBadHtml only for codes -3 and -1, ignoring all others.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoDataListener implements DownloadCallback {

	final Podcast39816 podcast;
	final AudioItem item;

	TrackInfoDataListener(Podcast39816 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void downloaded(DownloadResult result) {
    	podcast.loadTrackInfo(item, result);
	}

	public final void onError(String message, int errorCode) {
		if (errorCode == -3 ||
			errorCode == -1) {
			podcast.lastBadHtml = message;
		}
	}
}
