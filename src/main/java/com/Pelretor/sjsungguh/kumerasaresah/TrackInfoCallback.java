package com.Pelretor.sjsungguh.kumerasaresah;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio548735 this$0;

    TrackInfoCallback(Audio548735 audio_548735, AudioItem audio_item) {
        this$0 = audio_548735;
        item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackmetadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are cleared. The title and description always
        // come from the item.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // This is set before showDialog so that dialog 2 is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
