/*
 * Callback given to RemoteInfoTask for one item. Loaded metadata goes with that item to the
 * activity's showTrackInfo.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548739_StreamInfoCallback implements RemoteInfoTask.Callback {
    /**
     * Both fields are set once in the constructor and are read by each callback.
     */
    final Audio548739 activity;
    final AudioItem item;

    Audio548739_StreamInfoCallback(Audio548739 parent, AudioItem audioItem) {
        this.activity = parent;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        // The captured item, not the activity's pendingItem, is passed on.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadFailed(String responseContent, int errorKind) {
        // Only error kinds -3 and -1 keep the response body in lastHtml; any other kind is
        // dropped.
        if (errorKind == -3
                || errorKind == -1)
            this.activity.lastHtml = responseContent;
    }
}
