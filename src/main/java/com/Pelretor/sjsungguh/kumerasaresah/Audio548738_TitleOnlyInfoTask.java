/*
 * Runnable bound to one item and one Audio548738. Its run() resets the lookup state and opens the
 * track-info dialog without any fetched tags.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/**
 * Shows track info for an item using only its title and description. Every looked-up field is
 * cleared to an empty string before dialog 2 opens.
 */
final class Audio548738_TitleOnlyInfoTask implements Runnable {

    Audio548738_TitleOnlyInfoTask(final Audio548738 audio, final AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, and currentTask and pendingItem are cleared so that no lookup still
        // counts as pending.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // These are set before showDialog(2), so the dialog opens with them in place.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio548738 activity;
    final AudioItem   item;

}
