package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Fills the track-info fields for one item from the looked-up info, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio548738_TrackInfoListener implements TrackInfoListener {

    Audio548738_TrackInfoListener(final Audio548738 audio, final AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        // Null info leaves artist, album and year as empty strings, not null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }

    final Audio548738 this$0;
    final AudioItem   val$item;

}
