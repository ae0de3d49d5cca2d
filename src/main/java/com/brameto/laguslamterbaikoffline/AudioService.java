/*
 * Plays tracks in one MediaPlayer, created on first use and reset for each PLAY start. The
 * playlist managers swap the static playlist in. When a track completes, the service finds its
 * location in that playlist, asks TrackFetcher to resolve the next track and plays it. It stops
 * itself when the finished track is last or is not found. The location field links the play path
 * and the completion path.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The app's playback service: plays the track a screen hands it with a MediaPlayer and, when a
 * track ends, the next track of the playlist it keeps.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

	/**
	 * Set by the playlist managers from their worker threads.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;
	/**
	 * Location of the track playing, as its playlist names it.
	 */
	private String location;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Handed the playlist with the tracks that the expansion added.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent playIntent(Context context, String location, String path) {
		Intent intent = new Intent("com.brameto.laguslamterbaikoffline.AudioService.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", location);
		intent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", path);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.brameto.laguslamterbaikoffline.AudioService.action.PLAY".equals(intent.getAction())) {
			play(intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI"),
					intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH"));
		}
		// START_NOT_STICKY means a killed process does not bring the service back with a null
		// intent.
		return START_NOT_STICKY;
	}

	private void play(String trackLocation, String path) {
		// location is set before the player is tried, so onCompletion and pending fetch callbacks
		// treat this track as current even if preparing it fails.
		location = trackLocation;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
		}
		// reset puts a reused player back in the idle state that setDataSource requires.
		player.reset();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		final String finished = location;
		// Read once into a local, since a manager thread may replace the volatile field during the
		// search.
		Playlist kept = playlist;
		List<AudioItem> tracks = kept != null ? kept.tracks : null;
		// The condition i + 1 < size stops before the last track. With three tracks, finishing the
		// second (i = 1) fetches the third, and finishing the third reaches stopSelf.
		for (int i = 0; tracks != null && i + 1 < tracks.size(); i++) {
			// If a playlist lists the same location twice, the first match decides the next track.
			if (tracks.get(i).location.equals(finished)) {
				final AudioItem next = tracks.get(i + 1);
				TrackFetcher.fetch(this, next.location, new TrackFetcher.FetchCallback() {
					@Override
					public void onTrackFetched(ResolvedTrack track) {
						// A track started while this one was fetched wins.
						if (finished.equals(location)) play(next.location, track.path);
					}

					@Override
					public void onFetchError(String message, int errorCode) {
					}
				});
				return;
			}
		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (player != null) player.release();
		player = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
