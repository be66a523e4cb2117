/*
 * Posted by Audio548733 when an asset cannot be opened, it ends the lookup using only the item. It
 * clears trackInfoTask and pendingItem itself, resets the scroll to the top, and sets
 * showingTrackInfo before showDialog(2) so that onPrepareDialog fills the views.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548733_TitleOnlyInfoTask implements Runnable {
	final Audio548733 outer;
	final AudioItem item;
	
	Audio548733_TitleOnlyInfoTask(final Audio548733 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; artist, album, year and
		// shoutcast are blanked so no earlier track's values remain.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
