/*
 * Listener that receives the lookup result for the item it was built with and copies it into the
 * activity's track-info fields before opening dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548739_TrackInfoListener implements TrackInfoListener {
    final Audio548739 activity;
    final AudioItem item;

    Audio548739_TrackInfoListener(Audio548739 parent, AudioItem audioItem) {
        this.activity = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 opens. A null info leaves artist, album and year
        // empty, while title and description always come from the item.
        activity.removeDialog(3);
        // Cleared before the fields are set, so the activity no longer treats this lookup as
        // pending.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            // Values are copied as given, so a null tag inside a non-null info stays null.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after the track fields are set, and is followed by hideRefreshAction.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.hideRefreshAction();
        activity.showDialog(2);
    }
}
