package com.mivorio.dev413647.app1067694;

	final class Podcast39818$15 implements DownloadCallback {

		final /* synthetic */ Podcast39818 this$0;

		final /* synthetic */ AudioItem val$currentItem;

		Podcast39818$15(final Podcast39818 podcast, final AudioItem item) {
			this.this$0 = podcast;
			this.val$currentItem = item;
		}

		@Override
		public final void downloaded(final DownloadResult result) {
			// The result is applied to the item captured when this listener was made, even if
			// another item is current now.
			this.this$0.loadTrackInfo(this.val$currentItem, result);
		}

		public final void onError(final String msg, final int error) { 
			// Keep the message for these error codes
			switch(error) {
				// Any other error code leaves lastStatusHtml unchanged.
				case -3:
					this.this$0.lastStatusHtml = msg;
					break;
				case -1:
					this.this$0.lastStatusHtml = msg;
					break;
			}
		}
	}
