package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio548735 this$0;

    TrackInfoErrorTask(Audio548735 audio_548735) {
        this$0 = audio_548735;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows the failure toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
