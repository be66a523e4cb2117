package com.Pelretor.sjsungguh.kumerasaresah;

final class AudioItemListener implements RemoteInfoTask.Callback {
    final Audio548735 this$0;

    AudioItemListener(Audio548735 audio_548735, AudioItem audio_item) {
        this$0 = audio_548735;
        item = audio_item;
    }

    /**
     * Forwards the result together with the item captured at construction.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackinfo) {
        this$0.showTrackInfo( item, trackinfo);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        // Only codes -3 and -1 record the string; every other error code is ignored.
        switch (i) {
        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            return;
        }
    }

    final AudioItem item;
}
