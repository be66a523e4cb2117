/*
 * Receives the lookup result for the item captured at construction. A null result is accepted and
 * handled rather than read.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Fills the track-info fields for one item from the looked-up info, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio548738_TrackInfoListener implements TrackInfoListener {

    Audio548738_TrackInfoListener(final Audio548738 audio, final AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 goes first, and currentTask and pendingItem are cleared so that this lookup no
        // longer counts as pending.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Null info leaves artist, album and year as empty strings, not null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blanked, since this lookup never fills it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll starts at 0 and the showing flag is set before stopRefreshAnimation and
        // showDialog(2), which come last.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }

    final Audio548738 activity;
    final AudioItem   item;

}
