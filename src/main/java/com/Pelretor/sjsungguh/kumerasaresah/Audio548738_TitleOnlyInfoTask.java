package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Shows track info for an item using only its title and description. Every looked-up field is
 * cleared to an empty string before dialog 2 opens.
 */
final class Audio548738_TitleOnlyInfoTask implements Runnable {

    Audio548738_TitleOnlyInfoTask(final Audio548738 audio, final AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio548738 this$0;
    final AudioItem   val$item;

}
