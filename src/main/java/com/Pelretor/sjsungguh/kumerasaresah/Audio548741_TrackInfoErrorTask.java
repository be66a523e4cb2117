/*
 * Runnable for a failed lookup on an Audio548741. It leaves infoTask, pendingItem and every track
 * field unchanged.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548741_TrackInfoErrorTask implements Runnable {
	final Audio548741 audio;

	Audio548741_TrackInfoErrorTask(Audio548741 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
