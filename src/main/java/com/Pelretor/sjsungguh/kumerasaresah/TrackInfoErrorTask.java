package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast. Audio548735 and Audio548740 post
 * it when there is no item to look up.
 */
final class TrackInfoErrorTask implements Runnable {
    final AndromoActivity this$0;

    TrackInfoErrorTask(AndromoActivity audio_548735) {
        this$0 = audio_548735;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows the failure toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
