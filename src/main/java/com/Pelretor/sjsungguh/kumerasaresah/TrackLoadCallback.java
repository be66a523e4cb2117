/*
 * Callback that hands loaded metadata, together with its item, to the activity's showTrackInfo.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class TrackLoadCallback implements RemoteInfoTask.Callback {

	final Audio548740 audio;
	final AudioItem item;

	TrackLoadCallback(Audio548740 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public void onLoadFailed(String html, int responseCode) {
		// Only codes -3 and -1 store the returned HTML in lastHtml; any other code drops it.
		switch (responseCode) {
			case -3:
			case -1:
				break;
			default:
				return;
		}
		audio.lastHtml = html;
	}

}
