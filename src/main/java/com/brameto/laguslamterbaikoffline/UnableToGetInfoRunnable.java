/*
 * Closes the owner's progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.brameto.laguslamterbaikoffline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audioplayer_1595761440_955f853521 owner;
	
	UnableToGetInfoRunnable(Audioplayer_1595761440_955f853521 owner)
	{
		this.owner = owner;
	}
	
	@Override public final void run()
	{
		// Dialog 3 is the progress dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
