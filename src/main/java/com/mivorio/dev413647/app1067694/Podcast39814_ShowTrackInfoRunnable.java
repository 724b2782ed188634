/*
 * Fills the track info fields of a Podcast39814 from an AudioItem's title and description alone,
 * clearing artist, album, year and shoutcast, then refreshes the views and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev413647.app1067694;

final class Podcast39814_ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast39814 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoDialog();
        // Only the title and description come from the item; every other field is set empty.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast39814_ShowTrackInfoRunnable(Podcast39814 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
