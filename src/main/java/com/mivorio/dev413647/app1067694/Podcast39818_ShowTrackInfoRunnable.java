/*
 * Closes dialog 3 and opens dialog 2 on the Podcast39818 screen, showing only the item's title and
 * description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev413647.app1067694;

	final class Podcast39818_ShowTrackInfoRunnable implements Runnable {
		
		final Podcast39818 podcast;

		final AudioItem item;

		Podcast39818_ShowTrackInfoRunnable(final Podcast39818 podcast, final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			this.podcast.removeDialog(3);
			this.podcast.clearTrackInfo();
			this.podcast.refreshTrackInfoViews();
			this.podcast.trackInfoTitle = this.item.title;
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
			this.podcast.trackInfoShoutcast = "";
			this.podcast.trackInfoDescription = this.item.description;
			this.podcast.bindTrackInfo();
			// Set before showDialog(2), so the flag already holds when the dialog is created and
			// prepared.
			this.podcast.showingTrackInfo = true;
			this.podcast.showDialog(2);
		}
	}
