/*
 * Runnable that shows the track info dialog for an item using only its title and location,
 * blanking artist, album, year and comment. It removes dialog 3 and stops loading first, and shows
 * dialog 2 last.
 */
package com.brameto.laguslamterbaikoffline;

final class ShowTrackInfoTask implements Runnable {

	final Audioplayer_1595761283_e911da03ef activity;
	final AudioItem item;

	ShowTrackInfoTask(final Audioplayer_1595761283_e911da03ef activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoLoading();
		// Unlike TrackInfoCallback, the refresh runs here before the info fields are filled.
		this.activity.refreshTrackInfo();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.location;
		this.activity.prepareTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
