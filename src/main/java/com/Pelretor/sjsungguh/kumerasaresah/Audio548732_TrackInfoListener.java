/*
 * Moves the tags read by an asset or download lookup into the Audio548732 screen's track-info
 * fields, for the item given at construction. It clears the task and pending item so another
 * request can start, resets the scroll position and stops the refresh indicator just before dialog
 * 2 opens.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Fills the track-info fields from the lookup result, then opens dialog 2 after dialog 3 is
 * removed.
 */
final class Audio548732_TrackInfoListener implements TrackInfoListener {
    final Audio548732 activity;
    final AudioItem item;

    Audio548732_TrackInfoListener(Audio548732 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackTitle = this.item.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain.
        // Title and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // A file has no stream status, so this field is always empty here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.stopRefreshing();
        this.activity.showDialog(2);
    }
}
