/*
 * Ends a failed lookup on the Audio548732 screen without touching its track-info fields or its
 * lookup state; only the progress dialog and a message are involved.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio548732_TrackInfoErrorTask implements Runnable {
    final Audio548732 activity;

    Audio548732_TrackInfoErrorTask(Audio548732 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
