package com.mivorio.dev413647.app1067694;

/**
 * Shows the same dialog as TrackInfoLoadedListener without any lookup, with only title and
 * description filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Podcast39815 outer;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Podcast39815 owner, 
            AudioItem audioItem) {
        outer = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Just show a dialog with the track title and description
        outer.removeDialog(3);
        
        outer.trackInfoScrollY = 0;
                        
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        // The fields are assigned first so showDialog fills the dialog's views from them.

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
