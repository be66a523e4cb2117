/*
 * Listener that fills the activity's track-info fields for one item when a lookup returns, clears
 * the pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548736_TrackInfoListener implements TrackInfoListener {
	final Audio548736 activity;
	final AudioItem item;
	Audio548736_TrackInfoListener(Audio548736 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		// Title and description always come from the item, whatever the lookup returned.
		activity.trackInfoTitle = item.title;
		if (trackInfo!=null)		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// No tags blank the three fields, so nothing from an earlier track remains.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position starts at 0 for each shown track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.hideRefreshAction();
		activity.showDialog(2);
	}

}
