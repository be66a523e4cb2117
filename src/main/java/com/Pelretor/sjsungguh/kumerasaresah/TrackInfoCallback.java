/*
 * Listener that receives the result of a track-info lookup for one AudioItem and shows it on the
 * Audio548735 activity. It closes dialog 3, clears the pending lookup, and opens dialog 2 with the
 * item's title and description.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio548735 activity;

    TrackInfoCallback(Audio548735 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, leaving the same state as ItemUpdateTask; a
        // non-null result copies its three fields as they are.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
