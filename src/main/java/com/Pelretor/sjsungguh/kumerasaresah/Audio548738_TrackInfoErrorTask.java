/*
 * Runnable for a failed lookup: it removes dialog 3 and shows a long toast, leaving currentTask,
 * pendingItem and the track-info fields as they were.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548738_TrackInfoErrorTask implements Runnable {

    Audio548738_TrackInfoErrorTask(final Audio548738 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio548738 activity;

}
