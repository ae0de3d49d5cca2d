/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained, with the activity as the toast's context.
 */
package com.brameto.laguslamterbaikoffline;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Audioplayer_1595761283_e911da03ef activity;

	TrackInfoFailedTask(final Audioplayer_1595761283_e911da03ef activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
