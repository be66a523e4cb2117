/*
 * Relays a RemoteInfoTask's outcome to the Audio548733 screen for the item fixed at construction.
 * Loaded metadata goes to showTrackInfo, which posts the dialog work. On a failure the returned
 * url is kept in lastHtml, which isNewHtml compares with a stream's uri.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548733_StreamInfoCallback implements RemoteInfoTask.Callback {
	final Audio548733 outer;
	final AudioItem item;
	
	Audio548733_StreamInfoCallback(final Audio548733 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onLoadFailed(final String url, final int errorType) {
		// Only error types -1 and -3 store the returned url; any other type leaves lastHtml
		// as it was.
		switch (errorType) {
		case RemoteInfoTask.BAD_PAGE:
		case RemoteInfoTask.HTTP_ERROR:
			this.outer.lastHtml = url;
			break;
		}
	}
}
