/*
 * Fills the track-info fields from the loaded TrackInfo, using empty strings for artist, album and
 * year when it is null, while title and description always come from the item. Unlike
 * ShowTrackInfoFallback, prepareTrackInfoDialog runs after the views are updated, just before
 * dialog 2 is shown.
 */
package com.mivorio.dev413647.app1067694;

final class ShowTrackInfoListener implements TrackInfoListener {
		final Podcast39820 podcast;
		final AudioItem item;
		ShowTrackInfoListener(Podcast39820 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			podcast.removeDialog(3);
			podcast.resetTrackInfo();
			podcast.trackInfoTitle = item.title;
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			}
			else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			podcast.updateTrackInfoViews();
			podcast.showingTrackInfo = true;
			podcast.prepareTrackInfoDialog();
			podcast.showDialog(2);
		}
	}
