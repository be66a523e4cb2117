package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548733_TrackInfoErrorTask implements Runnable {
	final Audio548733 outer;
	
	Audio548733_TrackInfoErrorTask(final Audio548733 this$0) {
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
