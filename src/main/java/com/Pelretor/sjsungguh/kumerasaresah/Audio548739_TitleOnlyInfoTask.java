/*
 * Runnable bound to one item that clears the activity's pending lookup and opens dialog 2 from the
 * item's own data.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548739_TitleOnlyInfoTask implements Runnable {
    final Audio548739 activity;
    final AudioItem item;

    Audio548739_TitleOnlyInfoTask(Audio548739 parent, AudioItem audioItem) {
        this.activity = parent;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no fetched metadata: only the item's title and description are filled in,
        // and the other fields are empty.
        activity.removeDialog(3);
        // Clearing pendingTask and pendingItem leaves no lookup marked as running for any item.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll and the showing flag are set before showDialog(2), which is the final step.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
