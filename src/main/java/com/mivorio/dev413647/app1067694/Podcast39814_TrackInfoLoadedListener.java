/*
 * Handles the result of a track info lookup for one AudioItem. It takes the title and description
 * from the item and artist, album and year from the returned TrackInfo, then refreshes the views
 * and shows dialog 2.
 */
package com.mivorio.dev413647.app1067694;

final class Podcast39814_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Podcast39814 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        // Here the dialog is prepared after the views are refreshed and the flag is set, the
        // reverse of the item-only runnable.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    Podcast39814_TrackInfoLoadedListener(Podcast39814 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
