/*
 * Binds one AudioItem to an Audio548738, so that a RemoteInfoTask result reaches the activity
 * paired with the item it was started for.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Callback for a remote info request about one item. Metadata that arrives is passed to
 * Audio548738 together with that item.
 */
final class Audio548738_StreamInfoCallback implements RemoteInfoTask.Callback {

    /**
     * Stores both references and does nothing else until a callback arrives.
     */
    Audio548738_StreamInfoCallback(final Audio548738 audio, final AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onLoadFailed(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Every other code is ignored.
        if (code == -3 || code == -1) {
            // Only the latest such HTML is kept, because a later failure overwrites it.
            activity.lastHtml = html;
        }
    }

    /**
     * Held for the callback's whole life, so the activity stays reachable while the task runs.
     */
    final Audio548738 activity;
    final AudioItem   item;

}
