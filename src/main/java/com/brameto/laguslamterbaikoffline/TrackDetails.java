/*
 * Value type for a track's tags, plus a static reader that fills one from a file through
 * MediaMetadataRetriever.
 */
package com.brameto.laguslamterbaikoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a track's file: artist, album and year.
 */
final class TrackDetails {

	final String artist;
	final String album;
	final String year;

	TrackDetails(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the file at path. A file that cannot be read throws a RuntimeException.
	 */
	static TrackDetails read(final String path) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// extractMetadata returns null for a tag the file lacks, so any of the three fields
			// may be null.
			return new TrackDetails(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} finally {
			try {
				// Released in finally, so the retriever's resources are freed even when
				// setDataSource throws; a failure to release is ignored so it cannot hide that
				// exception or the result.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
