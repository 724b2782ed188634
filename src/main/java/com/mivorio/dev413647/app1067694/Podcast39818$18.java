package com.mivorio.dev413647.app1067694;

import android.widget.Toast;

	final class Podcast39818$18 implements Runnable {
		
		final /* synthetic */ Podcast39818 this$0;

		Podcast39818$18(final Podcast39818 podcast) {
			this.this$0 = podcast;
		}

		@Override
		public final void run() {
			this.this$0.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
