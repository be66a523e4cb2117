package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Receives metadata for one item. Only failure codes -3 and -1 keep the returned html in lastHtml;
 * other codes are ignored.
 */
final class Audio548732_StreamInfoCallback implements RemoteInfoTask.Callback {
    final Audio548732 activity;
    final AudioItem item;

    Audio548732_StreamInfoCallback(Audio548732 audio548732, AudioItem audioItem) {
        this.activity = audio548732;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo( this.item, trackMetadata);
    }

    @Override
    public final void onLoadFailed(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
