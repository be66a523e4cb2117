/*
 * Runnable that shows the track-info dialog for one item from its title and description alone,
 * with no looked-up tags.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548736_TitleOnlyInfoTask implements Runnable {
	final Audio548736 activity;
	final AudioItem item;
	Audio548736_TitleOnlyInfoTask(Audio548736 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void run()		{
		// Dialog 3 is removed first, and dialog 2 opens last, after every field is set.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// Empty strings, not null, so nothing from an earlier track remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
