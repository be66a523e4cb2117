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
	public final void onLoadFailed(String htmlCode, int id) {
		// Only ids -3 and -1 keep the HTML. Every other id is ignored.
		switch(id)	{
		case -3:
		case -1:
			activity.lastBadHtml = htmlCode;
			break;
		}
	}
}
