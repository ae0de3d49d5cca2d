/*
 * Replaces the owner's progress dialog with the track info dialog, filling the owner's info fields
 * from the item's title and location and leaving the others blank.
 */
package com.brameto.laguslamterbaikoffline;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1595761440_955f853521 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1595761440_955f853521 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void run()
	{
		// Dialog 3 is the progress dialog.
		owner.removeDialog(3);
		
		Audioplayer_1595761440_955f853521.removeTrackInfo(owner);
		Audioplayer_1595761440_955f853521.updateAllWidgets(owner);

		owner.infoTitle = item.title;
		
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;

		Audioplayer_1595761440_955f853521.displayTrackInfo(owner);

		// The flag is set only after every field is filled and displayed.
		owner.trackInfoAvailable = true;

		// Dialog 2 is the track info dialog.
		owner.showDialog(2);
	}
}
