/*
 * Passes a finished download to podcast.showTrackInfo together with the item it was built for;
 * onResult stores the url in lastHtmlStatus only for result codes -3 and -1 and ignores all
 * others.
 */
package com.mivorio.dev413647.app1067694;

final class ShowTrackInfoDataListener implements DownloadCallback {
		final Podcast39820 podcast;
		final AudioItem item;
		ShowTrackInfoDataListener(Podcast39820 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void downloaded(DownloadResult downloadResult) {
			podcast.showTrackInfo(item, downloadResult);
		}
		public final void onResult(String url, int taskResult) {
			if (taskResult == -3
					|| taskResult == -1) {
				podcast.lastHtmlStatus = url;
			}
		};
	}
