package com.Pelretor.sjsungguh.kumerasaresah;

final class ItemUpdateTask implements Runnable {
    final Audio548735 this$0;

    ItemUpdateTask(Audio548735 audio_548735, AudioItem audio_item) {
        this$0 = audio_548735;
        item = audio_item;
    }

    @Override
    public final void run() {
        // Same as the no-metadata path in TrackInfoCallback.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
