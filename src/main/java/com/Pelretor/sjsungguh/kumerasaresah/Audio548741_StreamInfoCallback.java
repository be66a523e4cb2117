/*
 * Callback passed to RemoteInfoTask for one item. It forwards loaded metadata to
 * Audio548741.showTrackInfo and keeps the HTML of some failures in lastBadHtml.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548741_StreamInfoCallback implements RemoteInfoTask.Callback {
	/**
	 * Set once at construction.
	 */
	final Audio548741 audio;
	final AudioItem item;

	Audio548741_StreamInfoCallback(Audio548741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Uses the item captured when this callback was made.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String html, int errorCode) {
		// Codes -3 and -1 both keep the returned html; all other codes are ignored.
		switch (errorCode) {
		case -3:
			// Each such failure overwrites the previous value.
			audio.lastBadHtml = html;
			break;

		case -1:
			audio.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
