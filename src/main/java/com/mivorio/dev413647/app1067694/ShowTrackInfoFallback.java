/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast blanked; dialog 3 is removed first, and dialog 2 is shown only after the
 * views are updated and showingTrackInfo is set.
 */
package com.mivorio.dev413647.app1067694;

final class ShowTrackInfoFallback implements Runnable {
		final Podcast39820 podcast;
		final AudioItem item;
		ShowTrackInfoFallback(Podcast39820 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void run() {
			podcast.removeDialog(3);
			podcast.resetTrackInfo();
			podcast.prepareTrackInfoDialog();
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			podcast.updateTrackInfoViews();
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
