package com.mivorio.dev413647.app1067694;

	final class Podcast39818$16 implements TrackInfoListener {

		final /* synthetic */ Podcast39818 this$0;

		final /* synthetic */ AudioItem val$currentItem;

		Podcast39818$16(final Podcast39818 podcast, final AudioItem item) {
			this.this$0 = podcast;
			this.val$currentItem = item;
		}

		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			this.this$0.removeDialog(3);
			this.this$0.clearTrackInfo();
			this.this$0.trackInfoTitle = this.val$currentItem.title;
			// Without track info the artist, album and year become empty strings, not null, before
			// binding.
			if (trackInfo != null) {
				this.this$0.trackInfoArtist = trackInfo.artist;
				this.this$0.trackInfoAlbum = trackInfo.album;
				this.this$0.trackInfoYear = trackInfo.year;
			} else {
				this.this$0.trackInfoArtist = "";
				this.this$0.trackInfoAlbum = "";
				this.this$0.trackInfoYear = "";
			}
			this.this$0.trackInfoShoutcast = "";
			// Title and description always come from the captured item, never from trackInfo.
			this.this$0.trackInfoDescription = this.val$currentItem.description;
			this.this$0.bindTrackInfo();
			this.this$0.showingTrackInfo = true;
			this.this$0.refreshTrackInfoViews();
			this.this$0.showDialog(2);
		}
	}
