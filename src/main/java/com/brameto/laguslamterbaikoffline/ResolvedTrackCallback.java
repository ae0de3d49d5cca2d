/*
 * Adapts TrackFetcher's two outcomes to the owner: a fetched track is handed to the owner's static
 * fetchTrackSucceeded together with the item it was fetched for, and an error's message is stored
 * on the owner's fetchErrorMessage.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * Passes fetched tracks to the owner. Only error codes -3 and -1 keep their message.
 */
final class ResolvedTrackCallback implements TrackFetcher.FetchCallback
{
	final Audioplayer_1595761440_955f853521 owner;
	final AudioItem item;
	
	ResolvedTrackCallback(Audioplayer_1595761440_955f853521 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onTrackFetched(ResolvedTrack track)
	{
		Audioplayer_1595761440_955f853521.fetchTrackSucceeded(owner, item, track);
	}

	@Override public final void onFetchError(String message, int errorCode)
	{
		// Other codes are dropped without touching the owner.
		if(errorCode == -3 || errorCode == -1)
		{
			owner.fetchErrorMessage = message;
		}
	}

}
