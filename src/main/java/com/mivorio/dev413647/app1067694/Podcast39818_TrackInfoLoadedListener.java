/*
 * Fills the Podcast39818 screen's track info from a loaded TrackInfo and the item, then swaps
 * dialog 3 for dialog 2; a null TrackInfo leaves artist, album and year blank.
 */
package com.mivorio.dev413647.app1067694;

	final class Podcast39818_TrackInfoLoadedListener implements TrackInfoListener {

		final Podcast39818 podcast;

		final AudioItem item;

		Podcast39818_TrackInfoLoadedListener(final Podcast39818 podcast, final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
			this.podcast.removeDialog(3);
			this.podcast.clearTrackInfo();
			this.podcast.trackInfoTitle = this.item.title;
			// With null, the dialog still opens, showing the item's title and description.
			if (trackInfo != null) {
				this.podcast.trackInfoArtist = trackInfo.artist;
				this.podcast.trackInfoAlbum = trackInfo.album;
				this.podcast.trackInfoYear = trackInfo.year;
			} else {
				this.podcast.trackInfoArtist = "";
				this.podcast.trackInfoAlbum = "";
				this.podcast.trackInfoYear = "";
			}
			this.podcast.trackInfoShoutcast = "";
			this.podcast.trackInfoDescription = this.item.description;
			this.podcast.bindTrackInfo();
			this.podcast.showingTrackInfo = true;
			// Here the views are refreshed after bindTrackInfo, not before it as in
			// Podcast39818_ShowTrackInfoRunnable.
			this.podcast.refreshTrackInfoViews();
			this.podcast.showDialog(2);
		}
	}
