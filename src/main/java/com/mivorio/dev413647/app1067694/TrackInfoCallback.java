/*
 * Copies a loaded TrackInfo and the item's title and description into the podcast's track-info
 * fields, then refreshes the view and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoCallback implements TrackInfoListener {

	final Podcast39816 podcast;
	final AudioItem item;

	TrackInfoCallback(Podcast39816 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;

        // info may be null
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast and description fields never come from info, so they are set once for both
        // branches.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoView();
        // The flag is set before preparing and showing dialog 2.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);

    }

}
