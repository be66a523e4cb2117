/*
 * Run on the Audio548732 screen, it closes the progress dialog and drops the lookup state so a new
 * request can begin. It then stops the refresh indicator, fills the track-info fields from the
 * item alone and opens the info dialog.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Gives the same outcome as a lookup with no result: fields are blanked, title and description
 * come from the item, and showingTrackInfo is set before dialog 2 opens.
 */
final class Audio548732_TitleOnlyInfoTask implements Runnable {
    final Audio548732 activity;
    final AudioItem item;

    Audio548732_TitleOnlyInfoTask(Audio548732 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.stopRefreshing();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Reset, so dialog 2 opens at the top instead of at a previous track's scroll position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
