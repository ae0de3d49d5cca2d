/*
 * Callback through which the details read for a track reach their user.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface InfoCallback {

	void onTrackInfo(TrackDetails details);
}
