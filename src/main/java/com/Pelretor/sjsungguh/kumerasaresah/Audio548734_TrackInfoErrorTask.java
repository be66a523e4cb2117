package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548734_TrackInfoErrorTask implements Runnable {
	final Audio548734 outer;
	
	Audio548734_TrackInfoErrorTask(final Audio548734 this$0) {
		super();
		this.outer = this$0;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3, then shows a long toast (duration 1 is LENGTH_LONG).
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
