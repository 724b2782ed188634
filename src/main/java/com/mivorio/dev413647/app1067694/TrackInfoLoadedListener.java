/*
 * Fills the owner's track-info fields for one audio item and then shows dialog 2. Artist, album
 * and year come from the loaded track info, or are blank when none arrived.
 */
package com.mivorio.dev413647.app1067694;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast39815 outer;
    final AudioItem audioItem;

    TrackInfoLoadedListener(Podcast39815 owner,
            AudioItem audioItem) {
        outer = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        
        outer.trackInfoTitle = audioItem.title;
        
        // A null trackInfo still opens the dialog, with blank artist, album and year, so values
        // from an earlier track are not carried over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        
        // The fields must be set before showDialog fills the dialog's views from them.
                        
        outer.showingTrackInfo = true;
        
        outer.trackInfoScrollY = 0;
        
        outer.showDialog(2);
    }
}
