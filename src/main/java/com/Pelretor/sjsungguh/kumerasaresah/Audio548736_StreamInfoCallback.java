/*
 * Callback handed to RemoteInfoTask for one item. Loaded metadata goes to the activity's
 * showTrackInfo together with that item, and on failure only the HTML of codes -3 and -1 is stored
 * in lastBadHtml.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Routes loader results for one item back to the activity.
 */
final class Audio548736_StreamInfoCallback implements RemoteInfoTask.Callback {
	final Audio548736 activity;
	final AudioItem item;
	Audio548736_StreamInfoCallback(Audio548736 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onLoadFailed(String htmlCode, int code) {
		// Only codes -3 and -1 keep the HTML. Every other code is ignored.
		switch(code)	{
		case -3:
		case -1:
			activity.lastBadHtml = htmlCode;
			break;
		}
	}
}
