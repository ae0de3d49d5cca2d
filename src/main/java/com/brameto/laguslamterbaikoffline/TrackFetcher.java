/*
 * Resolves a location in one of two ways: a non-http location is passed straight back as the path,
 * while an http or https URL needs a network, a one-off receiver on the local broadcast manager
 * and a DOWNLOAD request to AudioCacheService. The receiver waits for the result that names this
 * URL, unregisters, then calls back with a path or an error code.
 */
package com.brameto.laguslamterbaikoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Resolves a track's location to a playable file: a path on disk at once, an http(s) URL through
 * AudioCacheService's DOWNLOAD and the cache broadcasts for that URL. Callbacks run on the main
 * thread.
 */
final class TrackFetcher {

	interface FetchCallback {
		void onTrackFetched(ResolvedTrack track);

		void onFetchError(String message, int errorCode);
	}

	static void fetch(final Context context, final String location, final FetchCallback callback) {
		// A local path is returned as given; its existence is not checked.
		if (!location.startsWith("http://") && !location.startsWith("https://")) {
			callback.onTrackFetched(new ResolvedTrack(location));
			return;
		}
		if (!NetworkChecker.isNetworkAvailable()) {
			callback.onFetchError(context.getString(R.string.no_network), -3);
			return;
		}
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ERROR");
		filter.addAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service starts, so no result broadcast can come before the
		// receiver. It stays registered until a broadcast that matches arrives.
		broadcastManager.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String action = intent.getAction();
				String file = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILE");
				if ("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.ERROR_MESSAGE");
					// An error with a message names its URL in FILE; the downloader's errors carry
					// their message in FILE and no URL.
					if (message == null) message = file;
					else if (!location.equals(file)) return;
					broadcastManager.unregisterReceiver(this);
					callback.onFetchError(message, -1);
				} else if ("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					// Only a CANCELLED status for this URL ends the fetch, with code -2 and no
					// message; other status changes are ignored.
					if (!location.equals(file) || !"CANCELLED".equals(intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.STATUS"))) return;
					broadcastManager.unregisterReceiver(this);
					callback.onFetchError(null, -2);
				} else if (location.equals(intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI"))) {
					broadcastManager.unregisterReceiver(this);
					callback.onTrackFetched(new ResolvedTrack(intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH")));
				}
			}
		}, filter);
		Intent downloadIntent = new Intent("com.brameto.laguslamterbaikoffline.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", location);
		context.startService(downloadIntent);
	}
}
