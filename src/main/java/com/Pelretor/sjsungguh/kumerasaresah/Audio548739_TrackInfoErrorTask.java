/*
 * Runnable run when track info cannot be got for an Audio548739. It touches neither pendingTask,
 * pendingItem nor any track-info field.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548739_TrackInfoErrorTask implements Runnable {
    final Audio548739 activity;

    Audio548739_TrackInfoErrorTask(Audio548739 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before showing the failure as a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
