/*
 * Listener that, once track info arrives, clears the activity's pending request and dialog 3,
 * copies the item's title and description plus the result's artist, album and year into its
 * fields, and shows dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio548740 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio548740 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year strings in place
		// of nulls.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.stopRefreshProgress();
		audio.showDialog(2);
	}

}
