/*
 * Links a stream status lookup to the Audio548732 screen for the item fixed at construction.
 * Loaded metadata goes straight to showTrackInfo, while a failure only changes lastHtml.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Receives metadata for one item. Only failure codes -3 and -1 keep the returned url in lastHtml;
 * other codes are ignored.
 */
final class Audio548732_StreamInfoCallback implements RemoteInfoTask.Callback {
    final Audio548732 activity;
    final AudioItem item;

    Audio548732_StreamInfoCallback(Audio548732 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The item comes from the constructor, not from the metadata, so the dialog names the
        // track that was asked about.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        switch (code) {
            case RemoteInfoTask.HTTP_ERROR:
            case RemoteInfoTask.BAD_PAGE:
                this.activity.lastHtml = url;
                return;
            default:
                return;
        }
    }
}
