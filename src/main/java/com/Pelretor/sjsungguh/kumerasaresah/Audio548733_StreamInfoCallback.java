package com.Pelretor.sjsungguh.kumerasaresah;

	final class Audio548733_StreamInfoCallback implements RemoteInfoTask.Callback {
		final Audio548733 outer;
		final AudioItem item;
		
		Audio548733_StreamInfoCallback(final Audio548733 this$0, final AudioItem audioItem) {
			super();
			this.outer = this$0;
			this.item = audioItem;
		}
		
		@Override
		public final void onMetadataLoaded(final TrackMetadata trackInfo) {
			this.outer.showTrackInfo(this.item, trackInfo);
		}
		
		@Override
		public final void onLoadFailed(final String trackHtml, final int errorType) {
			// Only error types -1 and -3 store the returned HTML; any other type leaves lastHtml
			// as it was.
			switch (errorType) {
			case -1:
			case -3:
				this.outer.lastHtml = trackHtml;
				break;
			}
		}
	}
