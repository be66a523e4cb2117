/*
 * Runnable that ends a pending track-info lookup on the Audio548735 activity. It closes dialog 3,
 * clears the task and pending item, fills the track-info fields from the item alone, and opens
 * dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class ItemUpdateTask implements Runnable {
    final Audio548735 activity;

    ItemUpdateTask(Audio548735 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the no-metadata path in TrackInfoCallback.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier item is shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
