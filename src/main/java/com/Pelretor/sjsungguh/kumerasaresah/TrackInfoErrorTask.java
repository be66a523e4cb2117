package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast. Audio548735 and Audio548740 post
 * it when there is no item to look up.
 */
final class TrackInfoErrorTask implements Runnable {
    final AndromoActivity activity;

    TrackInfoErrorTask(AndromoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows the failure toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
