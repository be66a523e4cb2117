package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorTask implements Runnable {

final Audio548740 audio;

TrackInfoErrorTask(Audio548740 view) {
	audio = view;
}

@Override
public void run() {
	audio.removeDialog(3);
	Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
			).show();
}

}
