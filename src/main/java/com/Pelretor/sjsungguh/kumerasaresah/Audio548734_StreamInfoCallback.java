/*
 * Passes a RemoteInfoTask's result for one item to the Audio548734 screen. Metadata goes to its
 * showTrackInfo; for a failed status page, the text the task returns is kept in lastBadHtml.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

	final class Audio548734_StreamInfoCallback implements RemoteInfoTask.Callback {
		final Audio548734 outer;
		final AudioItem item;
		
		Audio548734_StreamInfoCallback(final Audio548734 outer, final AudioItem audioItem) {
			super();
			this.outer = outer;
			this.item = audioItem;
		}
		
		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			this.outer.showTrackInfo(this.item, metadata);
		}
		
		@Override
		public final void onLoadFailed(final String trackHtml, final int errorType) {
			// Only error types -1 and -3 store the returned HTML; any other type leaves
			// lastBadHtml as it was.
			switch (errorType) {
			case -1:
			case -3:
				this.outer.lastBadHtml = trackHtml;
				break;
			}
		}
	}
