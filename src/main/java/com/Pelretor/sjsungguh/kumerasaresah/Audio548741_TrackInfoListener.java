/*
 * Listener that receives the lookup result for one item, clears infoTask and pendingItem, copies
 * the result into the track fields and swaps dialog 3 for dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548741_TrackInfoListener implements TrackInfoListener {
	final Audio548741 audio;
	final AudioItem item;

	Audio548741_TrackInfoListener(Audio548741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;

		// Without metadata, artist, album and year become empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			// Values are copied as given, so a null tag inside a non-null result stays null.
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		// Shoutcast is blanked whatever the result.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// Runs after every field is set and before dialog 2 is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.stopRefreshSpinner();
		audio.showDialog(2);
	}
}
