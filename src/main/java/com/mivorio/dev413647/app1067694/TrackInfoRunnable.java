/*
 * Shows dialog 2 with track info built only from the item's title and description, with artist,
 * album, year and shoutcast blank, after removing dialog 3.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoRunnable implements Runnable {

	final Podcast39816 podcast;
	final AudioItem item;

	TrackInfoRunnable(Podcast39816 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, whereas TrackInfoCallback
        // prepares it after the view update.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
