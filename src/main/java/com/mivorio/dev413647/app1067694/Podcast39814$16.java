package com.mivorio.dev413647.app1067694;

final class Podcast39814$16
    implements TrackInfoListener
{

    final Podcast39814 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // The dialog with id 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty so values from a previous
        // track are not shown.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for these items.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    Podcast39814$16(Podcast39814 podcast39814, AudioItem audioitem)
    {
        podcast = podcast39814;
        item = audioitem;
    }
}
