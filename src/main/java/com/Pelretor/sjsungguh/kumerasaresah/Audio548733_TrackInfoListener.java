/*
 * Turns the tags read by AssetInfoTask or DownloadInfoTask for one Audio548733 item into the
 * dialog 2 fields. A null result, which AssetInfoTask gives on a read failure, blanks artist,
 * album and year. Title and description always come from the item, and the stream status text is
 * always empty for a file.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

final class Audio548733_TrackInfoListener implements TrackInfoListener {
	final Audio548733 outer;
	final AudioItem item;
	
	Audio548733_TrackInfoListener(final Audio548733 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before anything else, and dialog 2 is shown only after every field
		// and view has been updated.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
