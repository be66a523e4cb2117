/*
 * Runnable that opens dialog 2 for one item with no fetched tags, after dropping dialog 3 and the
 * pending lookup state.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548741_TitleOnlyInfoTask implements Runnable {
	final Audio548741 audio;
	final AudioItem item;

	Audio548741_TitleOnlyInfoTask(Audio548741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the metadata callback, but only title and description are filled; the other
		// fields stay empty.
		audio.removeDialog(3);
		// infoTask and pendingItem are cleared and the spinner is stopped before any field is
		// written.
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.stopRefreshSpinner();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
