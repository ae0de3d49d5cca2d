/*
 * Runs when a track's details arrive: it replaces the owner's info fields with the item's title
 * and location and the received tags, displays them, refreshes widgets, then swaps the progress
 * dialog for the info dialog.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * Fills the owner's track info from the received details, then shows dialog 2.
 */
final class TrackDetailsCallback implements InfoCallback
{
	final Audioplayer_1595761440_955f853521 owner;
	final AudioItem item;

	TrackDetailsCallback(Audioplayer_1595761440_955f853521 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		// Dialog 3 is the progress dialog.
		owner.removeDialog(3);

		// Clears the previous track's info first, so no stale field survives.
		Audioplayer_1595761440_955f853521.removeTrackInfo(owner);
		owner.infoTitle = item.title;
		
		// Null details leave artist, album and year blank rather than null.
		if(trackDetails != null)
		{
			owner.infoArtist = trackDetails.artist;
			owner.infoAlbum = trackDetails.album;
			owner.infoYear = trackDetails.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		
		owner.infoComment = "";
		// The location comes from the item, not the details, so it is set even when the details
		// are null.
		owner.infoLocation = item.location;

		Audioplayer_1595761440_955f853521.displayTrackInfo(owner);

		// Set before the widgets refresh so they see the info as available.
		owner.trackInfoAvailable = true;
		
		Audioplayer_1595761440_955f853521.updateAllWidgets(owner);

		// Dialog 2 is the track info dialog.
		owner.showDialog(2);
	}
}
