/*
 * Receives the outcome of a RemoteInfoTask lookup for one AudioItem and passes it to the
 * Audio548735 activity: metadata goes to showTrackInfo, and some failures are recorded.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class AudioItemListener implements RemoteInfoTask.Callback {
    final Audio548735 activity;

    AudioItemListener(Audio548735 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Only HTTP_ERROR and BAD_PAGE save the failing url in lastBadHtml; other codes are
        // ignored.
        switch (code) {
        case RemoteInfoTask.HTTP_ERROR:
        case RemoteInfoTask.BAD_PAGE:
            activity.lastBadHtml = url;
            return;
        }
    }

    final AudioItem item;
}
