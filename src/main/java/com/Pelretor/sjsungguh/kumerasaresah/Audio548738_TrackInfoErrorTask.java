package com.Pelretor.sjsungguh.kumerasaresah;

import android.widget.Toast;

final class Audio548738_TrackInfoErrorTask implements Runnable {

    Audio548738_TrackInfoErrorTask(final Audio548738 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio548738 this$0;

}
