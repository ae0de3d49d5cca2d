/*
 * InfoCallback that fills the activity's track info fields for the bound item from the returned
 * details and then shows dialog 2 after removing dialog 3. The title and path always come from the
 * item, and the comment is always blank.
 */
package com.brameto.laguslamterbaikoffline;

final class TrackInfoCallback implements InfoCallback {

	final Audioplayer_1595761283_e911da03ef activity;
	final AudioItem item;

	TrackInfoCallback(final Audioplayer_1595761283_e911da03ef activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails details) {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoLoading();
		this.activity.infoTitle = this.item.title;
		// Null details blank artist, album and year instead of failing, so the dialog still opens
		// with the title and path.
		if (details != null) {
			this.activity.infoArtist = details.artist;
			this.activity.infoAlbum = details.album;
			this.activity.infoYear = details.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.location;
		this.activity.prepareTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.refreshTrackInfo();
		this.activity.showDialog(2);
	}
}
