/*
 * Runnable that clears the activity's pending track-info request and progress refresh, fills its
 * track-info fields from the item's title and description only, blanking artist, album, year and
 * shoutcast, then shows dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class ShowTrackInfoTask implements Runnable {

	final Audio548740 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio548740 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.stopRefreshProgress();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
