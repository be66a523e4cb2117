/*
 * Posted by Audio548733 when dialog 3 is shown with no pending item. It touches no track-info
 * field and no lookup state.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548733_TrackInfoErrorTask implements Runnable {
	final Audio548733 outer;
	
	Audio548733_TrackInfoErrorTask(final Audio548733 activity) {
		super();
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3, then shows a long toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
