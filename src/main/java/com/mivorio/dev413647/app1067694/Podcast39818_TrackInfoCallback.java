/*
 * Passes a finished download's result to the podcast's loadTrackInfo for one audio item, and keeps
 * the message in lastStatusHtml for error codes -3 and -1.
 */
package com.mivorio.dev413647.app1067694;

	final class Podcast39818_TrackInfoCallback implements DownloadCallback {

		final Podcast39818 podcast;

		final AudioItem item;

		Podcast39818_TrackInfoCallback(final Podcast39818 podcast, final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void downloaded(final DownloadResult result) {
			this.podcast.loadTrackInfo(this.item, result);
		}

		/**
		 * Other error codes are ignored.
		 */
		public final void onError(final String msg, final int error) { 
			// Keep the message for these error codes
			switch(error) {
				case -3:
					this.podcast.lastStatusHtml = msg;
					break;
				case -1:
					this.podcast.lastStatusHtml = msg;
					break;
			}
		}
	}
