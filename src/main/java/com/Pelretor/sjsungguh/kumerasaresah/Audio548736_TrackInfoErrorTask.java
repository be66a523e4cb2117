/*
 * Runnable for a failed lookup: it removes dialog 3 and reports in a long toast that track info
 * could not be got, leaving every track-info field unchanged.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548736_TrackInfoErrorTask implements Runnable {
	final Audio548736 activity;
	Audio548736_TrackInfoErrorTask(Audio548736 activity)	{
		this.activity = activity;
	}
	@Override
	public void run()		{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
