package com.mivorio.dev413647.app1067694;

	final class Podcast39818$17 implements Runnable {
		
		final /* synthetic */ Podcast39818 this$0;

		final /* synthetic */ AudioItem val$currentItem;

		Podcast39818$17(final Podcast39818 podcast, final AudioItem item) {
			this.this$0 = podcast;
			this.val$currentItem = item;
		}

		@Override
		public final void run() {
			this.this$0.removeDialog(3);
			// Unlike the loaded path, the views are refreshed here before the fields are filled.
			// The fields get only the item's title and description, with the rest left empty.
			this.this$0.clearTrackInfo();
			this.this$0.refreshTrackInfoViews();
			this.this$0.trackInfoTitle = this.val$currentItem.title;
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$currentItem.description;
			this.this$0.bindTrackInfo();
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
		}
	}
