/*
 * Fetch callback bound to one activity and item: a fetched track goes to onTrackResolved together
 * with the item, and only error codes -3 and -1 keep their message.
 */
package com.brameto.laguslamterbaikoffline;

final class TrackFetchCallback implements TrackFetcher.FetchCallback {

	final Audioplayer_1595761283_e911da03ef activity;
	final AudioItem item;

	TrackFetchCallback(final Audioplayer_1595761283_e911da03ef activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackFetched(final ResolvedTrack track) {
		this.activity.onTrackResolved(this.item, track);
	}

	@Override
	public final void onFetchError(final String error, final int errorCode) {
		switch (errorCode) {
			// Any other error code is ignored, leaving lastErrorMessage unchanged.
			case -3:
			case -1:
				this.activity.lastErrorMessage = error;
				break;
		}
	}
}
